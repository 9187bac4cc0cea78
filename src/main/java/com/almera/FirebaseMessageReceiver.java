/*
 * Receives Firebase Cloud Messaging pushes and turns weather-alert data payloads into local
 * notifications that open the app on an alerts screen. onMessageReceived accepts only payloads
 * that carry both "locKey" and "typ". It then makes sure the notification channel exists, builds a
 * deep-link Intent and wraps it in a PendingIntent. Next it looks the locKey up in the static
 * ALERT_DICTIONARY and fills any "%d" with the "startMin" value before posting under an ID from
 * buildNotificationId. The dictionary is built once in the static initializer and only read after
 * that. Unknown keys, missing numbers and bad numbers never abort the message: they fall back to
 * the raw key or to the unformatted template.
 */
package com.almera;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android system creates this service and calls its callbacks. Data messages reach
 * onMessageReceived whether the app is in the foreground or the background, and Firebase invokes
 * it off the main thread. All per-message work is therefore done inline with no shared mutable
 * state: the only static field is the read-only dictionary.
 */
public class FirebaseMessageReceiver extends FirebaseMessagingService {
    static final String TAG = "FirebaseMessageReceiver";
    /**
     * The same ID is used to create the channel and to build each notification, so both places
     * must change together. On Android 8.0 and later a new value creates a second channel and
     * leaves the old one listed in the system settings.
     */
    private static final String CHANNEL_ID_WEATHER = "weather_channel";
    /**
     * The extra carries the same full URI string that is set as the Intent data, so MainActivity
     * can read the deep link from either place.
     */
    private static final String EXTRA_ALERT_DEEPLINK = "weatherAlertNotificationKey";
  
    /**
     * Every notification posted here shares this group key, so the system can bundle several
     * alerts under one group.
     */
    static final String GROUP_WEATHER_ALERTS = "group_weather_alerts";

