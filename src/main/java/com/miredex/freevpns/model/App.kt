/*
 * Holds one configuration record that Gson decodes from JSON. Each property is bound to a JSON key
 * through @SerializedName, so the rest of the code reads the Kotlin names and never the keys. The
 * values are strings, integers, longs and booleans, and this type only carries them, with no
 * checks or conversions.
 */
package com.miredex.freevpns.model

import com.google.gson.annotations.SerializedName

/**
 * No parameter has a default value, so Gson builds this class by reflection without running the
 * Kotlin constructor. A key missing from the JSON therefore leaves a String as null despite its
 * non-null type, and an Int, Long or Boolean as 0 or false. Key and property names differ in
 * places: adUnit reads "app_unit" and addConnectedTo reads "add_connected_to". Renaming a property
 * leaves parsing unchanged, but editing a key string stops that value from being read. appoTimeout
 * is the only var, so only it can change after parsing. As a data class, copy, equals and hashCode
 * cover every field.
 */
data class App(
    @SerializedName("ad_banner")
    val adBanner: String,
    @SerializedName("app_unit")
    val adUnit: String,
    @SerializedName("ad_connect")
    val adConnect: String,
    @SerializedName("ad_connect_to")
    val adConnectTo: Int,
    @SerializedName("ad_connected")
    val adConnected: String,
    @SerializedName("ad_disconnect")
    val adDisconnect: String,
    @SerializedName("ad_disconnect_to")
    val adDisconnectTo: Int,
    @SerializedName("ad_splash")
    val adSplash: String,
    @SerializedName("ad_splash_to")
    val adSplashTo: Int,
    @SerializedName("add_connected_to")
    val addConnectedTo: Int,
    @SerializedName("api_to")
    val apiTo: Int,
    @SerializedName("check_count")
    val checkCount: Int,
    @SerializedName("connecting_full_time")
    val connectingFullTime: Int,
    @SerializedName("connecting_tick")
    val connectingTick: Int,
    @SerializedName("disconnecting_full_time")
    val disconnectingFullTime: Int,
    @SerializedName("disconnecting_tick")
    val disconnectingTick: Int,
    @SerializedName("ad_open_app")
    val adOpenApp: String,
    @SerializedName("auto_disconnect_time")
    val autoDisconnectTime: Int,
    @SerializedName("appo_timeout")
    var appoTimeout: Long,
    @SerializedName("full_dc_placement")
    val fullDcPlacement: String,
    @SerializedName("full_ac_placement")
    val fullAcPlacement: String,
    @SerializedName("open_app_placement")
    val openAppPlacement: String,
    @SerializedName("banner_ac_placement")
    val bannerAcPlacement: String,
    @SerializedName("reward_ac_placement")
    val rewardAcPlacement: String,
    @SerializedName("remind_time")
    val remindTime: Long,

    @SerializedName("is_dc_admob")
    val isDcAdmob: Boolean,

    @SerializedName("appo_key")
    val appoKey: String,

    @SerializedName("full_dc_placement_dt")
    val fullDcPlacementDt: String,
    @SerializedName("full_ac_placement_dt")
    val fullAcPlacementDt: String,
    @SerializedName("open_app_placement_dt")
    val openAppPlacementDt: String,
    @SerializedName("banner_ac_placement_dt")
    val bannerAcPlacementDt: String,
    @SerializedName("reward_ac_placement_dt")
    val rewardAcPlacementDt: String,
    @SerializedName("fair_app_id")
    val fairAppId: String,
    @SerializedName("appodeal_fail_delay")
    val appodealFailDelay: Long,
    @SerializedName("source_id")
    val sourceId: String,
    @SerializedName("price_floor")
    val priceFloor: String,

    @SerializedName("price_floor_rewarded")
    val priceFloorRewarded: String,

    @SerializedName("disconnect_time_visibility")
    val disconnectTimeVisibility: Boolean,

    @SerializedName("bg_request_time")
    val bgRequestTime: Int,

    @SerializedName("splash_ad_placement_dt")
    val splashAdPlacementDt: String,
    @SerializedName("splash_ad_timer")
    val splashAdTimer: Long,
    @SerializedName("splash_count_timer")
    val splashCountTimer: Int,
    @SerializedName("is_iran")
    val isIran: Boolean,
    @SerializedName("new_mode")
    val newMode: Boolean,
    @SerializedName("ad_config_autodisconnect_main")
    val adConfigAutoDisconnectMain: Int,
    @SerializedName("ad_config_autodisconnect_splash")
    val adConfigAutoDisconnectSplash: Int,
    @SerializedName("country")
    val country: String
)
