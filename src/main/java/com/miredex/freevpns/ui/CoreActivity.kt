/*
 * Runs the main VPN screen: the connect button checks VPN permission, clears the stored servers,
 * resets the UI and hands on to helper functions, and later steps import the server list, ping
 * every server and start V2Ray on the fastest one. connectionHandler turns states 0 to 4 into the
 * button, status text, progress ring and timers. The flags connecting, requestToConnect and
 * showUserConnected, the three countdown timers and the two coroutine scopes are shared by these
 * methods, and each stop path cancels them together. FairBid and BidMachine interstitials are
 * loaded around connect and disconnect and compared by price. The activity also imports configs
 * from base64 text and from a JSON template.
 */
package com.miredex.freevpns.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData
import com.fyber.FairBid
import com.fyber.fairbid.ads.Interstitial
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.Gson
import com.miredex.freevpns.AngApplication
import com.miredex.freevpns.R
import com.miredex.freevpns.databinding.ActivityCoreBinding
import com.miredex.freevpns.extension.toast
import com.miredex.freevpns.model.ConnectionResponse
import com.miredex.freevpns.model.Info
import com.miredex.freevpns.service.V2RayServiceManager
import com.miredex.freevpns.service.WebService
import com.miredex.freevpns.ui.dialog.CustomLanguageDialog
import com.miredex.freevpns.util.AngConfigManager
import com.miredex.freevpns.util.AppENV
import com.miredex.freevpns.util.AppoAds
import com.miredex.freevpns.util.ConnectionViewModel
import com.miredex.freevpns.util.Helper
import com.miredex.freevpns.util.MessageUtil
import com.miredex.freevpns.util.MmkvManager
import com.miredex.freevpns.util.Reminder
import com.miredex.freevpns.util.TinyDB
import com.miredex.freevpns.util.Util
import com.miredex.freevpns.util.Utils
import com.tencent.mmkv.MMKV
import io.bidmachine.AdContentType
import io.bidmachine.BidMachine
import io.bidmachine.PriceFloorParams
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.utils.BMError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray
import me.drakeet.support.toast.ToastCompat
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.DialogTerms
import java.util.concurrent.TimeUnit

/**
 * Most members are public because top-level suspend helpers such as getConfigMain and
 * checkAndConnectMain are passed this activity and work through it.
 */
class CoreActivity : BaseActivity() {

    lateinit var binding: ActivityCoreBinding
    /**
     * Both stores are opened in MMKV multi-process mode, which MMKV needs whenever more than one
     * process reads and writes the same store ID.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE) }
    var appMMKV: MMKV = MMKV.defaultMMKV()
    lateinit var connectionCall: Call<ResponseBody>
    val viewModel: ConnectionViewModel by viewModels()
    /**
     * Read while the object is being constructed, before onCreate, through the lazy
     * settingsStorage; importBatchConfig uses it as the default subscription when no subid is
     * given.
     */
    var subscriptionId: String = settingsStorage?.decodeString("cache_subscription_id", "")!!
    val isRunning by lazy { MutableLiveData<Boolean>() }
    /**
     * Filled by mMsgReceiver with (server key, delay in ms) pairs, emptied by realTestAll, then
     * sorted and consumed by checkAndConnectWithDelay.
     */
    var pingResult: MutableList<Pair<String, Long>> = mutableListOf()
    var dialogTerms: DialogTerms? = null
    /**
     * Holds the last state passed to connectionHandler: 0 idle, 1 connecting, 2 connected, 3
     * disconnecting, 4 connected shown.
     */
    private var state = 0
    var webService: WebService? = null
    /**
     * onCreate overwrites this with appoTimeout (or 10000 when the app is null) plus 10000, so
     * appoTimeout 10000 gives 20000 ms for each progress timer.
     */
    var timeDelay: Long = 20000
    var countDownTimerConnect: CountDownTimer? = null
    var countDownTimerDisconnect: CountDownTimer? = null
    /**
     * Started by apiObject and cancelled by connectionHandler(2); it lasts timeDelay +
     * timeDelay/3, e.g. 20000 + 6666 = 26666 ms, and on finish it runs onNextServerFinish only if
     * the user is still not connected.
     */
    private var nextServerTimer: CountDownTimer? = null
    val tinyDB by lazy { TinyDB(this) }
    /**
     * Set true by getConfig and false by the stop paths and ad timers; while true, back shows the
     * exit dialog and onPause stops the connection.
     */
    var connecting: Boolean = false
    /**
     * Nullable, but nextServerTimer acts only when it equals false, so a null value would also
     * suppress the next-server step.
     */
    var showUserConnected: Boolean? = false
    var dtIsStarted: Boolean = false
    var interstitialAdAc: InterstitialAd? = null
    var interstitialAdDc: InterstitialAd? = null
    var interstitialRequest: InterstitialRequest? = null
    private var isOnResumeExecuted = false
    /**
     * getConfig shows the pre-connect ad through showBcAdOnMain only while this is false.
     */
    var showBcAd = false
    /**
     * When true, onPause leaves the service running even with the auto-disconnect preference on.
     */
    var disAdVPN = false
    val progressLoad: ProgressDialog by lazy { ProgressDialog(this) }
    var stopConnectionDialog: AlertDialog? = null
    private lateinit var manager: ReviewManager
    private lateinit var consentInformation: ConsentInformation
    /**
     * A cancelled CoroutineScope cannot launch again, so realTestAll and checkAndConnect replace
     * these scopes with new ones instead of reusing them after a stop path cancels them.
     */
    private var realTestScope = CoroutineScope(Dispatchers.Default)
    private var startVPN = CoroutineScope(Dispatchers.Main)

    /**
     * Shown by onBackPressed while connecting; confirming sends the task to the background first
     * and then cancels the attempt through stopConnection.
     */
    val dialogCloseConnecting: AlertDialog by lazy {
        AlertDialog.Builder(this)
            .setTitle(R.string.dialog_exit_title)
            .setMessage(R.string.dialog_exit_des)
            .setPositiveButton(R.string.dialog_exit_yes) { dialog, _ ->
                dialog.dismiss()
                moveTaskToBack(true)
                Toast.makeText(this, R.string.dialog_exit_result, Toast.LENGTH_LONG).show()
                stopConnection()
            }
            .setNegativeButton(R.string.dialog_exit_no) { dialog, _ -> dialog.dismiss() }
            .create()
    }

    /**
     * Kept in the companion, so it is shared by every instance: showConnected becomes true in
     * onCreate, and requestToConnect gates userConnectedToVPN and is set false by each stop or
     * error path.
     */
    companion object {
        @JvmStatic
        var showConnected = false
        var requestToConnect: Boolean? = false
    }