    // Dictionary of human readable titles
    private static final Map<String, String> ALERT_DICTIONARY;
    static {
        // The map is filled here and then wrapped below. Lookups are exact, case-sensitive string
        // matches against the payload's locKey, and a key put twice keeps only the later value.
        Map<String, String> map = new HashMap<>();
        // severe weather warnings
        map.put("FF_W", "NWS alert: Flash Flood Warning");
        // None of the NWS titles contain "%d", so formatTemplateIfNeeded returns them unchanged
        // whatever startMin holds.
        map.put("RNFL_W", "NWS alert: Rainfall Warning");
        map.put("HU_W", "NWS alert: Hurricane Warning");
        map.put("TY_W", "NWS alert: Typhoon Warning");
        map.put("TR_W", "NWS alert: Tropical Storm Warning");
        map.put("TO_W", "NWS alert: Tornado Warning");
        map.put("TS_W", "NWS alert: Tsunami Warning");
        map.put("SV_W", "NWS alert: Severe Thunderstorm Warning");
        map.put("WS_W", "NWS alert: Winter Storm Warning");
        map.put("SN_W", "NWS alert: Snowfall Warning");
        map.put("HI_W", "NWS alert: Inland Hurricane Warning");
        map.put("TI_W", "NWS alert: Inland Tropical Storm Warning");
        map.put("BZ_W", "NWS alert: Blizzard Warning");
        map.put("DS_W", "NWS alert: Dust Storm Warning");
        map.put("AVAL_W", "NWS alert: Avalanche Warning");
        map.put("IS_W", "NWS alert: Ice Storm Warning");
        map.put("LE_W", "NWS alert: Lake Effect Snow Warning");
        map.put("SSRG_W", "NWS alert: Storm Surge Warning");
        map.put("WC_W", "NWS alert: Wind Chill Warning");
        map.put("ZR_W", "NWS alert: Freezing Rain Warning");
        map.put("SNSQ_W", "NWS alert: Snow Squall Warning");
        map.put("GNWX_W", "NWS alert: Weather Warning");
        map.put("FZ_W", "NWS alert: Freeze Warning");
        map.put("FFRZ_W", "NWS alert: Flash Freeze Warning");
        map.put("EH_W", "NWS alert: Excessive Heat Warning");
        map.put("H_W", "NWS alert: Heat Warning");
        map.put("HW_W", "NWS alert: High Wind Warning");
        map.put("HF_W", "NWS alert: Hurricane Force Wind Warning");
        map.put("SVWI_W", "NWS alert: Severe Wind Warning");
        map.put("STW_W", "NWS alert: Strong Wind Warning");
        map.put("WRWI_W", "NWS alert: Wreckhouse Wind Warning");
        map.put("LSWI_W", "NWS alert: Les Suetes Wind Warning");
        map.put("WI_W", "NWS alert: Wind Warning");
        map.put("HS_W", "NWS alert: Heavy Snow Warning");
        map.put("TAP_W", "NWS alert: Air Pollution Warning");
        map.put("TAQ_W", "NWS alert: Air Quality Warning");
        map.put("TAW_W", "NWS alert: Airport Weather Warning");
        map.put("ARCF_W", "NWS alert: Arctic Outflow Warning");
        map.put("AF_W", "NWS alert: Ashfall Warning");
        map.put("AWW_W", "NWS alert: Aviation Weather Warning");
        map.put("TCD_W", "NWS alert: Civil Danger Warning");
        map.put("CF_W", "NWS alert: Coastal Flood Warning");
        map.put("TEQ_W", "NWS alert: Earthquake Warning");
        map.put("EC_W", "NWS alert: Extreme Cold Warning");
        map.put("EW_W", "NWS alert: Extreme Wind Warning");
        map.put("TFI_W", "NWS alert: Fire Warning");
        map.put("FW_W", "NWS alert: Fire Weather Warning");
        map.put("FA_W", "NWS alert: Flood Warning");
        map.put("ZY_W", "NWS alert: Freezing Spray Warning");
        map.put("GL_W", "NWS alert: Gale Warning");
        map.put("HZ_W", "NWS alert: Hard Freeze Warning");
        map.put("SE_W", "NWS alert: Hazardous Seas Warning");
        map.put("UP_W", "NWS alert: Heavy Freezing Spray Warning");
        map.put("SU_W", "NWS alert: High Surf Warning");
        map.put("HGWL_W", "NWS alert: High Water Level Warning");
        map.put("HY_W", "NWS alert: Hydrologic Warning");
        map.put("ICEA_W", "NWS alert: Ice Accretion Warning");
        map.put("ICEP_W", "NWS alert: Ice Pressure Warning");
        map.put("LS_W", "NWS alert: Lakeshore Flood Warning");
        map.put("TLA_W", "NWS alert: Law Enforcement Warning");
        map.put("TNU_W", "NWS alert: Nuclear Power Plant Warning");
        map.put("TOZ_W", "NWS alert: Ozone Warning");
        map.put("TRH_W", "NWS alert: Radiological Hazard Warning");
        map.put("RCCL_W", "NWS alert: Rapid Closing of Coastal Leads Warning");
        map.put("FL_W", "NWS alert: River Flood Warning");
        map.put("TSA_W", "NWS alert: Severe Weather Warning");
        map.put("TSP_W", "NWS alert: Shelter In Place Warning");
        map.put("ICES_W", "NWS alert: Special Ice Warning");
        map.put("MA_W", "NWS alert: Special Marine Warning");
        map.put("SQAL_W", "NWS alert: Squall Warning");
        map.put("SR_W", "NWS alert: Storm Warning");
        map.put("TVO_W", "NWS alert: Volcano Warning");
        map.put("WTSP_W", "NWS alert: Waterspout Warning");
        // weather advisories
        map.put("FR_Y", "NWS alert: Frost Advisory");
        map.put("SN_Y", "NWS alert: Snow Advisory");
        map.put("BS_Y", "NWS alert: Blowing Snow Advisory");
        map.put("SB_Y", "NWS alert: Snow and Blowing Snow Advisory");
        map.put("LE_Y", "NWS alert: Lake Effect Snow Advisory");
        map.put("TAQ_Y", "NWS alert: Air Quality Advisory");
        map.put("TAQH_Y", "NWS alert: Air Quality and Health Advisory");
        map.put("AS_Y", "NWS alert: Air Stagnation Advisory");
        map.put("AF_Y", "NWS alert: Ashfall Advisory");
        map.put("DU_Y", "NWS alert: Blowing Dust Advisory");
        map.put("BW_Y", "NWS alert: Brisk Wind Advisory");
        map.put("CF_Y", "NWS alert: Coastal Flood Advisory");
        map.put("MF_Y", "NWS alert: Dense Fog Advisory");
        map.put("MS_Y", "NWS alert: Dense Smoke Advisory");
        map.put("FA_Y", "NWS alert: Flood Advisory");
        map.put("FG_Y", "NWS alert: Fog Advisory");
        map.put("FDRZ_Y", "NWS alert: Freezing Drizzle Advisory");
        map.put("ZF_Y", "NWS alert: Freezing Fog Advisory");
        map.put("ZR_Y", "NWS alert: Freezing Rain Advisory");
        map.put("ZY_Y", "NWS alert: Freezing Spray Advisory");
        map.put("HT_Y", "NWS alert: Heat Advisory");
        map.put("SU_Y", "NWS alert: High Surf Advisory");
        map.put("HY_S", "NWS alert: Hydrologic Statement");
        map.put("LB_Y", "NWS alert: Lake Effect Snow Advisory");
        map.put("LW_Y", "NWS alert: Lake Wind Advisory");
        map.put("LS_Y", "NWS alert: Lakeshore Flood Advisory");
        map.put("LO_Y", "NWS alert: Low Water Advisory");
        map.put("FL_Y", "NWS alert: River Flood Advisory");
        map.put("TSG_Y", "NWS alert: Significant Weather Advisory");
        map.put("SC_Y", "NWS alert: Small Craft Advisory");
        map.put("SW_Y", "NWS alert: Small Craft Advisory for Hazardous Seas");
        map.put("RB_Y", "NWS alert: Small Craft Advisory for Rough Bar");
        map.put("SI_Y", "NWS alert: Small Craft Advisory for Winds");
        map.put("TS_Y", "NWS alert: Tsunami Advisory");
        map.put("TY_S", "NWS alert: Typhoon Local Statement");
        map.put("GNWX_Y", "NWS alert: Weather Advisory");
        map.put("WI_Y", "NWS alert: Wind Advisory");
        map.put("WC_Y", "NWS alert: Wind Chill Advisory");
        map.put("WW_Y", "NWS alert: Winter Weather Advisory");
        // weather emergencies
        map.put("TNO_L", "NWS alert: 911 Telephone Outage Emergency");
        // Keys ending in "_L" occur here and also, with a suffix, in the precipitation entries
        // further down (for example "P_3_2_L"). They are unrelated to each other because lookup
        // compares whole strings.
        map.put("TAQ_L", "NWS alert: Air Quality Alert");
        map.put("TCA_L", "NWS alert: Child Abduction Emergency");
        map.put("TEV_L", "NWS alert: Evacuation Immediate Bulletin");
        map.put("TLC_L", "NWS alert: Local Area Emergency");
        map.put("TNM_L", "NWS alert: Network Message Notification");
        map.put("TOZ_L", "NWS alert: Ozone Alert");
        map.put("TSG_L", "NWS alert: Significant Weather Alert");
        // weather messages
        map.put("TAD_M", "NWS alert: Administrative Message");
        map.put("TAV_M", "NWS alert: Avalanche Bulletin");
        // weather outlooks
        map.put("AS_O", "NWS alert: Air Stagnation Outlook");
        map.put("TSF_O", "NWS alert: Hydrologic Outlook");
        // weather statements
        map.put("BH_S", "NWS alert: Beach Hazard Statement");
        map.put("CF_S", "NWS alert: Coastal Flood Statement");
        map.put("HU_S", "NWS alert: Hurricane Statement");
        map.put("LS_S", "NWS alert: Lakeshore Flood Statement");
        map.put("MA_S", "NWS alert: Marine Weather Statement");
        map.put("RP_S", "NWS alert: Rip Current Statement");
        map.put("TAQS_S", "NWS alert: Special Air Quality Statement");
        map.put("TSL_S", "NWS alert: Special Weather Statement");
        map.put("TR_S", "NWS alert: Tropical Storm Statement");
        map.put("TTP_S", "NWS alert: Tropical Weather Statement");
        map.put("FL_S", "NWS alert: Flood Statement");
        // weather bulletins
        map.put("TCL_B", "NWS alert: Coastal/Lakeshore Bulletin");
        map.put("FW_B", "NWS alert: Fire Weather Bulletin");
        map.put("FA_B", "NWS alert: Flood Bulletin");
        map.put("TS_B", "NWS alert: Tsunami Bulletin");
        map.put("GNWX_B", "NWS alert: Weather Bulletin");
        map.put("WW_B", "NWS alert: Winter Weather Bulletin");
        // weather reports
        map.put("TWX_R", "NWS alert: Snowfall Report");
        // weather watches
        map.put("TR_A", "NWS alert: Tropical Storm Watch");
        map.put("TO_A", "NWS alert: Tornado Watch");
        map.put("TS_A", "NWS alert: Tsunami Watch");
        map.put("TY_A", "NWS alert: Typhoon Watch");
        map.put("HI_A", "NWS alert: Inland Hurricane Watch");
        map.put("TI_A", "NWS alert: Inland Tropical Storm Watch");
        map.put("FF_A", "NWS alert: Flash Flood Watch");
        map.put("SV_A", "NWS alert: Severe Thunderstorm Watch");
        map.put("BZ_A", "NWS alert: Blizzard Watch");
        map.put("LE_A", "NWS alert: Lake Effect Snow Watch");
        map.put("FZ_A", "NWS alert: Freeze Watch");
        map.put("TAP_A", "NWS alert: Air Pollution Watch");
        map.put("TAQ_A", "NWS alert: Air Quality Watch");
        map.put("TAV_A", "NWS alert: Avalanche Watch");
        map.put("CF_A", "NWS alert: Coastal Flood Watch");
        map.put("EH_A", "NWS alert: Excessive Heat Watch");
        map.put("EC_A", "NWS alert: Extreme Cold Watch");
        map.put("FW_A", "NWS alert: Fire Weather Watch");
        map.put("FA_A", "NWS alert: Flood Watch");
        map.put("GL_A", "NWS alert: Gale Watch");
        map.put("SE_A", "NWS alert: Hazardous Seas Watch");
        map.put("UP_A", "NWS alert: Heavy Freezing Spray Watch");
        map.put("HW_A", "NWS alert: High Wind Watch");
        map.put("LS_A", "NWS alert: Lakeshore Flood Watch");
        map.put("TOZ_A", "NWS alert: Ozone Action Day");
        map.put("FL_A", "NWS alert: River Flood Watch");
        map.put("TSA_A", "NWS alert: Severe Weather Watch");
        map.put("SNSQ_A", "NWS alert: Snow Squall Watch");
        map.put("MA_A", "NWS alert: Special Marine Watch");
        map.put("SQAL_A", "NWS alert: Squall Watch");
        map.put("SS_A", "NWS alert: Storm Surge Watch");
        map.put("SR_A", "NWS alert: Storm Watch");
        map.put("WTSP_A", "NWS alert: Waterspout Watch");
        map.put("WS_A", "NWS alert: Winter Storm Watch");
        // weather lightnings
        map.put("LG_D", "Lightning alert: First lightning detection");
        // The "50%+" text contains a percent sign but not "%d". The contains check in
        // formatTemplateIfNeeded therefore never passes this string to String.format, and it is
        // shown exactly as written.
        map.put("LG_C", "Lightning alert: Additional Lightning detected 50%+ closer");
        map.put("LG_A", "Lightning alert: Radius all clear of lightning for the past 30 minutes");
        // weather precipitations
        map.put("PR_L_R", "Precipitation alert: Light rain");
        // The intensity letter (L, M, H) comes before the kind letter in these keys. The texts are
        // fixed, with no placeholder, so startMin has no effect on them.
        map.put("PR_M_R", "Precipitation alert: Moderate rain");
        map.put("PR_H_R", "Precipitation alert: Heavy rain");
        map.put("PR_L_M", "Precipitation alert: Light mix");
        map.put("PR_M_M", "Precipitation alert: Moderate mix");
        map.put("PR_H_M", "Precipitation alert: Heavy mix");
        map.put("PR_L_F", "Precipitation alert: Light freezing rain");
        map.put("PR_M_F", "Precipitation alert: Moderate freezing rain");
        map.put("PR_H_F", "Precipitation alert: Heavy freezing rain");
        map.put("PR_L_S", "Precipitation alert: Light snow");
        map.put("PR_M_S", "Precipitation alert: Moderate snow");
        map.put("PR_H_S", "Precipitation alert: Heavy snow");

        // ===== Precipitation start =====
        // P_0: Precip will begin in about %d minutes.
        map.put("P_0", "Precip will begin in about %d minutes.");

        // P_1: A brief…
        map.put("P_1_2", "A brief rain shower will begin in about %d minutes.");
        // Precipitation-start keys take the form P_<phrase>_<kind>. Going by the texts, kind 2 is
        // rain, 32 is snow, 4 is freezing rain and 8 is sleet. Example: locKey "P_8_2" with
        // startMin "15" is shown as "Rain will begin in about 15 minutes, continuing over next few
        // hours."
        map.put("P_1_32", "A brief snow shower will begin in about %d minutes.");
        map.put("P_2_8", "A brief period of sleet will begin in about %d minutes.");
        map.put("P_2_4", "A brief period of freezing rain will begin in about %d minutes.");

        // P_3: … continuing off and on over next half hour.
        map.put("P_3_2", "Rain will begin in about %d minutes, continuing off and on over next half hour.");
        map.put("P_3_32", "Snow will begin in about %d minutes, continuing off and on over next half hour. ");
        map.put("P_3_4", "Freezing rain will begin in about %d minutes, continuing off and on over next half hour.");
        map.put("P_3_8", "Sleet will begin in about %d minutes, continuing off and on over next half hour.");

        // P_4: … continuing over next half hour.
        map.put("P_4_2", "Rain will begin in about %d minutes, continuing over next half hour.");
        map.put("P_4_32", "Snow will begin in about %d minutes, continuing over next half hour.");
        map.put("P_4_4", "Freezing rain will begin in about %d minutes, continuing over next half hour.");
        map.put("P_4_8", "Sleet will begin in about %d minutes, continuing over next half hour.");

        // P_5: … continuing off and on over next hour.
        map.put("P_5_2", "Rain will begin in about %d minutes, continuing off and on over next hour.");
        map.put("P_5_32", "Snow will begin in about %d minutes, continuing off and on over next hour.");
        map.put("P_5_4", "Freezing rain will begin in about %d minutes, continuing off and on over next hour.");
        map.put("P_5_8", "Sleet will begin in about %d minutes, continuing off and on over next hour.");

        // P_6: … continuing over next hour.
        map.put("P_6_2", "Rain will begin in about %d minutes, continuing over next hour.");
        map.put("P_6_32", "Snow will begin in about %d minutes, continuing over next hour.");
        map.put("P_6_4", "Freezing rain will begin in about %d minutes, continuing over next hour.");
        map.put("P_6_8", "Sleet will begin in about %d minutes, continuing over next hour.");

        // P_7: … continuing off and on over next few hours.
        map.put("P_7_2", "Rain will begin in about %d minutes, continuing off and on over next few hours.");
        map.put("P_7_32", "Snow will begin in about %d minutes, continuing off and on over next few hours.");
        map.put("P_7_4", "Freezing rain will begin in about %d minutes, continuing off and on over next few hours.");
        map.put("P_7_8", "Sleet will begin in about %d minutes, continuing off and on over next few hours.");

        // P_8: … continuing over next few hours.
        map.put("P_8_2", "Rain will begin in about %d minutes, continuing over next few hours.");
        map.put("P_8_32", "Snow will begin in about %d minutes, continuing over next few hours.");
        map.put("P_8_4", "Freezing rain will begin in about %d minutes, continuing over next few hours.");
        map.put("P_8_8", "Sleet will begin in about %d minutes, continuing over next few hours.");

        // P_9: Intermittent…
        map.put("P_9_2", "Intermittent rain will begin in about %d minutes.");
        map.put("P_9_32", "Intermittent snow will begin in about %d minutes.");
        map.put("P_9_4", "Intermittent freezing rain will begin in about %d minutes.");
        map.put("P_9_8", "Intermittent sleet will begin in about %d minutes.");

        // P_10: Plain forms (no continuing)
        map.put("P_10_2", "Rain will begin in about %d minutes.");
        map.put("P_10_32", "Snow will begin in about %d minutes.");
        map.put("P_10_4", "Freezing rain will begin in about %d minutes.");
        map.put("P_10_8", "Sleet will begin in about %d minutes.");

        // ===== Precipitation start, light (_L) =====
        map.put("P_1_2_L", "A brief rain shower will begin in about %d minutes. Rain will be light.");
        map.put("P_1_32_L", "A brief snow shower will begin in about %d minutes. Snow will be light.");
        map.put("P_2_4_L", "A brief period of freezing rain will begin in about %d minutes. Freezing rain will be light.");
        map.put("P_2_8_L", "A brief period of sleet will begin in about %d minutes. Sleet will be light.");

        map.put("P_3_2_L", "Light rain will begin in about %d minutes, continuing off and on over next half hour.");
        map.put("P_3_32_L", "Light snow will begin in about %d minutes, continuing off and on over next half hour.");
        map.put("P_3_4_L", "Light freezing rain will begin in about %d minutes, continuing off and on over next half hour.");
        map.put("P_3_8_L", "Light sleet will begin in about %d minutes, continuing off and on over next half hour.");

        map.put("P_4_2_L", "Light rain will begin in about %d minutes, continuing over next half hour.");
        map.put("P_4_32_L", "Light snow will begin in about %d minutes, continuing over next half hour.");
        map.put("P_4_4_L", "Light freezing rain will begin in about %d minutes, continuing over next half hour.");
        map.put("P_4_8_L", "Light sleet will begin in about %d minutes, continuing over next half hour.");

        map.put("P_5_2_L", "Light rain will begin in about %d minutes, continuing off and on over next hour.");
        map.put("P_5_32_L", "Light snow will begin in about %d minutes, continuing off and on over next hour.");
        map.put("P_5_4_L", "Light freezing rain will begin in about %d minutes, continuing off and on over next hour.");
        map.put("P_5_8_L", "Light sleet will begin in about %d minutes, continuing off and on over next hour.");

        map.put("P_6_2_L", "Light rain will begin in about %d minutes, continuing over next hour.");
        map.put("P_6_32_L", "Light snow will begin in about %d minutes, continuing over next hour.");
        map.put("P_6_4_L", "Light freezing rain will begin in about %d minutes, continuing over next hour.");
        map.put("P_6_8_L", "Light sleet will begin in about %d minutes, continuing over next hour.");

        map.put("P_7_2_L", "Light rain will begin in about %d minutes, continuing off and on over next few hours.");
        map.put("P_7_32_L", "Light snow will begin in about %d minutes, continuing off and on over next few hours.");
        map.put("P_7_4_L", "Light freezing rain will begin in about %d minutes, continuing off and on over next few hours.");
        map.put("P_7_8_L", "Light sleet will begin in about %d minutes, continuing off and on over next few hours.");

        map.put("P_8_2_L", "Light rain will begin in about %d minutes, continuing over next few hours.");
        map.put("P_8_32_L", "Light snow will begin in about %d minutes, continuing over next few hours.");
        map.put("P_8_4_L", "Light freezing rain will begin in about %d minutes, continuing over next few hours.");
        map.put("P_8_8_L", "Light sleet will begin in about %d minutes, continuing over next few hours.");

        map.put("P_9_2_L", "Intermittent light rain will begin in about %d minutes.");
        map.put("P_9_32_L", "Intermittent light snow will begin in about %d minutes.");
        map.put("P_9_4_L", "Intermittent light freezing rain will begin in about %d minutes.");
        map.put("P_9_8_L", "Intermittent light sleet will begin in about %d minutes.");

        map.put("P_10_2_L", "Light rain will begin in about %d minutes.");
        map.put("P_10_32_L", "Light snow will begin in about %d minutes.");
        map.put("P_10_4_L", "Light freezing rain will begin in about %d minutes.");
        map.put("P_10_8_L", "Light sleet will begin in about %d minutes.");

        // ===== Precipitation start, heavy (_H) =====
        map.put("P_1_2_H", "A brief rain shower will begin in about %d minutes. Rain will be heavy at times.");
        map.put("P_1_32_H", "A brief snow shower will begin in about %d minutes. Snow will be heavy at times.");
        map.put("P_2_4_H", "A brief period of freezing rain will begin in about %d minutes. Freezing rain will be heavy at times.");
        map.put("P_2_8_H", "A brief period of sleet will begin in about %d minutes. Sleet will be heavy at times.");

        map.put("P_3_2_H", "Rain will begin in about %d minutes, continuing off and on over next half hour. Rain will be heavy at times.");
        map.put("P_3_32_H", "Snow will begin in about %d minutes, continuing off and on over next half hour. Snow will be heavy at times.");
        map.put("P_3_4_H", "Freezing rain will begin in about %d minutes, continuing off and on over next half hour. Freezing rain will be heavy at times.");
        map.put("P_3_8_H", "Sleet will begin in about %d minutes, continuing off and on over next half hour. Sleet will be heavy at times.");

        map.put("P_4_2_H", "Rain will begin in about %d minutes, continuing over next half hour. Rain will be heavy at times.");
        map.put("P_4_32_H", "Snow will begin in about %d minutes, continuing over next half hour. Snow will be heavy at times.");
        map.put("P_4_4_H", "Freezing rain will begin in about %d minutes, continuing over next half hour. Freezing rain will be heavy at times.");
        map.put("P_4_8_H", "Sleet will begin in about %d minutes, continuing over next half hour. Sleet will be heavy at times.");

        map.put("P_5_2_H", "Rain will begin in about %d minutes, continuing off and on over next hour. Rain will be heavy at times.");
        map.put("P_5_32_H", "Snow will begin in about %d minutes, continuing off and on over next hour. Snow will be heavy at times.");
        map.put("P_5_4_H", "Freezing rain will begin in about %d minutes, continuing off and on over next hour. Freezing rain will be heavy at times.");
        map.put("P_5_8_H", "Sleet will begin in about %d minutes, continuing off and on over next hour. Sleet will be heavy at times.");

        map.put("P_6_2_H", "Rain will begin in about %d minutes, continuing over next hour. Rain will be heavy at times.");
        map.put("P_6_32_H", "Snow will begin in about %d minutes, continuing over next hour. Snow will be heavy at times.");
        map.put("P_6_4_H", "Freezing rain will begin in about %d minutes, continuing over next hour. Freezing rain will be heavy at times.");
        map.put("P_6_8_H", "Sleet will begin in about %d minutes, continuing over next hour. Sleet will be heavy at times.");

        map.put("P_7_2_H", "Rain will begin in about %d minutes, continuing off and on over next few hours. Rain will be heavy at times.");
        map.put("P_7_32_H", "Snow will begin in about %d minutes, continuing off and on over next few hours. Snow will be heavy at times.");
        map.put("P_7_4_H", "Freezing rain will begin in about %d minutes, continuing off and on over next few hours. Freezing rain will be heavy at times.");
        map.put("P_7_8_H", "Sleet will begin in about %d minutes, continuing off and on over next few hours. Sleet will be heavy at times.");

        map.put("P_8_2_H", "Rain will begin in about %d minutes, continuing over next few hours. Rain will be heavy at times.");
        map.put("P_8_32_H", "Snow will begin in about %d minutes, continuing over next few hours. Snow will be heavy at times.");
        map.put("P_8_4_H", "Freezing rain will begin in about %d minutes, continuing over next few hours. Freezing rain will be heavy at times.");
        map.put("P_8_8_H", "Sleet will begin in about %d minutes, continuing over next few hours. Sleet will be heavy at times.");

        map.put("P_9_2_H", "Intermittent rain will begin in about %d minutes. Rain will be heavy at times.");
        map.put("P_9_32_H", "Intermittent snow will begin in about %d minutes. Snow will be heavy at times.");
        map.put("P_9_4_H", "Intermittent freezing rain will begin in about %d minutes. Freezing rain will be heavy at times.");
        map.put("P_9_8_H", "Intermittent sleet will begin in about %d minutes. Sleet will be heavy at times.");

        map.put("P_10_2_H", "Rain will begin in about %d minutes. Rain will be heavy at times.");
        map.put("P_10_32_H", "Snow will begin in about %d minutes. Snow will be heavy at times.");
        map.put("P_10_4_H", "Freezing rain will begin in about %d minutes. Freezing rain will be heavy at times.");
        map.put("P_10_8_H", "Sleet will begin in about %d minutes. Sleet will be heavy at times.");

        // Only the unmodifiable view is stored, and the local map goes out of scope, so the
        // dictionary cannot change after class initialization. A put on ALERT_DICTIONARY throws
        // UnsupportedOperationException. Class initialization finishes before any method can read
        // the field, so every thread sees the complete table.
        ALERT_DICTIONARY = Collections.unmodifiableMap(map);
    }

