package com.lansano.otpublishers.headless.Internal.Event

/** Receives the TV screens' events; the screens pass it along to their actions. */
interface TvEventHandler