    /**
     * Registered in startListenBroadcast and unregistered in onDestroy, so it lives for the whole
     * activity.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // An intent without "key" gives 0, which matches no branch and is ignored.
            when (intent?.getIntExtra("key", 0)) {
                // real ping result of a server
                71 -> {
                    @Suppress("UNCHECKED_CAST", "DEPRECATION")
                    val result = intent!!.getSerializableExtra("content") as Pair<String, Long>
                    // Only positive delays are kept, so ("s1", 230) is added and a failed test
                    // such as ("s1", -1) is dropped.
                    if (result.second > 0) {
                        pingResult.add(result)
                    }
                }
            }
        }
    }

    /**
     * The order matters: parseData and the consent request come first, timeDelay must be final
     * before inits() builds the timers from it, and binding and webService must exist before
     * inits() touches views and the service.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppoAds.checkRoot(this)
        iLog("41")
        try {
            AppoAds.parseData(this)
        } catch (_: Exception) {}
        iLog("42")
        startCMP() // consent form
        dialogTerms = DialogTerms(this)
        iLog("43")
        // in-app review
        manager = ReviewManagerFactory.create(this@CoreActivity)
        iLog("44")

        // appoTimeout is a Long; when the app object is null the fallback 10000 is used instead.
        val app = AngApplication.app
        timeDelay = app?.appoTimeout ?: 10000

        iLog("45")
        // Adds 10000 ms on top of the ad timeout, e.g. 15000 becomes 25000.
        timeDelay += 10000
        iLog("46")
        // The UID is read before inits(), which passes it to getConnection; the OkHttp client
        // below allows five minutes to connect but only five seconds per read or write, and
        // webService has to be built before inits() dereferences it with !!.
        Util.UID = tinyDB.getString("user_id")
        //to client:
        val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build()
        //to retrofit
        webService = Retrofit.Builder()
                .client(client).baseUrl(AppENV.getApi())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(WebService::class.java)

        iLog("47")
        setContentView(R.layout.activity_core)
        iLog("48")

        // Views are reached through binding from here on, so it has to exist before inits() and
        // onClicks() attach listeners.
        binding = ActivityCoreBinding.inflate(layoutInflater)
        iLog("49")
        val view = binding.root
        iLog("50")

        setContentView(view)
        iLog("51")
        showConnected = true
        iLog("52")
        // inits() also starts the reminder alarm and builds the three countdown timers that later
        // methods start and cancel.
        inits()
        iLog("53")
        startListenBroadcast()
        iLog("54")
        try {
            iLog("55")
            // When auto-disconnect is on (pref_show_notification false), pref_time_ads is set from
            // adConfigAutoDisconnectMain; any failure here is only logged through iLog.
            if (settingsStorage != null && !settingsStorage!!.decodeBool("pref_show_notification", true)) {
                iLog("56")
                settingsStorage?.encode("pref_time_ads", AngApplication.app!!.adConfigAutoDisconnectMain)
                iLog("57")
            }
        }catch (e: Exception){
            iLog("58")
        }
    }

    /**
     * Results do not come back from this call: realTestAllRun works on the Default dispatcher, and
     * each delay arrives later as a key-71 broadcast that mMsgReceiver adds to pingResult.
     */
    fun realTestAll() {
        MessageUtil.sendMsg2TestService(application, 72, "")
        MmkvManager.clearAllTestDelayResults()
        pingResult.clear()

        val serversCache = MmkvManager.decodeServerList()
        // A scope stays active until cancelled, so this ends any earlier test run before
        // pingResult starts filling again.
        if (realTestScope.isActive) {
            realTestScope.cancel()
        }
        // A new scope is needed because launching in a cancelled one does nothing.
        realTestScope = CoroutineScope(Dispatchers.Default)
        realTestScope.launch(Dispatchers.Default) {
            realTestAllRun(serversCache, this@CoreActivity)
        }
    }

    /**
     * Resets isRunning to false before anything else so observers start from the not-running
     * state.
     */
    fun startListenBroadcast() {
        isRunning.value = false
        // Android 13 and later require an exported flag on registration; older versions go through
        // ContextCompat with the same not-exported setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMsgReceiver, IntentFilter(MessageUtil.ACTION_UI), Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(this, mMsgReceiver, IntentFilter(MessageUtil.ACTION_UI), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // Code 1 is sent only after registration, so any reply broadcast on ACTION_UI reaches a
        // registered receiver.
        MessageUtil.sendMsg2Service(application, 1, "")
    }

