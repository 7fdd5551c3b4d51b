/*
 * Runs the splash screen: it fetches the app config from the API, stores it, and then either opens
 * CoreActivity or, when the config allows, delay-tests the ad connections, starts V2Ray through
 * the first one that answers and shows a splash interstitial. Control runs onCreate → adChecks →
 * getLinks → getConfig → onConfigResponse → splashFirstLogic → realTestAll. Test results return as
 * broadcasts with key 71 to mMsgReceiver, which leads to delaySuccess → loadSplashAd → the ad
 * timer or ad listener → afterAd → startCoreActivity. A 15-second delayFailed job races that path,
 * and handleDelaySuccess, handleDelayFail and hasTestDone decide which outcome runs. changeStepTo
 * moves a four-step indicator forward at each stage, and a retry button appears when the config
 * fetch fails.
 */
package com.miredex.freevpns.ui

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.gson.Gson
import com.miredex.freevpns.AngApplication
import com.miredex.freevpns.R
import com.miredex.freevpns.databinding.ActivitySplashBinding
import com.miredex.freevpns.model.ConfigModel
import com.miredex.freevpns.service.V2RayServiceManager
import com.miredex.freevpns.service.VpnCloserService
import com.miredex.freevpns.service.WebService
import com.miredex.freevpns.util.AppENV
import com.miredex.freevpns.util.AppoAds
import com.miredex.freevpns.util.Helper
import com.miredex.freevpns.util.MessageUtil
import com.miredex.freevpns.util.MmkvManager
import com.miredex.freevpns.util.TinyDB
import com.miredex.freevpns.util.Utils
import com.tencent.mmkv.MMKV
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SplashActivity : BaseActivity() {

    /**
     * Set in onCreate before any other method touches the views.
     */
    lateinit var binding: ActivitySplashBinding
    var count = 0

    var done = false
    /**
     * lateinit: created in onCreate and used by onResume and onPause.
     */
    lateinit var tickUpdater: TickUpdater
    val handler = Handler(Looper.getMainLooper())

    val gson = Gson()
    /**
     * Assigned in onCreate, so the null-safe calls on it only matter before that point.
     */
    var tinyDB: TinyDB? = null

    /**
     * Replaced with a fresh scope by each realTestAll call, so cancelling the old one stops tests
     * still running from an earlier round.
     */
    private var realTestScope = CoroutineScope(Dispatchers.Default)
    var appMMKV: MMKV = MMKV.defaultMMKV()

    /**
     * Multi-process MMKV stores, so processes that open the same IDs can share these values;
     * SELECTED_SERVER and pref_show_notification are written here.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy {
        MMKV.mmkvWithID(
            MmkvManager.ID_SETTING,
            MMKV.MULTI_PROCESS_MODE
        )
    }

    /**
     * Shows a seconds counter from 1 to 60 in textView, driven by the main-looper handler.
     */
    class TickUpdater(private val textView: TextView) {
        private var currentTick = 1
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Reposts itself every 1000 ms while currentTick is at most 60. After it shows "60", it
         * stops rescheduling, so the text stays at 60.
         */
        private val tickRunnable = object : Runnable {
            override fun run() {
                if (currentTick <= 60) { // stop after 60 ticks
                    textView.text = currentTick.toString()
                    currentTick++
                    handler.postDelayed(this, 1000)
                }
            }
        }

        fun startTicking() {
            handler.post(tickRunnable)
        }

        /**
         * Removes only pending posts and keeps currentTick, so a later startTicking continues the
         * count where it stopped.
         */
        fun stopTicking() {
            handler.removeCallbacks(tickRunnable)
        }

        /**
         * Resets the count so the next post shows "1" again.
         */
        fun restartTicking() {
            stopTicking()
            currentTick = 1
            startTicking()
        }
    }

    /**
     * Returns true when an su file exists in one of three paths or when running "su -c ls" prints
     * any output. root is assigned only after both checks finish, so an exception from exec (for
     * example, no su to run) returns false even if a file check passed.
     */
    fun rootCheck(): Boolean {
        var root = false

        try {
            // Check for the su binary in the usual locations
            val hasSu = File("/system/xbin/su").exists() || File("/system/bin/su").exists()
            val hasSbinSu = File("/sbin/su").exists()

            // Alternative check: try to run a command through su
            val process = Runtime.getRuntime().exec(arrayOf("su", "-c", "ls"))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val output = StringBuilder()
            while (true) {
                // Reads the command's stdout to EOF; any single line of output counts as root.
                val line = reader.readLine() ?: break
                output.append(line)
            }

            root = hasSu || hasSbinSu || output.toString().isNotEmpty()
        } catch (e: Exception) {
            // We can ignore the exceptions here, as root check may fail due to lack of permissions
        }

        return root
    }

    /**
     * With VPN permission and no VPN running, it first disconnects through VpnCloserService and
     * then fetches. Without permission it fetches at once. With permission and a running VPN, no
     * fetch starts here.
     */
    fun adChecks() {
        if (Utils.hasVpnPermission(this)) {
            if (!AppoAds.isRunningVpn(this)) {
                VpnCloserService.disconnectVpn(this)
                getLinks(false)
            }
        } else {
            getLinks(false)
        }
    }

    /**
     * A running VPN sends the user straight to CoreActivity and skips the whole config flow.
     * finish() inside onCreate makes the activity go to onDestroy without onResume, so the
     * lateinit tickUpdater is never read on that path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        AppoAds.checkRoot(this)

        iLog("1")
        tinyDB = TinyDB(this)
        if (AppoAds.isRunningVpn(this)) {
            startActivity(Intent(this, CoreActivity::class.java))
            finish()
            return
        }

        iLog("2")
        // Seeds linko_data only when the stored value is empty, so an existing value is never
        // overwritten.
        if (tinyDB?.getString("linko_data")!!.isEmpty()) {
            tinyDB?.putString(
                "linko_data",
                "sAAVdAL/x4pHGuwsuSWaEJ22XqJjk2FhvbjNQhyLZmRjc9m485QPIbkJUijr4ynLSziduB7K+EcfIim1dHW5CYs3xljfrsF6OM9WDELI+jzmKpwzyy/hOXrnoQ2BdD1gG8L9CotiZs05lk7orc9B/1IeydemJnOtojlrxLcwATwKcUhZVGkIn4uOAHETMdwJ/+THTYbgx2eRRSU7pMYurA/P3cFbm83Om11pn07YAOf01gSAqFtAzc76jGIEWzN6XrPLBB+4lxcRM9D9E+uhMNIad5sNnXCqX37HDVik22UsFrqam65FUDPfGVZyOBaj9plfwiSN8LQqfeuQVZZAnWme28XGxCDSypbhJyuZo+hLBuSgNksiJMG1Xp+Qm3bJbI07xLEZTfIInJy9J136LTWe6QAIVXyrHEgRiqn7bNU="
            )
        }
        iLog("3")
        // Starts the config fetch. Only the fetch is asynchronous; the code below still runs
        // before the activity resumes.
        adChecks()

        tickUpdater = TickUpdater(binding.progressTv)

        binding.progressTv.visibility = View.VISIBLE

        val userId = tinyDB?.getString("user_id")
        // The id is generated once and kept in TinyDB. onConfigResponse later copies it to MMKV,
        // and getConfig sends it with the request.
        if (userId.isNullOrEmpty()) {
            tinyDB?.putString("user_id", createUserId(contentResolver))

        }

        val animation = AnimationUtils.loadAnimation(this, R.anim.splash_animation)
        binding.imageView.startAnimation(animation)
        // The listener is attached after the animation starts, and all its callbacks are empty, so
        // the animation never drives navigation.
        animation.setAnimationListener(createSplashAnimationListener())
    }

    /**
     * The counter runs only while the splash is in the foreground; onPause keeps the count.
     */
    override fun onResume() {
        super.onResume()
        tickUpdater.startTicking()
    }

    override fun onPause() {
        super.onPause()
        tickUpdater.stopTicking()
    }

    /**
     * Called from getLinks on an IO context and from the retry button on the main thread. Each
     * call builds a new client with 10-second connect, read and write timeouts and no cache.
     * enqueue returns at once, and Retrofit on Android delivers the callbacks on the main thread.
     */
    fun getConfig() {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                iLog("4")
            }
        }
        iLog("5")
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .cache(null)
            .writeTimeout(10, TimeUnit.SECONDS).build()

        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(AppENV.getApi())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val service = retrofit.create(WebService::class.java)
        val call = service.getAppConfig(
            tinyDB?.getString("user_id"),
            "11",
            "11",
            packageName
        )

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Only HTTP 200 with a body goes on. Every other code, including other 2xx codes,
                // and any transport failure shows the retry button.
                if (response.code() == 200 && response.body() != null) {
                    lifecycleScope.launch {
                        onConfigResponse(response)
                    }
                } else {
                    failGetData()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                failGetData()
            }
        })
    }

    /**
     * Reads the body string once, saves the raw JSON as app_config, parses it into ConfigModel and
     * copies user_id and country into the default MMKV before splashFirstLogic. Any exception,
     * such as malformed JSON or a missing app section, shows its message as a toast and brings up
     * the retry button.
     */
    private suspend fun onConfigResponse(
        response: Response<ResponseBody>
    ) {
        withContext(Dispatchers.Main) {
            iLog("6")
        }
        if (response.body() == null) return

        try {
            val data = response.body()!!.string()
            tinyDB?.putString("app_config", data)

            val config = gson.fromJson(data, ConfigModel::class.java)

            appMMKV.encode("user_id", tinyDB?.getString("user_id"))
            appMMKV.encode("country", config.app.country)
            withContext(Dispatchers.Main) {
                splashFirstLogic(config)
            }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) {
                showToast(ex.message.toString())
                failGetData()
            }
        }
    }

    /**
     * Shows the retry UI and sets its click listener. The listener hides the UI and calls
     * getConfig again, so a retry can fail and show the button once more.
     */
    fun failGetData() {
        reloadSplash(true)

        binding.reFetch.setOnClickListener {
            reloadSplash(false)
            getConfig()
        }
    }

    /**
     * Runs for the first ad connection with a positive delay. It cancels the 15-second fallback so
     * that job can't stop the service, and cancels any earlier success job so V2Ray is started
     * once. The 500 ms, 500 ms and 1000 ms pauses space out the service start, the one-time ad SDK
     * setup and the ad load.
     */
    fun delaySuccess(pairFirst: String) {
        iLog("16")
        handleDelayFail?.cancel()
        handleDelaySuccess?.cancel()

        handleDelaySuccess = lifecycleScope.launch {
            iLog("17")
            changeStepTo(4)
            // After this, further key-71 results are no longer received.
            unregisterMsgReceiver()
            mainStorage.encode("SELECTED_SERVER", pairFirst)

            iLog("18")
            delay(500)
            settingsStorage?.encode("pref_show_notification", false)
            iLog("19")
            V2RayServiceManager.startV2Ray(this@SplashActivity)

            delay(500)

            iLog("20")
            // appo_init makes the Inneractive setup run once per install, not once per splash.
            val appoInit = TinyDB(this@SplashActivity).getBoolean("appo_init")
            if (!appoInit) {
                iLog("21")
                InneractiveAdManager.setLogLevel(Log.VERBOSE)
                InneractiveAdManager.setGdprConsent(true)
                InneractiveAdManager.currentAudienceIsAChild()
                TinyDB(this@SplashActivity).putBoolean("appo_init", true)
            }
            delay(1000)
            iLog("22")
            loadSplashAd()
        }
    }

    /**
     * unregisterReceiver throws when the receiver isn't registered. Catching that lets
     * delaySuccess, delayFailed and onDestroy each call this without checking.
     */
    fun unregisterMsgReceiver() {
        try {
            unregisterReceiver(mMsgReceiver)
        } catch (_: Exception) {

        }
    }

    private var handleDelaySuccess: Job? = null
    private var splashAdsTimer: CountDownTimer? = null
    private var handleDelayFail: Job? = null

    /**
     * Key 71 carries Pair(guid, delay in ms). The first result with a delay above 0 wins; -1
     * (failed test) and 0 are skipped. Example: results (a, -1) then (b, 230) select b, and a
     * later (c, 120) is ignored because hasTestDone is already set.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                71 -> {
                    if (!hasTestDone) {
                        val content = intent.getSerializableExtra("content") as Pair<String, Long>
                        if (content.second > 0) {
                            hasTestDone = true
                            delaySuccess(content.first)
                        }
                    }
                }
            }
        }
    }


    /**
     * Set once per activity instance by the first positive result and never reset here.
     */
    private var hasTestDone = false

    /**
     * 15-second fallback for when no ad connection answers. If a VPN is running by then, it leaves
     * the success path alone. Otherwise it stops listening, cancels the success job, stops the
     * service and its notification, and opens CoreActivity. Calling it again restarts the
     * 15-second window.
     */
    fun delayFailed() {
        handleDelayFail?.cancel()

        handleDelayFail = lifecycleScope.launch {
            delay(15000)
            if (AppoAds.isRunningVpn(this@SplashActivity)) return@launch
            unregisterMsgReceiver()
            handleDelaySuccess?.cancel()
            delay(500)
            Utils.stopVService(applicationContext)
            V2RayServiceManager.cancelNotification()
            startCoreActivity()
        }
    }

    /**
     * Marks step 2, replaces the stored servers with the config's connections (an empty list when
     * there are none) and saves bg_req_time in milliseconds. Example: bgRequestTime 5 → 5 × 60 ×
     * 1000 = 300000. Any of these sends the user to CoreActivity with no ad test: newMode false,
     * no VPN permission, isIran false, or no adsConnections.
     */
    fun splashFirstLogic(configModel: ConfigModel) {
        lifecycleScope.launch {
            iLog("9")
            changeStepTo(2)
            MmkvManager.removeAllServer()
            // metaData is modified on the ApplicationInfo returned by this call.
            val ai = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            ai.metaData.putString(
                "com.google.android.gms.ads.APPLICATION_ID",
                configModel.app.adUnit
            )

            iLog("10")

            if (!configModel.connections.isNullOrEmpty())
                Helper.set(configModel.connections)
            else {
                Helper.set(emptyList())
            }

            tinyDB?.putLong("bg_req_time", configModel.app.bgRequestTime.toLong() * 60 * 1000)

            delay(500)
            if (!configModel.app.newMode) {
                startCoreActivity()
                return@launch
            }

            if (!Utils.hasVpnPermission(this@SplashActivity)) {
                startCoreActivity()
                iLog("12")
                return@launch
            }

            if (!configModel.app.isIran) {
                startCoreActivity()
                return@launch
            }

            if (configModel.adsConnections.isNullOrEmpty()) {
                startCoreActivity()
                return@launch
            }
            // The receiver is registered before the tests start, so no key-71 result is missed.
            // realTestAll only launches work on another scope, so delayFailed is set up on the
            // main thread before any result can be handled.
            changeStepTo(3)
            startListenBroadcast()
            Helper.setAdConfigs(configModel.adsConnections)
            Helper.importAdConfigs()
            iLog("13")
            delay(1500)
            realTestAll()

            delayFailed()
            iLog("14")
        }
    }

    /**
     * Clears the interstitial listener so later ad events don't call back into this finishing
     * activity. Any exception from that call is logged and ignored.
     */
    fun startCoreActivity() {
        iLog("75491")
        try {
            Interstitial.setInterstitialListener(null)
        } catch (ex: Exception) {
            iLog("75490")
        }
        iLog("7549")
        iLog("39")
        startActivity(Intent(this@SplashActivity, CoreActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash ends its wait for the test results and its ad timer.
        unregisterMsgReceiver()
        splashAdsTimer?.cancel()
        iLog("5050")
    }

    /**
     * Single exit after the splash ad, reached from the ad timer and from the hide and
     * show-failure events.
     */
    fun afterAd() {
        iLog("36")
        startCoreActivity()
    }

    /**
     * When the splash placement is "off", the just-started VPN service and its notification are
     * stopped and no ad is shown. Otherwise it requests the splash placement, starts FairBid if
     * needed and waits 4 s. It then turns off auto-requesting and requests the splash placement
     * again, and the adConnect placement 500 ms later. Last, it sets the listener and starts the
     * countdown.
     */
    fun loadSplashAd() {
        lifecycleScope.launch {
            iLog("23")
            AppoAds.parseData(this@SplashActivity)


            if (AngApplication.app?.splashAdPlacementDt == "off") {
                Utils.stopVService(applicationContext)
                V2RayServiceManager.cancelNotification()
                startCoreActivity()
                return@launch
            } else {
                iLog("24")
            }

            iLog("25")

            settingsStorage?.encode("pref_time_ads", AngApplication.app!!.adConfigAutoDisconnectSplash)

            iLog("26")

            runDtAd(AngApplication.app!!.splashAdPlacementDt)

            if (!FairBid.hasStarted()) {
                FairBid.start(AngApplication.app?.fairAppId, this@SplashActivity)
                showToast("Request to init FairBid")
                iLog("27")
            }


            delay(4000)
            Interstitial.disableAutoRequesting(AngApplication.app!!.splashAdPlacementDt)

            Interstitial.request(AngApplication.app!!.splashAdPlacementDt)

            delay(500)
            Interstitial.disableAutoRequesting(AngApplication.app!!.adConnect)

            Interstitial.request(AngApplication.app!!.adConnect)

            delay(500)

            iLog("28")
            // Availability events before this line are not seen. When the countdown ends, onFinish
            // checks availability directly.
            Interstitial.setInterstitialListener(createInterstitialListener(this@SplashActivity))

            // Stored both globally and in splashAdsTimer so onDestroy can cancel it. splashAdTimer
            // is in milliseconds. Example: 8000 makes onFinish fire about 8 s after start.
            AngApplication.adsTimer = createAdsTimer(this@SplashActivity, AngApplication.app!!.splashAdTimer).also { splashAdsTimer = it }
            AngApplication.adsTimer?.start()
        }
    }

    /**
     * Shows the ad if it is ready and cancels the countdown so its onFinish can't act again. With
     * no ad ready, it moves on only when onFinish is true. Every call in this class passes true.
     */
    fun checkAdAndShow(placement: String, onFinish: Boolean) {
        iLog("33")
        if (Interstitial.isAvailable(placement)) {
            iLog("34")
            Interstitial.show(placement, this)
            AngApplication.adsTimer?.cancel()
        } else {
            if (onFinish) {
                iLog("35")
                afterAd()
            }
        }
    }

    private fun createSplashAnimationListener(): Animation.AnimationListener {
        return object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        }
    }

    /**
     * Ticks every second but does nothing on a tick; only onFinish, the deadline for the ad,
     * matters.
     */
    private fun createAdsTimer(
        activity: SplashActivity,
        splashAdTimer: Long
    ) = object : CountDownTimer(splashAdTimer, 1000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            activity.checkAdAndShow(AngApplication.app!!.splashAdPlacementDt, true)
        }
    }

    /**
     * Requests the splash interstitial inside a coroutine.
     */
    fun runDtAd(placement: String) {
        lifecycleScope.launch {
            Interstitial.request(AngApplication.app!!.splashAdPlacementDt)
        }
    }


    /**
     * Acts only on events for the splash placement, so adConnect events are ignored. Hiding the ad
     * or failing to show it leads to afterAd, and becoming available shows the ad at once.
     */
    private fun createInterstitialListener(activity: SplashActivity) =
        object : InterstitialListener {
            override fun onShow(placementId: String, impressionData: ImpressionData) {
            }

            override fun onClick(placementId: String) {
            }

            override fun onHide(placementId: String) {
                if (placementId == AngApplication.app!!.splashAdPlacementDt) {
                    activity.afterAd()
                }
            }

            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
                if (placementId == AngApplication.app!!.splashAdPlacementDt) {
                    activity.iLog("31")
                    activity.afterAd()
                }
            }

            override fun onAvailable(placementId: String) {
                if (placementId == AngApplication.app!!.splashAdPlacementDt) {
                    activity.iLog("32")
                    activity.checkAdAndShow(AngApplication.app!!.splashAdPlacementDt, true)
                }
            }

            override fun onUnavailable(placementId: String) {
            }

            override fun onRequestStart(placementId: String, requestId: String) {
            }
        }


    /**
     * Hashes manufacturer, model, device and ANDROID_ID with SHA-256. The 32 digest bytes become
     * 64 lowercase hex characters, since "%02x" turns each byte, negative ones included, into two
     * digits. A null ANDROID_ID adds nothing, so the id then depends only on the build fields.
     */
    fun createUserId(contentResolver: ContentResolver): String {
        val deviceDetails = Build.MANUFACTURER + Build.MODEL + Build.DEVICE
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        val input = deviceDetails + (androidId ?: "")

        val bytes = MessageDigest
            .getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
        var generatedId = ""
        for (b in bytes) {
            generatedId += "%02x".format(b)
        }
        return generatedId
    }

    /**
     * Switches the UI through lifecycleScope, which runs on the main thread, so callers on any
     * thread can use it.
     */
    fun reloadSplash(show: Boolean) {
        lifecycleScope.launch {
            reloadSplashWork(show, this@SplashActivity)
        }
    }

    /**
     * show = true reveals the retry button, text and card and hides the footer; false reverses
     * both.
     */
    private fun reloadSplashWork(
        show: Boolean,
        activity: SplashActivity
    ) {
        binding.reFetch.isClickable = show
        binding.reFetchCard.isClickable = show
        binding.reFetchText.isClickable = show
        binding.reFetch.visibility =
            if (show) View.VISIBLE else View.GONE
        binding.reFetchText.visibility =
            if (show) View.VISIBLE else View.GONE
        binding.reFetchCard.visibility =
            if (show) View.VISIBLE else View.GONE

        activity.binding.footer.footerLayout.visibility =
            if (!show) View.VISIBLE else View.GONE
    }

    /**
     * next = true takes indices 4 to the end; false takes indices 0 to 3. A JSONException ends the
     * loop but keeps the items already read. Example: a 2-item array with next = false returns
     * those 2 items, and a 4-item array with next = true gives an empty range and an empty list.
     */
    fun jsonArrayToList(jsonArray: JSONArray?, next: Boolean): List<String> {
        // with next the items from index 4 to the end are taken, otherwise the first four
        val items: IntRange = if (next) 4 until jsonArray?.length()!! else 0 until 4
        val resultList = mutableListOf<String>()
        if (jsonArray != null) {
            try {
                for (i in items) {
                    resultList.add(jsonArray.getString(i))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return resultList
    }

    /**
     * Marks step 1 on the main thread. getConfig only enqueues the request, so the IO block
     * returns at once.
     */
    fun getLinks(forInsert: Boolean) {
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                changeStepTo(1)
            }
            withContext(Dispatchers.IO) {
                getConfig()
            }
        }
    }

    /**
     * Sends message 72 to the test service, clears old delay results and takes a snapshot of the
     * server list, so servers imported later are not tested in this round.
     */
    fun realTestAll() {
        iLog("15")
        MessageUtil.sendMsg2TestService(application, 72, "")
        MmkvManager.clearAllTestDelayResults()

        val serversCopy = MmkvManager.decodeServerList()

        if (realTestScope.isActive) {
            realTestScope.cancel()
        }
        realTestScope = CoroutineScope(Dispatchers.Default)
        realTestScope.launch(Dispatchers.Default) {
            realTestAllWork(serversCopy, this@SplashActivity)
        }
    }

    /**
     * Tests servers one at a time because each launch is joined before the next begins. A missing
     * config gives an empty outbound string, and any exception is recorded as -1. Each result is
     * stored and sent on the main thread with key 71, the key mMsgReceiver handles.
     */
    private suspend fun realTestAllWork(
        serversCopy: List<String>,
        activity: SplashActivity
    ) {
        for (guid in serversCopy) {
            activity.realTestScope.launch {
                val result = try {
                    Libv2ray.measureOutboundDelay(
                        MmkvManager.decodeServerConfig(guid)?.getProxyOutbound()?.toString() ?: "",
                        Helper.setting().delayTestUrl ?: ""
                    )
                } catch (e: Exception) {
                    -1L
                }
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    MmkvManager.encodeServerTestDelayMillis(guid, result)
                    MessageUtil.sendMsg2UI(activity, 71, Pair(guid, result))
                }
            }.join()
        }
    }

    /**
     * Registered as not exported, so only broadcasts from this app reach mMsgReceiver.
     */
    fun startListenBroadcast() {
        ContextCompat.registerReceiver(
            this,
            mMsgReceiver,
            IntentFilter(MessageUtil.ACTION_UI),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        MessageUtil.sendMsg2Service(application, 1, "")
    }


    enum class StepState { DOING, DONE, TODO }

    fun setStepState(mode: StepState, img: ImageView, line: View?) {

        when (mode) {
            StepState.DOING -> {
                img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_doing))
                img.animate()
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(300)
                    .withEndAction {
                        img.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(300)
                            .withEndAction {
                                setStepState(StepState.DOING, img, line)
                            }.start()
                    }.start()
            }


            StepState.DONE -> {
                img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done))
                line?.setBackgroundColor(Color.parseColor("#6ec207"))
                img.animate().cancel()
                img.scaleX = 1f
                img.scaleY = 1f
            }

            StepState.TODO -> {
                img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_todo))
                img.animate().cancel()
                img.scaleX = 1f
                img.scaleY = 1f
            }
        }

    }

    fun changeStepTo(targetStep: Int) {
        when (targetStep) {
            1 -> {
                try {
                    setStepState(StepState.DOING, binding.steper.step1, null)
                    setStepState(StepState.TODO, binding.steper.step2, binding.steper.line1)
                    setStepState(StepState.TODO, binding.steper.step3, binding.steper.line2)
                    setStepState(StepState.TODO, binding.steper.step4, binding.steper.line3)
                } catch (_: Exception) {
                }
            }

            2 -> {
                try {
                    setStepState(StepState.DONE, binding.steper.step1, binding.steper.line1)
                    setStepState(StepState.DOING, binding.steper.step2, null)
                    setStepState(StepState.TODO, binding.steper.step3, binding.steper.line2)
                    setStepState(StepState.TODO, binding.steper.step4, binding.steper.line3)
                } catch (_: Exception) {
                }
            }

            3 -> {
                try {
                    setStepState(StepState.DONE, binding.steper.step2, binding.steper.line2)
                    setStepState(StepState.DOING, binding.steper.step3, null)
                    setStepState(StepState.TODO, binding.steper.step4, binding.steper.line3)
                } catch (_: Exception) {
                }
            }

            4 -> {
                try {
                    setStepState(StepState.DONE, binding.steper.step3, binding.steper.line3)
                    setStepState(StepState.DOING, binding.steper.step4, null)
                } catch (_: Exception) {
                }
            }
        }
    }

}
