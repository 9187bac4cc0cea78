package com.lansano.otpublishers.headless.UI.TVUI.datautils

/** The TV screens' shared data holder, one per process. */
class TvDataUtils private constructor() {
    companion object {
        private val instance = TvDataUtils()

        fun getInstance(): TvDataUtils = instance
    }
}