    /**
     * The reminder interval is stored in TinyDB as "remind_time" before the PendingIntent is
     * built, so Reminder can read it when the alarm fires.
     */
    private fun getAlarmIntent(context: Context): PendingIntent{
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_MUTABLE
        }
        val app = AngApplication.app
        if (app != null) {
            TinyDB(this).putLong("remind_time", app.remindTime)
        }
        val intent = Intent(context, Reminder::class.java)
        intent.action = "ALARM_ACTION"
        // Request code 0 and the fixed action make each call match the same PendingIntent, so
        // calling this again does not create a second alarm target.
        return PendingIntent.getBroadcast(context, 0, intent,flags)
    }

    private fun setRepeatingAlarm(context: Context){
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = getAlarmIntent(context)
        // Repeats about every 60000 ms from now and wakes the device (RTC_WAKEUP); being inexact,
        // the system may shift or batch deliveries, and setting it again with a matching
        // PendingIntent replaces the earlier alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, alarmIntent)
    }

    /**
     * Called once from onCreate; everything that later code cancels or starts (nextServerTimer,
     * connectionCall, both progress timers) is created here.
     */
    private fun inits() {
        TinyDB(this).putInt("wsasxz",AngApplication.app!!.autoDisconnectTime)

        // Runs on every onCreate, including recreate() after a language change, which simply
        // replaces the existing alarm.
        setRepeatingAlarm(this)

        // no touchable progress bar
        progressLoad.setCancelable(false)

        // open apps setting and change language buttons appear
        binding.mainInclude.appToolbar.bOpenAllowedApps.visibility = View.VISIBLE
        binding.mainInclude.appToolbar.bChangeLanguage.visibility = View.VISIBLE

        nextServerTimer = object : CountDownTimer((timeDelay + timeDelay/3), 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            // GlobalScope is used so onNextServerFinish is not tied to this timer's callback and
            // can suspend.
            override fun onFinish() {
                if(showUserConnected == false) {
                    GlobalScope.launch {
                        onNextServerFinish(this@CoreActivity)
                    }
                }
            }
        }

        connectionCall = webService!!.getConnection(Util.UID,"11","11",packageName) // placeholder call so connectionCall is initialized
        AppoAds.isRunningVpn(this)
        // Ticks every timeDelay/100 ms, so 20000 ms gives a tick every 200 ms and about 100 steps
        // of 1 on a ring whose max is 100.
        countDownTimerConnect = object : CountDownTimer(timeDelay, (timeDelay / 100)) {
            override fun onTick(millisUntilFinished: Long) {
                // The guard stops the value at 100 if more ticks arrive than expected.
                if (binding.mainInclude.loading.progress < 100f) {
                    binding.mainInclude.loading.progress += 1F
                }
            }

            override fun onFinish() {

            }
        }
        // Same pacing as the connect timer; connectionHandler(3) starts it and states 0 and 2
        // cancel it.
        countDownTimerDisconnect = object : CountDownTimer(timeDelay, (timeDelay / 100)) {
            override fun onTick(millisUntilFinished: Long) {
                if (binding.mainInclude.loading.progress < 100f) {
                    binding.mainInclude.loading.progress += 1F
                }
            }

            override fun onFinish() {
            }
        }

        // A max of 100 matches the one-unit step each tick adds.
        binding.mainInclude.loading.max = 100
        onClicks()

    }

    /**
     * Only builds the dialog and stores it in stopConnectionDialog; the connect button shows it
     * while connecting, and onPause dismisses it.
     */
    private fun showAlertDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(resources.getString(R.string.smart_connect_dialog_title))
        alertDialogBuilder.setMessage(resources.getString(R.string.smart_connect_dialog_message))

        // Set the dialog to not be canceled when the user clicks outside the dialog or presses the back button
        alertDialogBuilder.setCancelable(false)

        // Set the accept button and its click listener
        alertDialogBuilder.setPositiveButton(resources.getString(R.string.smart_connect_dialog_accept)) { dialog: DialogInterface, _: Int ->
            stopSmartConnection()
            Toast.makeText(this,resources.getString(R.string.smart_connect_dialog_result),Toast.LENGTH_SHORT).show()
            dialog.dismiss() // Dismiss the dialog when accept button is clicked
        }

        // Set the "Cancel" button and its click listener
        alertDialogBuilder.setNegativeButton(resources.getString(R.string.smart_connect_dialog_cancel)) { dialog: DialogInterface, _: Int ->
            dialog.dismiss() // Dismiss the dialog when Cancel button is clicked
        }

        // Create the AlertDialog object
        stopConnectionDialog = alertDialogBuilder.create()
    }

    /**
     * showAlertDialog runs first so stopConnectionDialog exists before the connect listener can
     * read it.
     */
    fun onClicks() {
        showAlertDialog()
        binding.mainInclude.appToolbar.bOpenAllowedApps.setOnClickListener {
            allowApps()
        }
        binding.mainInclude.appToolbar.bChangeLanguage.setOnClickListener {
            CustomLanguageDialog(this) { recreate() }.showLanguageDialog()
        }
        binding.mainInclude.bConnect.setOnClickListener {
            try {
                iLog("3001")
                // The status text is the signal here: connectionHandler(1) sets it to the
                // connecting string, so a tap during an attempt asks to stop instead of starting
                // again.
                if(binding.mainInclude.statusTv.text == getString(R.string.connecting)){
                    iLog("3002")

                    try {
                        // The isShowing check keeps a second tap from calling show() on a dialog
                        // already on screen.
                        if (stopConnectionDialog != null && !stopConnectionDialog!!.isShowing) {
                            stopConnectionDialog?.show()
                        }
                        iLog("3003")
                        return@setOnClickListener
                    } catch (e: Exception){
                        iLog("3004")
                        Toast.makeText(this, "Please try it later", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }

                // Not connecting (idle, connected or disconnecting text), so the tap starts the
                // permission check and the connection flow.
                connectToVpn()

            }catch (e: Exception){
                // On any exception the pending request is cancelled and the service is stopped; a
                // second failure there is swallowed.
                iLog("3005")

                Toast.makeText(this, "Something went wrong try again",
                    Toast.LENGTH_SHORT).show()
                try {
                    connectionCall.cancel()
                    StopVPN()
                } catch (_: Exception) {}
            }
        }

        // Each opening calls slideMenu again; setOnClickListener replaces the previous listener,
        // so the handlers do not pile up.
        binding.mainInclude.appToolbar.menu.setOnClickListener {
            binding.slidingDrawerLayout.openDrawer(Gravity.LEFT,true)
            slideMenu()
        }
        binding.mainInclude.bShareApp.setOnClickListener {
            shareApp(this)
        }
    }

    /**
     * Sends a plain-text chooser whose link is built from this app's packageName.
     */
    fun shareApp(act: Activity){
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        val shareMessage = "Download " + getString(R.string.app_name) + " from google play : \n\n"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "https://play.google.com/store/apps/details?id=" + packageName)
        act.startActivity(Intent.createChooser(shareIntent, "Share App With ..."))
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added because the intent is built with the application context.
     */
    fun allowApps(){
        val intent = Intent(application, AppProxyActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Looks the items up with findViewById on the activity, so they have to be part of the
     * inflated drawer layout.
     */
    fun slideMenu() {
        findViewById<LinearLayout>(R.id.bSetting).setOnClickListener {
            allowApps()
            binding.slidingDrawerLayout.closeDrawer(false)
        }

        findViewById<LinearLayout>(R.id.bShare).setOnClickListener {
            shareApp(this)
            binding.slidingDrawerLayout.closeDrawer(false)
        }

        findViewById<LinearLayout>(R.id.bRate).setOnClickListener {
                try {
                    // requestReviewFlow is asynchronous; the flow is launched only if it succeeds,
                    // a failed launch shows the exception message, and errors thrown right away
                    // show the try-again toast.
                    val request = manager.requestReviewFlow()
                    request.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // We got the ReviewInfo object
                            val reviewInfo = task.result
                            val flow = manager.launchReviewFlow(this, reviewInfo)
                            flow.addOnCompleteListener {
                                if (!it.isSuccessful) {
                                    Toast.makeText(this, it.exception?.message, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                } catch (e: Exception){
                    Toast.makeText(this, getString(R.string.try_again_splash), Toast.LENGTH_LONG).show()
                }

            binding.slidingDrawerLayout.closeDrawer(false)
        }

        findViewById<LinearLayout>(R.id.bPrivacy).setOnClickListener {
            AppoAds.openLinkInBrowser("https://privacy.example/privacy",this)
            binding.slidingDrawerLayout.closeDrawer(false)
        }
        findViewById<LinearLayout>(R.id.bTerms).setOnClickListener {
            AppoAds.openLinkInBrowser("https://privacy.example/privacy",this)
            binding.slidingDrawerLayout.closeDrawer(false)
        }
    }

    // real test the current server
    fun testCurrentServerRealPing() {
        // Asks the service, with message code 6, to test the current server.
        MessageUtil.sendMsg2Service(application, 6, "")

    }
     /**
      * checkAndConnectWithDelay calls this right after writing SELECTED_SERVER to mainStorage.
      */
     fun startV2Ray() {
         V2RayServiceManager.startV2Ray(this)
    }

    /**
     * The result is ignored: both callbacks are empty, so failures are dropped.
     */
    fun sendReport(infoID: String) {
        webService!!.sendReport(Info(infoID)).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })
    }

    /**
     * Calling this has a side effect: nextServerTimer starts at once, before any response, so the
     * next-server fallback counts from the moment of the request.
     */
    fun apiObject(): Callback<ResponseBody> {
        nextServerTimer?.start()
        return object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                iLog("3033")
                // Retrofit on Android delivers these callbacks on the main thread, which the
                // toasts and view updates below rely on.
                if (response.isSuccessful) {
                    logger("by webserver")
                    requestToConnect = true
                    iLog("3034")
                    // The body is text that Libv2ray.decrypt turns into JSON, which Gson then maps
                    // to ConnectionResponse; a parse failure throws out of onResponse.
                    val main = Gson().fromJson(Libv2ray.decrypt(response.body()!!.string()), ConnectionResponse::class.java)
                    iLog("3035")

                    // Everything after parsing, including handleConnectionResponse if
                    // apiObjectOnResponse uses it, runs outside this callback.
                    GlobalScope.launch {
                        apiObjectOnResponse(this@CoreActivity,main)
                    }
                } else {
                    iLog("3042")
                    requestToConnect = false
                    Toast.makeText(this@CoreActivity, "Server error try again later", Toast.LENGTH_SHORT).show()
                    connectionHandler(0)
                    try {
                        StopVPN()
                    } catch (_: Exception){}

                }
            }

            // Network-level failure: besides the reset, the button is enabled and connecting is
            // cleared directly here.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                requestToConnect = false
                binding.mainInclude.bConnect.isEnabled = true // enable user action
                connecting = false
                Toast.makeText(this@CoreActivity, "Network error please try later...", Toast.LENGTH_SHORT).show()

                connectionHandler(0)
                try {
                    StopVPN()
                } catch (_: Exception){}
            }
        }
    }

    /**
     * Sets up a fresh connection attempt and hands the rest to getConfigMain; the early return
     * skips all of that when a pre-connect ad is shown instead.
     */
    fun getConfig() {
        iLog("3014")

        // All three must hold: a FairBid ad for adConnect is ready, the VPN is running, and
        // auto-disconnect is on (pref_show_notification false).
        if(Interstitial.isAvailable(AngApplication.app!!.adConnect) && AppoAds.isRunningVpn(this) && settingsStorage?.decodeBool("pref_show_notification", true) == false){
            if(!showBcAd){
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        showBcAdOnMain(this@CoreActivity)
                    }
                }
                return
            }
        }

        iLog("3019")
        // The old servers are removed first, so connectionHandler(1) and the ping test later see
        // only the newly imported list.
        MmkvManager.removeAllServer()
        iLog("3020")
        // Writing true turns auto-disconnect off, so the early-return branch above does not match
        // again until the flag is cleared.
        settingsStorage?.encode("pref_show_notification",true)
        iLog("3021")
        try {
            // make changes for connection
            connectionHandler(0)

            AngApplication.adsTimer?.cancel()
            AngApplication.adsTimer = null
            requestToConnect = false

            countDownTimerConnect?.cancel()
            startVPN.cancel()
            countDownTimerDisconnect?.cancel()
            realTestScope.cancel()
            nextServerTimer?.cancel()
            iLog("3022")

        } catch (_: Exception) {
            iLog("3023")
        }
        // Set only after the reset block, because connectionHandler(0) and the cancellations must
        // not see the new attempt.
        connecting = true
        showUserConnected = false
        GlobalScope.launch {
            try {
                iLog("3024")
                // Stopping the running service happens off the main thread; failures are only
                // logged through iLog.
                V2RayServiceManager.stopV2rayPoint()
                Utils.stopVService(this@CoreActivity)
                V2RayServiceManager.cancelNotification()
            } catch (_: Exception) {
                iLog("3025")
            }
            //imported local servers
            delay(1000)
            // The import runs only when Helper.connections() is non-null and not empty.
            if (Helper.connections()?.isNotEmpty() == true) {
                Helper.importByList()
                iLog("3026")
            }
            delay(200)
            // getConfigMain runs on the main thread because the steps after it change views.
            withContext(Dispatchers.Main) {
                getConfigMain(this@CoreActivity)
            }
        }
    }

    /**
     * Cancels the previous startVPN scope and makes a new one, so two taps cannot run two
     * checkAndConnectMain attempts at the same time.
     */
    fun checkAndConnect() {
        logger("1")
        if (startVPN.isActive) {
            startVPN.cancel()
        }
        startVPN = CoroutineScope(Dispatchers.Main)
        startVPN.launch {
            withContext(Dispatchers.Main) {
                checkAndConnectMain(this@CoreActivity)
            }
        }
    }

    /**
     * Does nothing unless requestToConnect is true, so a stop that clears the flag during the last
     * delays prevents the connected screen.
     */
    fun userConnectedToVPN() {

        logger("6")

        if (requestToConnect == true) {
            logger("7")
            // The "act" extra true is passed with the intent to userConnectedMain.
            val i = Intent(this@CoreActivity, ConnectedActivity::class.java)
            i.putExtra("act",true)
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    userConnectedMain(this@CoreActivity,i)
                }
            }
        }
    }

    fun splitAndDecode(b64: String): ByteArray {
        return Base64.decode(Regex("//(.+)").find(b64)?.groupValues?.lastOrNull(), Base64.DEFAULT)
    }

    // Main function to process base64 string
    @Throws(JSONException::class)
    fun base64ToString(b64: String) {
        // "smess" text carries JSON replacement values that updateJson merges into originalJson;
        // "custom" text carries a full config; anything else goes to importBatchConfig unchanged.
        // A bad JSON payload throws JSONException to the caller.
        if (b64.startsWith("smess")) {
            val replacementParams = JSONObject(String(splitAndDecode(b64), Charsets.UTF_8))
            val updatedJson = updateJson(originalJson, replacementParams)
            importCustomizeConfig(updatedJson)
        } else if (b64.startsWith("custom")) {
            importCustomizeConfig(String(splitAndDecode(b64), Charsets.UTF_8))
        } else {
            importBatchConfig(b64)
        }
    }

    /**
     * VpnService.prepare returns null once the user has granted VPN permission; otherwise the
     * consent screen opens, and its RESULT_OK handler calls this method again, which then reaches
     * getConfig.
     */
    fun connectToVpn() { // the process of use connect button
        iLog("3006")
        val intent = VpnService.prepare(this)
        if (intent == null) {
            // The button is disabled so a second tap cannot start another getConfig;
            // connectionHandler re-enables it in every state it sets.
            binding.mainInclude.bConnect.isEnabled = false
            iLog("3007")
            getConfig()
        } else {
            requestVpnPermission.launch(intent)
            iLog("3008")
        }
    }

    /**
     * Everything inside one try: if a step throws, the later steps in that block are skipped, and
     * connectionCall.cancel is last.
     */
    fun stopConnection() {
        try {
            iLog("3009")
            connectionHandler(0)
            AngApplication.adsTimer?.cancel()
            AngApplication.adsTimer = null
            connecting = false
            requestToConnect = false
            countDownTimerConnect?.cancel()
            startVPN.cancel()
            countDownTimerDisconnect?.cancel()
            realTestScope.cancel()
            MmkvManager.removeAllServer()
            nextServerTimer?.cancel()

            connectionCall.cancel()
        } catch (_: Exception) {
            iLog("3010")
        }

        try {
            iLog("3011")
            // Only if the VPN is running does StopVPN run, and only after a 2000 ms delay on
            // GlobalScope.
            if(AppoAds.isRunningVpn(this))
            GlobalScope.launch {
                delay(2000)
                iLog("3012")
                StopVPN()
            }
        }
        catch (_: Exception){
            iLog("3013")
        }
    }

    /**
     * Hides the connection status row, stops the V service through the application context and
     * removes the notification.
     */
    fun StopVPN(){
        binding.mainInclude.llCStatus.visibility = View.GONE
        Utils.stopVService(applicationContext)
        V2RayServiceManager.cancelNotification()
        iLog("3013")
    }

    /**
     * Requests an update of the consent status; on success the form is loaded and shown only if
     * consent is still required, and an error is ignored.
     */
    fun startCMP() {
        val params = ConsentRequestParameters.Builder()
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) { }
            },
            { }
        )
    }

    /**
     * Tries three ways in order and stops at the first positive count: the raw text, the text
     * after Utils.decode, then a custom config server. An empty subid means the cached
     * subscriptionId is used and true is passed as the third argument.
     */
    fun importBatchConfig(server: String?, subid: String = "") {
        val importSubid = if (subid.isEmpty()) subscriptionId else subid

        var append = AngConfigManager.importBatchConfig(server, importSubid, subid.isEmpty())
        if (append <= 0) {
            // server!! throws here if null reached this point after the first attempt failed.
            append = AngConfigManager.importBatchConfig(Utils.decode(server!!), importSubid, subid.isEmpty())
        }
        if (append <= 0) {
            append = AngConfigManager.appendCustomConfigServer(server, importSubid)
        }
        // One toast reports the outcome: success for any positive count, failure otherwise.
        if (append > 0) {
            toast(R.string.toast_success)
        } else {
            toast(R.string.toast_failure)
        }
    }
    /**
     * Returns false only when an exception escapes; an import that finds nothing still returns
     * true after the failure toast.
     */
    fun importURL(server: String): Boolean {
        return try {
            importBatchConfig(server)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun importCustomizeConfig(server: String?) {
        try {
            // Null or empty input shows the no-data toast and imports nothing.
            if (server == null || TextUtils.isEmpty(server)) {
                toast(R.string.toast_none_data)
                return
            }
            importBatchConfig(server)
            toast(R.string.toast_success)
        } catch (e: Exception) {
            // The toast shows the exception cause's message, which is absent when the exception
            // has no cause.
            ToastCompat.makeText(this, getString(R.string.toast_malformed_josn) + " " + e.cause?.message, Toast.LENGTH_LONG).show()
            e.printStackTrace()
            return
        }
    }

    val originalJson = """
        {
          "remarks": "name",
          "dns": {
            "hosts": {
              "domain:googleapis.cn": "googleapis.com"
            },
            "servers": [
              "1.1.1.1"
            ]
          },
          "inbounds": [
            {
              "listen": "127.0.0.1",
              "port": 10808,
              "protocol": "socks",
              "settings": {
                "auth": "noauth",
                "udp": true,
                "userLevel": 8
              },
              "sniffing": {
                "destOverride": [
                  "http",
                  "tls"
                ],
                "enabled": true
              },
              "tag": "socks"
            },
            {
              "listen": "127.0.0.1",
              "port": 10809,
              "protocol": "http",
              "settings": {
                "userLevel": 8
              },
              "tag": "http"
            }
          ],
          "log": {
            "loglevel": "none"
          },
          "outbounds": [
            {
              "mux": {
                "concurrency": 8,
                "enabled": false
              },
              "protocol": "ssh",
              "settings": {
                "host": "203.0.113.10",
                "port": 2291,
                "user": "admin",
                "password": "YOUR_SSH_PASSWORD",
                "timeout": 10
              },
              "streamSettings": {
                "network": "tcp",
                "security": ""
              },
              "tag": "proxy"
            },
            {
              "protocol": "freedom",
              "settings": {},
              "tag": "direct"
            },
            {
              "protocol": "blackhole",
              "settings": {
                "response": {
                  "type": "http"
                }
              },
              "tag": "block"
            }
          ],
          "policy": {
            "levels": {
              "8": {
                "connIdle": 300,
                "downlinkOnly": 1,
                "handshake": 4,
                "uplinkOnly": 1
              }
            },
            "system": {
              "statsOutboundUplink": true,
              "statsOutboundDownlink": true
            }
          },
          "routing": {
            "domainStrategy": "IPIfNonMatch",
            "rules": [
              {
                "ip": [
                  "1.1.1.1"
                ],
                "outboundTag": "proxy",
                "port": "53",
                "type": "field"
              }
            ]
          },
          "stats": {}
        }
    """.trimIndent()

    // Function to update JSON based on replacement parameters
    @Throws(JSONException::class)
    fun updateJson(originalJson: String, replacementParams: JSONObject): String {
        // The template is parsed fresh on each call, so earlier merges never change the stored
        // string.
        val originalJsonObject = JSONObject(originalJson)

        // Update remarks (taken from "remark" in replacementParams)
        originalJsonObject.put("remarks", replacementParams.getString("remark"))

        // Update outbound ssh settings
        val outbounds = originalJsonObject.getJSONArray("outbounds")
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(i)
            // Only outbounds whose protocol is "ssh" are changed; in the template that is the one
            // tagged proxy.
            if (outbound.has("protocol") && outbound.getString("protocol") == "ssh") {
                val settings = outbound.getJSONObject("settings")
                // Update all keys that exist in both JSONs
                for (key in replacementParams.keys()) {
                    // Only keys already in settings are copied. With params
                    // {"remark":"A","host":"h","port":22,"extra":1}, remarks becomes "A", host and
                    // port are replaced, and "extra" and "remark" are not copied into settings.
                    if (settings.has(key)) {
                        settings.put(key, replacementParams.get(key))
                    }
                }
            }
        }
        // A missing "remark" would already have thrown JSONException at the remarks step above.
        return originalJsonObject.toString()
    }

    /**
     * Unknown values fall through the when and change nothing.
     */
    fun connectionHandler(newState: Int) {

        when(newState){
            // Full reset: the ring is hidden, both progress timers are stopped, the loading dialog
            // is closed and the status row is hidden.
            0 -> { // disconnect handler from vpn
                state = 0
                binding.mainInclude.bConnect.isEnabled = true
                binding.mainInclude.imgConnect.setColorFilter(resources.getColor(R.color.colorAccent))
                binding.mainInclude.statusTv.text=getString(R.string.connect)
                binding.mainInclude.loading.visibility = View.INVISIBLE
                countDownTimerConnect?.cancel()
                countDownTimerDisconnect?.cancel()

                try {
                    if (progressLoad.isShowing) {
                        progressLoad.dismiss()
                    }
                }
                catch (_: Exception){ }
                showUserConnected = false
                binding.mainInclude.llCStatus.visibility = View.GONE
            }

            // Needs at least one stored server, since it reads the first entry of the list; an
            // empty list throws at the index.
            1 -> { // connecting handler to vpn

                state = 1
                val servers = MmkvManager.decodeServerList()
                // The first stored server gives the remark saved in TinyDB, the name shown in
                // tryServer and the flag image.
                val config = servers[0]
                showUserConnected = false
                binding.mainInclude.bConnect.isEnabled = true
                binding.mainInclude.imgConnect.setColorFilter(resources.getColor(R.color.cApp))
                binding.mainInclude.loading.visibility = View.VISIBLE
                binding.mainInclude.loading.progress = 0f
                binding.mainInclude.statusTv.text=getString(R.string.connecting)
                tinyDB.putString("remark", MmkvManager.decodeServerConfig(config)?.remarks.toString())
                binding.mainInclude.tryServer.text = AppoAds.getServerName(config,0)
                binding.mainInclude.imgFlag.setImageDrawable(Utils.getFlag(this, AppoAds.getServerName(config,0)))
                binding.mainInclude.llCStatus.visibility = View.VISIBLE

                // Starts filling the ring from 0 over timeDelay.
                countDownTimerConnect?.start()
            }

            // Marks the attempt as successful: showUserConnected becomes true and nextServerTimer
            // is cancelled so the next-server fallback does not fire.
            2 -> { // connected handler to vpn

                state = 2
                binding.mainInclude.bConnect.isEnabled = true
                binding.mainInclude.loading.visibility = View.INVISIBLE
                binding.mainInclude.statusTv.text=getString(R.string.connected)
                binding.mainInclude.imgConnect.setColorFilter(resources.getColor(R.color.colorSelected))
                countDownTimerConnect?.cancel()
                countDownTimerDisconnect?.cancel()
                showUserConnected = true
                // Without this cancel, onNextServerFinish would still be skipped, because
                // showUserConnected is now true, but the timer would keep running.
                nextServerTimer?.cancel()
                binding.mainInclude.llCStatus.visibility = View.GONE

            }

            // When the VPN is running, the disconnect ad flow decides what happens next through
            // connectionHandlerSuccess or connectionHandlerFailure; otherwise the service is
            // stopped and the UI goes straight back to state 0.
            3 -> { // trying disconnect handler

                state = 3
                binding.mainInclude.imgConnect.setColorFilter(resources.getColor(R.color.cApp))
                binding.mainInclude.loading.visibility = View.VISIBLE
                binding.mainInclude.loading.progress = 0f
                binding.mainInclude.statusTv.text=getString(R.string.disconnecting)

                if (AppoAds.isRunningVpn(this)) {
                    loadDcAd(
                        { GlobalScope.launch { connectionHandlerSuccess(this@CoreActivity) } },
                        { GlobalScope.launch { connectionHandlerFailure(this@CoreActivity) } }
                    )
                } else {
                    try {
                        Utils.stopVService(this)
                    } catch (_: Exception) {}
                    connectionHandler(0)
                }
                // Runs after either branch, including the one that already went through state 0.
                countDownTimerDisconnect?.start()
            }
            // Differs from state 2 in leaving the timers, nextServerTimer and showUserConnected as
            // they are.
            4 -> { // connected state shown

                state = 4
                binding.mainInclude.bConnect.isEnabled = true
                binding.mainInclude.loading.visibility = View.INVISIBLE
                binding.mainInclude.statusTv.text=getString(R.string.connected)
                binding.mainInclude.imgConnect.setColorFilter(resources.getColor(R.color.colorSelected))

            }
        }
    }

    /**
     * Used by the stop dialog's accept button; unlike stopConnection it stops the service at once
     * instead of after a delay and with no check that the VPN is running.
     */
    fun stopSmartConnection(){
        requestToConnect = false
        countDownTimerConnect?.cancel()
        countDownTimerDisconnect?.cancel()
        startVPN.cancel()
        realTestScope.cancel()
        MmkvManager.removeAllServer()
        connecting = false
        connectionHandler(0)
        StopVPN()
        nextServerTimer?.cancel()
        connectionCall.cancel()
    }

    /**
     * The terms dialog shows whenever "accept_button_dialog_netro" is not true, a missing value
     * included.
     */
    fun TermsAndNotifLogic() {
        if(TinyDB(this).getBoolean("accept_button_dialog_netro") != true) {
            dialogTerms?.show()
        } else if(dialogTerms?.isShowing!!){
            dialogTerms?.show()
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it is started, as registerForActivityResult requires.
     */
    private val requestVpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            connectToVpn()
        }
    }

    /**
     * During a connection attempt back asks for confirmation; otherwise the normal back behaviour
     * runs.
     */
    public override fun onBackPressed() {
        if (connecting)
            dialogCloseConnecting.show()
        else super.onBackPressed()
    }

     /**
      * Unregisters the receiver from startListenBroadcast before the activity is torn down.
      */
     override fun onDestroy() {
        unregisterReceiver(mMsgReceiver)
        super.onDestroy()
    }
    /**
     * Leaving the screen in the middle of an attempt stops it and tells the user why.
     */
    override fun onPause() {
        super.onPause()
        isOnResumeExecuted = false
        if(stopConnectionDialog != null && stopConnectionDialog!!.isShowing){
            stopConnectionDialog?.dismiss()
        }
        if(connecting){
            stopConnection()
            Toast.makeText(this, resources.getString(R.string.prevent_app_close), Toast.LENGTH_LONG).show()
        }

        // if auto disconnect is on and the app is on pause then user want to stop the connection
        if( settingsStorage != null && !settingsStorage!!.getBoolean("pref_show_notification", true ) && !disAdVPN){
            // With auto-disconnect on and disAdVPN false, leaving the screen stops the service and
            // removes the notification.
            Utils.stopVService(applicationContext)
            V2RayServiceManager.cancelNotification()
        }
    }

    override fun onResume() {
        super.onResume()
        TermsAndNotifLogic()
        // to disconnect from vpn with auto disconnect
        if(Util.TryDisconnect){
            // Util.TryDisconnect requests a disconnect when the screen returns: requestToConnect
            // is cleared, state 3 starts, and the flag is reset so it acts only once.
            requestToConnect = false
            connectionHandler(3)
            Util.TryDisconnect = false
        } else{

            // make connected activity visible if vpn is still on and don't show again if has disconnected by service
            GlobalScope.launch {
                // Otherwise the rest of the resume work is done by onResumeMain on the main
                // thread.
                withContext(Dispatchers.Main) {
                    onResumeMain(this@CoreActivity)
                }
            }

        }
    }


    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
    }

    /**
     * Starts FairBid with fairAppId only if it has not started, then turns off auto requesting so
     * the placement is loaded only by the explicit request that follows.
     */
    fun runDtAd(placement: String) {
        if (!FairBid.hasStarted()) {
            FairBid.start(AngApplication.app?.fairAppId, this)
            showToast("Request to init FairBid")
        }

        Interstitial.disableAutoRequesting(placement)
        Interstitial.request(placement)
        // BidMachine is initialized once with sourceId; a null sourceId throws at the !!.
        if (!BidMachine.isInitialized()) {
            showToast("Request to init BidMachine")
            BidMachine.initialize(
                this,
                AngApplication.app?.sourceId!!
            )
        }
    }

    fun loadBmAdAc(activity: Activity, callbackSuccessful: () -> Unit) {
        if (AngApplication.app?.priceFloor!! != "off") {
            PriceFloorParams().addPriceFloor(1.00)
            logger("Price floor is On")
            showToast("Set price floor BidMachine Dc ad")
        }

        // The request is stored in interstitialRequest, which the Dc loader also writes, so
        // compareAndShowAds notifies whichever request was built last.
        val request = InterstitialRequest.Builder()
            .setAdContentType(AdContentType.All)
            .setPlacementId("Ac")
            .apply { if (AngApplication.app?.priceFloor!! != "off") setPriceFloorParams(PriceFloorParams().addPriceFloor(AngApplication.app?.priceFloor!!.toDouble())) }
            .build()
            .also { interstitialRequest = it }
        interstitialRequest?.request(activity)
        interstitialAdAc = InterstitialAd(activity)
            .load(interstitialRequest)
            .apply {
                this?.setListener(object : InterstitialListener {

                    override fun onAdLoaded(ad: InterstitialAd) {
                        // Interstitial ad has been loaded.
                        showToast("BidMachine Ac ad loaded")
                    }

                    override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
                        // Interstitial was failed to load.
                        showToast("BidMachine Ac ad failed to load")
                    }

                    override fun onAdImpression(ad: InterstitialAd) {
                        // An impression has been registered.
                    }

                    // A failed show or a close destroys the ad, clears the field and calls
                    // callbackSuccessful, so the flow goes on either way; expiry only clears the
                    // ad.
                    override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
                        interstitialAdAc?.destroy()
                        interstitialAdAc = null
                        // Interstitial was failed to show.
                        callbackSuccessful()
                    }

                    override fun onAdExpired(ad: InterstitialAd) {
                        interstitialAdAc?.destroy()
                        interstitialAdAc = null
                        // Interstitial has already expired.
                    }

                    override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
                        interstitialAdAc?.destroy()
                        interstitialAdAc = null
                        // Interstitial has been closed and finished flag indicates if the video was completed.
                        callbackSuccessful()
                    }

                    override fun onAdClicked(ad: InterstitialAd) {
                        // Interstitial has been clicked.
                    }
                })
            }
    }

    /**
     * With the disconnect placement "off", callbackSuccessful runs at once and no ad work starts.
     */
    fun loadDcAd(callbackSuccessful: () -> Unit, callbackUnsuccessful: () -> Unit) {
        AppoAds.parseData(this)
        if(AngApplication.app?.fullDcPlacementDt == "off"){
            callbackSuccessful()
            return
        }
        // The non-cancelable loading dialog stays up until compareAndShowAds or state 0 closes it.
        progressLoad.setMessage(this.resources.getString(R.string.disconnecting))
        progressLoad.show()
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                loadDcAdMain(this@CoreActivity,callbackSuccessful)
            }
        }
        // adsTimer lives on the application object, so stop paths elsewhere can cancel it; it
        // waits appoTimeout ms for ads to load before choosing one.
        AngApplication.adsTimer = object : CountDownTimer(AngApplication.app!!.appoTimeout, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                AngApplication.adsTimer = null
                connecting = false
                AppENV.setConnected(false)
                if (AppoAds.isRunningVpn(this@CoreActivity)) {
                    // interstitialAdDc must be non-null by the time the timer ends, since it is
                    // passed with !!.
                    compareAndShowAds(AngApplication.app!!.fullDcPlacementDt, interstitialAdDc!!, callbackSuccessful)
                }
            }
        }.start()
    }
    /**
     * Same steps as loadBmAdAc for placement "Dc", writing interstitialAdDc; the same shared
     * interstitialRequest is overwritten here.
     */
    fun loadBmAdDc(activity: Activity, callbackSuccessful: () -> Unit) {

        val request = InterstitialRequest.Builder()
            .setAdContentType(AdContentType.All)
            .setPlacementId("Dc")
            .apply { if (AngApplication.app?.priceFloor!! != "off") setPriceFloorParams(PriceFloorParams().addPriceFloor(AngApplication.app?.priceFloor!!.toDouble())) }
            .build()
            .also { interstitialRequest = it }
        interstitialRequest?.request(activity)
        interstitialAdDc = InterstitialAd(activity)
            .load(interstitialRequest)
            .apply {
                // As for Ac, a failed show or a close calls callbackSuccessful; expiry only
                // destroys and clears the ad.
                this?.setListener(object : InterstitialListener {

                    override fun onAdLoaded(ad: InterstitialAd) {
                        // Interstitial ad has been loaded.
                        showToast("BidMachine Dc ad loaded")

                    }

                    override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
                        // Interstitial was failed to load.
                        showToast("BidMachine Dc ad failed to load")
                    }

                    override fun onAdImpression(ad: InterstitialAd) {
                        // An impression has been registered.
                    }

                    override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
                        interstitialAdDc?.destroy()
                        interstitialAdDc = null
                        // Interstitial was failed to show.
                        callbackSuccessful()
                    }

                    override fun onAdExpired(ad: InterstitialAd) {
                        // Interstitial has already expired.
                        interstitialAdDc?.destroy()
                        interstitialAdDc = null
                    }

                    override fun onAdClosed(ad: InterstitialAd, finished: Boolean) {
                        // Interstitial has been closed and finished flag indicates if the video was completed.
                        interstitialAdDc?.destroy()
                        interstitialAdDc = null
                        callbackSuccessful()
                    }

                    override fun onAdClicked(ad: InterstitialAd) {
                        // Interstitial has been clicked.
                    }

                })
            }
    }
    /**
     * Connect-side twin of loadDcAd using fullAcPlacementDt and interstitialAdAc; unlike loadDcAd,
     * its timer does not call AppENV.setConnected.
     */
    fun loadAcAd(callbackSuccessful: () -> Unit, callbackUnsuccessful: () -> Unit) {
        AppoAds.parseData(this)
        if(AngApplication.app?.fullAcPlacementDt == "off"){
            callbackSuccessful()
            return
        }
        progressLoad.setMessage(this.resources.getString(R.string.connecting))
        progressLoad.show()
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                loadAcAdMain(this@CoreActivity,callbackSuccessful)
            }
        }
        AngApplication.adsTimer = object : CountDownTimer(AngApplication.app!!.appoTimeout, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                showToast("onFinish")
                AngApplication.adsTimer = null
                connecting = false
                if (AppoAds.isRunningVpn(this@CoreActivity)) {
                    compareAndShowAds(AngApplication.app!!.fullAcPlacementDt, interstitialAdAc!!, callbackSuccessful)
                }
            }
        }.start()
    }

    /**
     * Closes the loading dialog, clears connecting, then shows the ad with the higher price;
     * callbackSuccessful is called here only when neither ad is ready, and otherwise comes from
     * the shown ad's listener.
     */
    fun compareAndShowAds(
        placement: String,
        interstitialAd: InterstitialAd,
        callbackSuccessful: () -> Unit
    ) {
        try {
            // FairBid netPayout is multiplied by 1000 to compare with BidMachine's auction price,
            // e.g. 0.002 becomes 2.0.
            showToast("BidMachine price : " + interstitialAd.auctionResult?.price.toString() + " | Fairbid price : " + (Interstitial.getImpressionData(placement).netPayout * 1000).toString())
            logger("BM : " + interstitialAd.auctionResult?.price.toString())
            logger((Interstitial.getImpressionData(placement).netPayout).toString())
            if (progressLoad.isShowing) {
                progressLoad.dismiss()
            }
            connecting = false
            // With both ready, 2.0 against a BidMachine price of 2.5 shows BidMachine and reports
            // a win; a price of 1.5 reports a loss and shows FairBid.
            if (Interstitial.isAvailable(placement) && interstitialAd.isLoaded) {
                // A missing auction result throws at the !!, and the catch below ends the method
                // with no ad shown and no callback.
                if (Interstitial.getImpressionData(placement).netPayout * 1000 < interstitialAd.auctionResult?.price!!.toDouble()) {
                    interstitialAd.show()
                    showToast("BidMachine is win")
                    interstitialRequest?.notifyMediationWin()
                } else {
                    interstitialRequest?.notifyMediationLoss()
                    showToast("BidMachine is lose")
                    Interstitial.show(placement, this)
                }
            } else if (Interstitial.isAvailable(placement) && !interstitialAd.isLoaded) {
                // Only FairBid is ready, so BidMachine is told it lost.
                interstitialRequest?.notifyMediationLoss()
                showToast("BidMachine is lose")
                Interstitial.show(placement, this)
            } else if (!Interstitial.isAvailable(placement) && interstitialAd.isLoaded) {
                // Only BidMachine is ready, so it is reported as the winner and shown.
                showToast("BidMachine is win")
                interstitialRequest?.notifyMediationWin()
                interstitialAd.show()
            } else {
                // Neither source is ready, so the flow continues without an ad.
                callbackSuccessful()
                showToast("HEREEEEEEE")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Cancels the pending request first, then continues in a new main-thread coroutine, so the
     * caller returns before the import runs.
     */
    suspend fun handleConnectionResponse(config: ConnectionResponse) {
        delay(100)
        connectionCall.cancel()
        withContext(Dispatchers.Main) {
            iLog("3036")
            delay(100)
            GlobalScope.launch {
                withContext(Dispatchers.Main) {
                    iLog("3037")
                    try {
                        val servers = config.connections
                        // An empty or null list starts the whole flow again through connectToVpn,
                        // and so does any exception below.
                        if (servers.isNullOrEmpty())
                        {
                            connectionCall.cancel()
                            iLog("3039")
                            connectToVpn()
                            iLog("3040")
                        } else {
                            // The list is stored in Helper and imported before checkAndConnect, so
                            // the ping test and connectionHandler(1) find servers.
                            Helper.set(config.connections)
                            Helper.importByList()
                            delay(100)
                            checkAndConnect()
                            iLog("3038")
                        }
                    } catch (e: Exception) {
                        logger("crash")
                        iLog("3041")
                        connectionCall.cancel()
                        connectToVpn()
                    }
                }
            }
        }
    }

    /**
     * Waits a fixed 15000 ms for ping results and then uses only what mMsgReceiver has collected
     * by then.
     */
    suspend fun checkAndConnectWithDelay() {
        //ping servers
        realTestAll()
        binding.mainInclude.bConnect.isEnabled = true
        // State 1 reads the first stored server, so the import has to be done before this.
        connectionHandler(1)

        logger("2")
        delay(15000L)

        logger("3")
        logger("4")
        // No server answered: the Helper list and the stored servers are cleared and the flow
        // starts again.
        if (pingResult.size <= 0) {
            Helper.set(emptyList())
            MmkvManager.removeAllServer()
            connectToVpn()
        } else {
            // Sorted by ascending delay, so [("a",300),("b",120)] selects "b".
            pingResult = pingResult.sortedBy { it.second }.toMutableList()
            // The chosen key is written before startV2Ray runs, and its remark is saved for later
            // screens.
            mainStorage.encode("SELECTED_SERVER", pingResult[0].first)
            tinyDB.putString("remark", MmkvManager.decodeServerConfig(pingResult[0].first)?.remarks.toString())
            pingResult.clear()
            startV2Ray()
            delay(1000)
            // Set after a one-second wait following startV2Ray, and userConnectedToVPN checks it
            // right away.
            requestToConnect = true
            logger("5")
            userConnectedToVPN()
        }
    }

    /**
     * Stops the service on the caller's dispatcher, then switches to the main thread for the view
     * reset.
     */
    private suspend fun connectionHandlerStop()
    {
        Utils.stopVService(this)
        withContext(Dispatchers.Main) {
            connectionHandler(0)
        }
    }

    /**
     * Does not switch threads, so callers have to be on the main thread, since connectionHandler
     * changes views.
     */
    suspend fun resetConnectionHandler()
    {
        connectionHandler(0)
    }

    fun logger(message: String) {
    }

    /**
     * Returns the fixed value 2 held in the private field below.
     */
    fun is_connecting(): Int {
        return is_connecting
    }

    private val is_connecting = 2
}

/** The drawer's one panel is on the left, where the menu opens it. */
private fun DrawerLayout.closeDrawer(animate: Boolean) = closeDrawer(Gravity.LEFT, animate)