    /**
     * Firebase calls this when it issues or rotates the device's registration token. The shown
     * code only logs the token and does not store it or send it anywhere.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.i(TAG, "onNewToken: " + token);
    }

    /**
     * At most one notification is posted per message. The method returns early for an empty data
     * map and for payloads that are not weather alerts, before any channel, intent or notification
     * work is done.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.i(TAG, "onMessageReceived: We received a message");

        // Only the data part of the message is read. A message that carries just a notification
        // block has an empty map here and stops at the next check.
        Map<String, String> data = remoteMessage.getData();
        if (data.isEmpty()) return;

        String locKey = data.get("locKey");              // "P_8_2"

        // The "typ" key only has to be present; its value is never read. A locKey alone, or a
        // "typ" without a locKey, is treated as a non-weather message.
        if (locKey == null || !data.containsKey("typ")) {
            // Not a weather alert payload; ignore
            Log.d(TAG, "Non weather message ignored.");
            return;
        }

        // On Android 8.0 and later a notification posted to a channel that does not exist is not
        // shown, so this must run before notify. Calling it for every message costs one lookup
        // once the channel exists.
        ensureWeatherChannel();

        // The deep link uses the raw locKey even when the dictionary has no entry for it, so the
        // app still receives the original key.
        Intent deepLinkIntent = buildDeepLinkIntent(locKey);

        PendingIntent pendingIntent = buildPendingIntent(deepLinkIntent);

        // A value of -1 marks a missing start time. Examples: "12" gives 12, a missing key gives
        // -1, and "abc" gives -1 with a warning. An explicit "-5" is kept, but it is also
        // negative, so formatting is skipped for it as well.
        int startMin = safeParseInt(data.get("startMin"), -1);
        // An unknown key becomes its own display text. For example, locKey "XYZ" with no entry is
        // shown as "XYZ".
        String titleTemplate = ALERT_DICTIONARY.getOrDefault(locKey, locKey);
        // Example: the template for "P_10_32" with startMin 7 becomes "Snow will begin in about 7
        // minutes." With startMin -1 the text keeps its literal "%d".
        String displayTitle = formatTemplateIfNeeded(titleTemplate, startMin);

        // The app name is the title and the alert text is the body. Auto-cancel removes the
        // notification when it is tapped. PRIORITY_HIGH affects only devices before Android 8.0;
        // on later versions the channel's importance decides how the notification alerts.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID_WEATHER)
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setContentTitle(getString(R.string.application_name))
                        .setContentText(displayTitle)
                        .setAutoCancel(true)
                        .setGroup(GROUP_WEATHER_ALERTS)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // This is the same system service that ensureWeatherChannel used to create the channel.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID usually differs each time, even for a repeated locKey, so repeated alerts stack
        // as separate notifications instead of replacing each other. setOnlyAlertOnce only affects
        // reposts that share the same ID.
        int notificationId = buildNotificationId(locKey);
        nm.notify(notificationId, builder.build());
    }

    /**
     * The check and the creation happen only on Android 8.0 and later, where NotificationChannel
     * exists. Earlier versions need no channel.
     */
    private void ensureWeatherChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is left untouched. Later edits to its name, importance or badge
            // setting here therefore do not reach devices where the channel was already created;
            // the user's channel settings stay in force.
            if (nm.getNotificationChannel(CHANNEL_ID_WEATHER) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID_WEATHER,
                        getString(R.string.application_name),
                        NotificationManager.IMPORTANCE_HIGH
                );
                // Notifications in this channel do not add a badge to the launcher icon.
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The Intent targets MainActivity with ACTION_VIEW and a URI whose scheme comes from the
     * deeplink_domain_by_station string resource. Example: locKey "P_8_2" gives
     * "<scheme>://AppStackNavigator/Weather-alerts-management/P_8_2". A null or empty locKey puts
     * the word "null" in the last path segment.
     */
    private Intent buildDeepLinkIntent(@Nullable String locKey) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // "<deeplink domain>://AppStackNavigator/Weather-alerts-management/<locKey>"
        String data = getResources().getString(R.string.deeplink_domain_by_station) +
                "://AppStackNavigator/Weather-alerts-management/" +
                (locKey != null && !locKey.isEmpty() ? locKey : "null");
        intent.setData(Uri.parse(data));
        // This stores the same string as the data URI, unparsed, for code that reads extras
        // instead of getData().
        intent.putExtra(EXTRA_ALERT_DEEPLINK, data);
        // If MainActivity is already in the task, activities above it are cleared and the Intent
        // is delivered to that instance instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The PendingIntent lets the system start MainActivity with this Intent when the user taps the
     * notification.
     */
    private PendingIntent buildPendingIntent(Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Apps targeting Android 12 and later must state a mutability flag on every
            // PendingIntent or creation throws, so the flag is added only where the platform knows
            // it.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 is shared by all alerts, so the system tells PendingIntents apart by
        // Intent equality: action, data and component, but not extras. Alerts with different
        // locKeys get separate PendingIntents. The same locKey reuses one, and FLAG_UPDATE_CURRENT
        // replaces its extras with the latest.
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    /**
     * The method never throws. Null returns the default silently, while text that Integer.parseInt
     * rejects returns the default and logs a warning. Parsing is strict: " 15" with a space, "1.5"
     * and values beyond int range all count as invalid.
     */
    private int safeParseInt(String value, int defaultVal) {
        if (value == null) return defaultVal;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid integer: " + value);
            return defaultVal;
        }
    }

    /**
     * The method returns either the template filled with startMin or the template unchanged. It
     * never returns null as long as the template is not null, and every caller passes a dictionary
     * value or a non-null locKey.
     */
    private String formatTemplateIfNeeded(String template, int startMin) {
        // Both conditions must hold. A template without "%d" is never passed to String.format,
        // which keeps literal percent signs such as "50%+" away from it. A negative startMin
        // leaves the placeholder unfilled rather than printing a negative number of minutes.
        if (template.contains("%d") && startMin >= 0) {
            try {
                // String.format uses the default locale, so on some device locales the digits of
                // startMin may appear in that locale's own numerals.
                return String.format(template, startMin);
            } catch (Exception e) {
                Log.w(TAG, "Format failed for template=" + template, e);
                return template;
            }
        }
        return template;
    }

    /**
     * The ID is the locKey's String.hashCode with its low 16 bits mixed with the clock. A null
     * locKey uses 0 as the base, though onMessageReceived never passes null.
     */
    private int buildNotificationId(@Nullable String locKey) {
        // Hash + time to reduce collisions
        int base = locKey != null ? locKey.hashCode() : 0;
        // Only the low 16 bits of the hash change. Example: a base of 0x00ABCDEF and clock low
        // bits of 0x1234 give 0x00ABDFDB. The clock part repeats every 65536 ms, so the same key
        // posted exactly that far apart gets the same ID again and replaces the earlier
        // notification.
        return base ^ (int) (System.currentTimeMillis() & 0xFFFF);
    }
}
