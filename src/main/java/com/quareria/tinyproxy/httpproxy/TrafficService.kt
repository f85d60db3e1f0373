/*
 * Runs a started foreground service that shows a draggable, half-transparent overlay of data-plan
 * figures, fetched with a cookie string read from the app's settings. startTraffic posts the
 * foreground notification and adds the overlay, then calls startSpeedNotification. That method
 * fetches once right away to set the total and the baseline remaining, then refetches the
 * remaining amount every 180 seconds. The fields baseLeft, nowLeft and total hold byte counts
 * shared between these background fetches, and the add* helpers fill them from "<number><unit>"
 * strings. stopSpeedNotification and cancelNotification undo the timer, notification and overlay;
 * they run together on destroy and when a fetch is treated as failed.
 */
package com.quareria.tinyproxy.httpproxy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.DoHttp
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.extension.toSpeedString
import com.quareria.tinyproxy.gsonbean.chinatelecom.TrafficConfig
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import rx.Observable
import rx.Subscription

class TrafficService : Service() {

    /**
     * The service itself, used as the context passed to the settings reader.
     */
    val mAPP = this
    var inflater: LayoutInflater? = null
    private var mNotificationManager: NotificationManager? = null
    private var mSubscription: Subscription? = null
    private var mBuilder: NotificationCompat.Builder? = null
    /**
     * Set true only after a fetch succeeds, and reset by stopSpeedNotification; onStartCommand
     * checks it to decide whether to start again.
     */
    var isRun: Boolean = false
    private var wManager: WindowManager? = null
    private var mParams: WindowManager.LayoutParams? = null
    /**
     * Inflated once per service instance and kept, so a later startTraffic re-adds the same view
     * instead of building a new one.
     */
    var myView: View? = null
    var tView: TextView? = null
    var zView: TextView? = null
    var sView: TextView? = null
    var hView: TextView? = null
    /**
     * baseLeft is the remaining bytes from the first fetch, nowLeft the remaining bytes at the
     * latest tick, and total the total. All three are reset by stopSpeedNotification.
     */
    var baseLeft: Long = 0
    var nowLeft: Long = 0
    var total: Long = 0
    /**
     * Channel id used both to create the channel and to build the notification, so the two must
     * match.
     */
    val CHANNEL_ID_STRING: String = "Traffic001"

    companion object {

        /**
         * Entry point for other components; it uses the application context, so the caller's
         * context is not held by the intent.
         */
        fun startTraffic(context: Context) {
            val i = Intent(context.applicationContext, TrafficService::class.java)
            // Above N_MR1 (API 25) a background start must use startForegroundService, and the
            // service must then call startForeground soon, which showNotification does.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(i)
            } else {
                context.startService(i)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Guarded by isRun, so repeated start requests after a successful fetch do not add the overlay
     * or timer again; START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isRun) {
            startTraffic()
        }
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("Not yet implemented")
    }

    /**
     * Stops the timer first, then removes the notification and overlay.
     */
    override fun onDestroy() {
        stopSpeedNotification()
        cancelNotification()
        super.onDestroy()
    }

    /**
     * Order matters: the foreground notification is posted before any other work, the overlay is
     * added, and only then do the fetches start that write into its TextViews.
     */
    private fun startTraffic() {
        showNotification()
        wManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (myView == null) {
            mParams = WindowManager.LayoutParams()
            // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mParams!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                mParams!!.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            mParams!!.alpha = 0.5f
            // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, while touches on the
            // overlay still reach its listener.
            mParams!!.flags = mParams!!.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            mParams!!.width = WindowManager.LayoutParams.WRAP_CONTENT
            mParams!!.height = WindowManager.LayoutParams.WRAP_CONTENT
            mParams!!.x = 0
            mParams!!.y = 0
            inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            myView = inflater!!.inflate(R.layout.view_traffic, null)
            tView = myView!!.findViewById(R.id.tview)
            zView = myView!!.findViewById(R.id.zview)
            sView = myView!!.findViewById(R.id.sview)
            hView = myView!!.findViewById(R.id.hview)
            // Placeholder texts shown until the first fetch replaces them.
            tView!!.text = getString(R.string.z_timecount, "截至 2020/08/03 19:02")
            zView!!.text = getString(R.string.z_bytecount, "0.00GB")
            sView!!.text = getString(R.string.s_bytecount, "0.00GB")
            hView!!.text = getString(R.string.h_bytecount, "0.00GB")
            // Drags the overlay. oldOffsetX and oldOffsetY record the window position when a drag
            // begins, and tag tells whether a drag is in progress.
            myView!!.setOnTouchListener(object : View.OnTouchListener {
                var oldOffsetX: Int = 0
                var oldOffsetY: Int = 0
                var tag: Int = 0// 悬浮球 所需成员变量
                var lastX: Float = 0f
                var lastY: Float = 0f

                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    val x = event.x
                    val y = event.y
                    // While tag is 0, every event re-captures the current position as the drag
                    // start; after the first move tag is 1 and that start is frozen.
                    if (tag == 0) {
                        oldOffsetX = mParams!!.x// 偏移量
                        oldOffsetY = mParams!!.y// 偏移量
                    }
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            lastX = x
                            lastY = y
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // 更新浮动窗口位置参数
                            mParams!!.x += (x - lastX).toInt() / 3// 减小偏移量
                            mParams!!.y += (y - lastY).toInt() / 3// 减小偏移量
                            tag = 1
                            wManager!!.updateViewLayout(myView, mParams)
                            // 手指移动的时候更新小悬浮窗的位置
                        }
                        MotionEvent.ACTION_UP -> {
                            val newOffsetX = mParams!!.x
                            val newOffsetY = mParams!!.y
                            // A drag counts as finished only if the window moved more than 20 px
                            // on either axis since the drag start; a smaller move leaves tag at 1,
                            // so the earlier start is kept.
                            if (Math.abs(oldOffsetX - newOffsetX) > 20 || Math.abs(oldOffsetY - newOffsetY) > 20) {
                                tag = 0
                            }
                        }
                    }
                    // Returning true consumes every touch event, so the overlay gets the MOVE and
                    // UP events that follow DOWN.
                    return true
                }
            })
        }
        try {
            // A failure here, such as the view being already attached, is only printed, and the
            // fetches still start.
            wManager!!.addView(myView, mParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        startSpeedNotification()
    }

    /**
     * Below API 26 no channel or foreground notification is posted.
     */
    private fun showNotification() {
        // 只有在O以上用得上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager == null) {
                mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            // Creating a channel with an id that already exists does not create a second one, so
            // calling this on each start is harmless.
            val channel = NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            mNotificationManager!!.createNotificationChannel(channel)
            mBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID_STRING)
                    .setContentTitle("流量监控服务")
                    .setSmallIcon(R.mipmap.rocket)
            // The same id 10989 is used on each start, so a new call replaces the notification
            // instead of adding another; stopForeground(true) removes it.
            startForeground(10989, mBuilder?.build())
        }
    }

    /**
     * Does nothing while a subscription exists, so a second call cannot start a second timer or a
     * second initial fetch.
     */
    fun startSpeedNotification() {
        if (mSubscription == null) {
            // Formats the time of the latest fetch shown in tView.
            val df = SimpleDateFormat("HH:mm:ss")
            // Captures the first token of digits, any character, digits and letters that follows
            // the marker, matched lazily up to the closing span; group 1 is the amount with its
            // unit.
            val p_totalflow = "TotleData'>共[\\s\\S]*?(\\d+.\\d+[a-zA-Z]+)</span>"
            val total_r = Pattern.compile(p_totalflow)
            val p_totalleft = "lastData'>剩余[\\s\\S]*?(\\d+.\\d+[a-zA-Z]+)</span>"
            val total_t = Pattern.compile(p_totalleft)
            // Needs a digit run, one character of any kind, and a digit run before the letters, so
            // "1.5GB" and "100GB" match but "10GB" does not.
            val p_flow = "(\\d+.\\d+[a-zA-Z]+)"
            val flow_r = Pattern.compile(p_flow)
            // These locals are captured by both the timer lambda and the initial fetch below, so
            // every run writes to the same variables.
            var t_r: Matcher? = null
            var flow_t: String? = ""
            var totalflow = ""
            var totalleft = ""
            var unit = ""
            // The cookie string is read once here; a changed setting takes effect only after
            // stopSpeedNotification and a new start.
            val cookie_s = QzoneClass.读取设置(mAPP, "cookies")
            var is189cn = false
            val gsonTel = Gson()
            // The parsing path is fixed once here: a cookie string containing either of the two
            // host names selects the JSON path, anything else the regex path.
            if (!TextUtils.isEmpty(cookie_s)) {
                if (cookie_s!!.contains("wx.xmt.189.cn") || cookie_s!!.contains("xmtwx.crm.189.cn")) {
                    is189cn = true
                }
            }

            // 数据刷新 计时器
            mSubscription = Observable.interval((3 * 60).toLong(), TimeUnit.SECONDS).subscribe({
                // Each tick of the 180-second interval runs this block on a background thread; the
                // view updates are then posted with uiThread, since views may only be changed on
                // the main thread.
                doAsync {
                    if (is189cn) {
                        val tele_url = ""

                        // A null or empty response is retried up to three more times, so one tick
                        // makes at most four requests.
                        var t_stream = DoHttp.doGet_p(cookie_s, tele_url)
                        var t_i = 0
                        while (TextUtils.isEmpty(t_stream) && t_i < 3) {
                            t_i++
                            t_stream = DoHttp.doGet_p(cookie_s, tele_url)
                        }

                        if (!TextUtils.isEmpty(t_stream)) {

                            // Gson maps the JSON into TrafficConfig; its detail_data entries are
                            // read one by one below.
                            val tt_stream = gsonTel.fromJson(t_stream, TrafficConfig::class.java)
                            val x = tt_stream.detail_data.iterator()

                            // The time shown is the time of this fetch, not of the data.
                            flow_t = df.format(Date())
                            // nowLeft is rebuilt from zero on each tick because addTelecomNowLeft
                            // only adds to it. baseLeft is not touched here, so the first fetch's
                            // baseline is kept.
                            nowLeft = 0

                            while (x.hasNext()) {

                                val y = x.next()

                                // Only entries of type 3 whose name contains neither of the two
                                // phrases are counted.
                                if (y.packge_type == 3 && !y.name.contains("上网总流量") && !y.name.contains("定向")) {

                                    // Entries whose balance contains "已过期", or whose amount is
                                    // exactly "976562.50GB", are left out of both total and nowLeft.
                                    if (!y.balace.contains("已过期") && y.amount != "976562.50GB") {
                                        t_r = flow_r.matcher(y.packageDesc)
                                        // Every amount found in packageDesc is added to total, not
                                        // only the first.
                                        while (t_r!!.find()) {
                                            totalflow = t_r!!.group(1)

                                            addTelecomTotal(totalflow)
                                        }

                                        addTelecomNowLeft(y.balace)
                                    }
                                }
                            }

                            // The result of toSpeedString has "/s", spaces and tabs stripped,
                            // giving a plain amount such as "7.50GB".
                            totalleft = toSpeedString(nowLeft).replace("/s", "").replace(" ", "").replace("\t", "")

                            // Set before the check below, so a skipped tick still marks the
                            // service as running.
                            isRun = true

                            // When the current remaining exceeds the baseline, baseLeft - nowLeft
                            // would be negative, so this tick leaves the display unchanged.
                            if (nowLeft > baseLeft) {
                                return@doAsync
                            }
                            // zView is not written on ticks; the total shown stays the one from
                            // the initial fetch.
                            uiThread {
                                tView!!.text = getString(R.string.z_timecount, flow_t)
                                sView!!.text = getString(R.string.s_bytecount, totalleft)
                                // Used since start is baseLeft - nowLeft. For example, baseLeft =
                                // 10 GB and nowLeft = 7.5 GB shows 2.5 GB.
                                hView!!.text = getString(R.string.h_bytecount, toSpeedString((baseLeft - nowLeft)).replace("/s", "").replace(" ", "").replace("\t", ""))
                            }
                        }
                    } else {
                        val flowUrl = "https://m.client.10010.com/mobileService/operationservice/queryOcsPackageFlowLeftContent.htm"
                        // Same retry rule as the other path: at most four requests per tick.
                        var t_stream = DoHttp.doGet_p(flowUrl, cookie_s)
                        var t_i = 0
                        while (TextUtils.isEmpty(t_stream) && t_i < 3) {
                            t_i++
                            t_stream = DoHttp.doGet_p(flowUrl, cookie_s)
                        }
                        if (!TextUtils.isEmpty(t_stream)) {

                            // A body containing this marker is treated as a failed query: the
                            // overlay and notification are removed and no counters are read.
                            if (t_stream!!.contains("js_invoke.interact")) {
                                uiThread {
                                    stopSpeedNotification()
                                    cancelNotification()
                                }
                                return@doAsync
                            } else {
                                // Ticks read only the remaining-amount pattern; the total is set
                                // once by the initial fetch.
                                t_r = total_t.matcher(t_stream)

                                flow_t = df.format(Date())
                                nowLeft = 0
                                // The pattern has one group, so the inner loop runs once per
                                // match, adding each amount found to nowLeft.
                                while (t_r!!.find()) {
                                    for (i in 1..t_r!!.groupCount()) {
                                        // The unit checks run in this order and later ones win;
                                        // "KBS" comes last because it also contains "KB". Without
                                        // it, "12.00KBS" would become "12.00S" and toFloat would
                                        // throw.
                                        unit = "ssss"
                                        if (t_r!!.group(i).toUpperCase().contains("GB")) {
                                            unit = "GB"
                                        }
                                        if (t_r!!.group(i).toUpperCase().contains("MB")) {
                                            unit = "MB"
                                        }
                                        if (t_r!!.group(i).toUpperCase().contains("KB")) {
                                            unit = "KB"
                                        }
                                        if (t_r!!.group(i).toUpperCase().contains("KBS")) {
                                            unit = "KBS"
                                        }
                                        when (unit) {
                                            "GB" -> nowLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024 * 1024 * 1024).toLong()
                                            "MB" -> nowLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024 * 1024).toLong()
                                            "KB" -> nowLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024).toLong()
                                            "KBS" -> nowLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024).toLong()
                                        }
                                    }
                                }
                                // Formatted the same way as on the other path, with "/s", spaces
                                // and tabs removed.
                                totalleft = toSpeedString(nowLeft).replace("/s", "").replace(" ", "").replace("\t", "")

                                // A first fetch that came back empty left no baseline, so this
                                // tick's remaining becomes it. Same rule as the other path: a
                                // remaining above the baseline skips the update rather than
                                // showing a negative amount.
                                if (baseLeft == 0L) baseLeft = nowLeft
                                if (nowLeft > baseLeft) {
                                    return@doAsync
                                }
                                uiThread {
                                    tView!!.text = getString(R.string.z_timecount, flow_t)
                                    sView!!.text = getString(R.string.s_bytecount, totalleft)
                                    hView!!.text = getString(R.string.h_bytecount, toSpeedString((baseLeft - nowLeft)).replace("/s", "").replace(" ", "").replace("\t", ""))
                                }
                            }
                        }
                    }
                }
            })
            // Observable.interval emits its first tick only after three minutes, so this block
            // fetches once right away. It also sets the baseline in baseLeft and the total in total, which
            // later ticks compare against.
            doAsync {
                if (is189cn) {
                    var tele_url = ""

                    // Same request and retry rule as the ticks: at most four attempts.
                    var t_stream = DoHttp.doGet_p(cookie_s, tele_url)
                    var t_i = 0
                    while (TextUtils.isEmpty(t_stream) && t_i < 3) {
                        t_i++
                        t_stream = DoHttp.doGet_p(cookie_s, tele_url)
                    }
                    // Unlike the regex path, a failed first fetch here removes the overlay and
                    // notification and stops the timer, so no ticks follow.
                    if (!TextUtils.isEmpty(t_stream)) {
                        val tt_stream = gsonTel.fromJson(t_stream, TrafficConfig::class.java)
                        val x = tt_stream.detail_data.iterator()
                        flow_t = df.format(Date())

                        while (x.hasNext()) {

                            val y = x.next()

                            if (y.packge_type == 3 && !y.name.contains("上网总流量") && !y.name.contains("定向")) {

                                if (!y.balace.contains("已过期") && y.amount != "976562.50GB") {
                                    // Each amount found in the description is added to total, the
                                    // same as on ticks.
                                    t_r = flow_r.matcher(y.packageDesc)

                                    while (t_r!!.find()) {

                                        totalflow = t_r!!.group(1)
                                        addTelecomTotal(totalflow)

                                    }

                                    // Adds to baseLeft without clearing it first, so it relies on
                                    // baseLeft being 0, from field initialization or from
                                    // stopSpeedNotification.
                                    addTelecomBaseLeft(y.balace)
                                }
                            }
                        }

                        // totalflow is reused here to hold the formatted total, replacing the last
                        // raw token it held.
                        totalflow = toSpeedString(total).replace("/s", "").replace(" ", "").replace("\t", "")
                        totalleft = toSpeedString(baseLeft).replace("/s", "").replace(" ", "").replace("\t", "")

                        // Marks a successful first fetch, so onStartCommand will not restart the
                        // service while it runs.
                        isRun = true

                        uiThread {
                            tView!!.text = getString(R.string.z_timecount, flow_t)
                            zView!!.text = getString(R.string.z_bytecount, totalflow)
                            sView!!.text = getString(R.string.s_bytecount, totalleft)
                            // Nothing has been used yet at the first fetch, so the used amount
                            // starts at zero.
                            hView!!.text = getString(R.string.h_bytecount, "0.00KB")
                        }

                    } else {
                        uiThread {
                            stopSpeedNotification()
                            cancelNotification()
                        }
                        return@doAsync
                    }
                } else {
                    // The URL and the cookie string are passed to doGet_p in this order on this
                    // path.
                    val flowUrl = "https://m.client.10010.com/mobileService/operationservice/queryOcsPackageFlowLeftContent.htm"
                    var t_stream = DoHttp.doGet_p(flowUrl, cookie_s)
                    var t_i = 0
                    while (TextUtils.isEmpty(t_stream) && t_i < 3) {
                        t_i++
                        t_stream = DoHttp.doGet_p(flowUrl, cookie_s)
                    }
                    // If all attempts come back empty, nothing is shown and baseLeft stays 0; the
                    // timer keeps running, and the first tick that succeeds sets the baseline.
                    if (!TextUtils.isEmpty(t_stream)) {

                        if (t_stream!!.contains("js_invoke.interact")) {
                            uiThread {
                                stopSpeedNotification()
                                cancelNotification()
                            }
                            return@doAsync
                        } else {
                            // The total pass sums into baseLeft and formats it, then baseLeft is
                            // zeroed. The second pass then leaves baseLeft holding only the
                            // remaining amount, which is the baseline that every later tick
                            // subtracts nowLeft from.
                            t_r = total_r.matcher(t_stream)

                            flow_t = df.format(Date())
                            // First pass: sums every total amount into baseLeft, using it as a
                            // scratch sum.
                            while (t_r!!.find()) {
                                for (i in 1..t_r!!.groupCount()) {
                                    unit = "ssss"
                                    if (t_r!!.group(i).toUpperCase().contains("GB")) {
                                        unit = "GB"
                                    }
                                    if (t_r!!.group(i).toUpperCase().contains("MB")) {
                                        unit = "MB"
                                    }
                                    if (t_r!!.group(i).toUpperCase().contains("KB")) {
                                        unit = "KB"
                                    }
                                    if (t_r!!.group(i).toUpperCase().contains("KBS")) {
                                        unit = "KBS"
                                    }
                                    when (unit) {
                                        "GB" -> baseLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024 * 1024 * 1024).toLong()
                                        "MB" -> baseLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024 * 1024).toLong()
                                        "KB" -> baseLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024).toLong()
                                        "KBS" -> baseLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024).toLong()
                                    }
                                }
                            }
                            // The total is formatted now, before the reset below discards the sum.
                            totalflow = toSpeedString(baseLeft).replace("/s", "").replace(" ", "").replace("\t", "")
                            // This reset must stay between the two passes, or baseLeft would hold
                            // total plus remaining and every later baseLeft - nowLeft would be off by
                            // the total.
                            baseLeft = 0

                            // Second pass: the same parsing over the remaining-amount pattern,
                            // which leaves the baseline in baseLeft.
                            t_r = total_t.matcher(t_stream)
                            while (t_r!!.find()) {
                                for (i in 1..t_r!!.groupCount()) {
                                    unit = "ssss"
                                    if (t_r!!.group(i).toUpperCase().contains("GB")) {
                                        unit = "GB"
                                    }
                                    if (t_r!!.group(i).toUpperCase().contains("MB")) {
                                        unit = "MB"
                                    }
                                    if (t_r!!.group(i).toUpperCase().contains("KB")) {
                                        unit = "KB"
                                    }
                                    if (t_r!!.group(i).toUpperCase().contains("KBS")) {
                                        unit = "KBS"
                                    }
                                    when (unit) {
                                        "GB" -> baseLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024 * 1024 * 1024).toLong()
                                        "MB" -> baseLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024 * 1024).toLong()
                                        "KB" -> baseLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024).toLong()
                                        "KBS" -> baseLeft += (t_r!!.group(i).replace(unit, "").toFloat() * 1024).toLong()
                                    }
                                }
                            }
                            // Formatted with "/s", spaces and tabs removed, then shown as the
                            // starting remaining amount.
                            totalleft = toSpeedString(baseLeft).replace("/s", "").replace(" ", "").replace("\t", "")

                            // Set only after both passes succeed, so a marker response or an empty
                            // body leaves isRun false.
                            isRun = true
                            uiThread {
                                tView!!.text = getString(R.string.z_timecount, flow_t)
                                zView!!.text = getString(R.string.z_bytecount, totalflow)
                                sView!!.text = getString(R.string.s_bytecount, totalleft)
                                hView!!.text = getString(R.string.h_bytecount, "0.00KB")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This parses "<number><unit>" with 1024-based units and adds the bytes to total. For example,
     * "500MB" adds 524288000. An unknown unit adds nothing, and a number that is not a float makes
     * toFloat throw.
     */
    fun addTelecomTotal(s: String) {
        // "ssss" matches no case below, so a string without a known unit adds nothing.
        var unit = "ssss"
        // The unit is found in the upper-cased string, but replace below is case-sensitive, so a
        // lowercase unit such as "1.5gb" stays in the string and toFloat throws.
        if (s.toUpperCase().contains("GB")) {
            unit = "GB"
        }
        if (s.toUpperCase().contains("MB")) {
            unit = "MB"
        }
        if (s.toUpperCase().contains("KB")) {
            unit = "KB"
        }
        // Checked last so "KBS" wins over "KB"; replace then removes the whole suffix before
        // parsing.
        if (s.toUpperCase().contains("KBS")) {
            unit = "KBS"
        }
        // The value goes through Float before toLong, so large amounts are rounded to float
        // precision and any fraction of a byte is dropped.
        when (unit) {
            "GB" -> {
                total += (s.replace(unit, "").toFloat() * 1024 * 1024 * 1024).toLong()
            }
            "MB" -> {
                total += (s.replace(unit, "").toFloat() * 1024 * 1024).toLong()
            }
            "KB" -> {
                total += (s.replace(unit, "").toFloat() * 1024).toLong()
            }
            "KBS" -> {
                total += (s.replace(unit, "").toFloat() * 1024).toLong()
            }
        }
    }

    /**
     * Same parsing as addTelecomTotal, but it adds to baseLeft, the baseline remaining.
     */
    fun addTelecomBaseLeft(s: String) {
        var unit = "ssss"
        if (s.toUpperCase().contains("GB")) {
            unit = "GB"
        }
        if (s.toUpperCase().contains("MB")) {
            unit = "MB"
        }
        if (s.toUpperCase().contains("KB")) {
            unit = "KB"
        }
        if (s.toUpperCase().contains("KBS")) {
            unit = "KBS"
        }
        when (unit) {
            "GB" -> {
                // Callers rely on baseLeft being 0 before the first fetch, since this only adds.
                baseLeft += (s.replace(unit, "").toFloat() * 1024 * 1024 * 1024).toLong()
            }
            "MB" -> {
                baseLeft += (s.replace(unit, "").toFloat() * 1024 * 1024).toLong()
            }
            "KB" -> {
                baseLeft += (s.replace(unit, "").toFloat() * 1024).toLong()
            }
            "KBS" -> {
                baseLeft += (s.replace(unit, "").toFloat() * 1024).toLong()
            }
        }
    }

    /**
     * Same parsing as addTelecomTotal, but it adds to nowLeft, the remaining at the current tick.
     */
    fun addTelecomNowLeft(s: String) {
        var unit = "ssss"
        if (s.toUpperCase().contains("GB")) {
            unit = "GB"
        }
        if (s.toUpperCase().contains("MB")) {
            unit = "MB"
        }
        if (s.toUpperCase().contains("KB")) {
            unit = "KB"
        }
        if (s.toUpperCase().contains("KBS")) {
            unit = "KBS"
        }
        when (unit) {
            "GB" -> {
                // The tick code sets nowLeft to 0 before its loop; this only adds to it.
                nowLeft += (s.replace(unit, "").toFloat() * 1024 * 1024 * 1024).toLong()
            }
            "MB" -> {
                nowLeft += (s.replace(unit, "").toFloat() * 1024 * 1024).toLong()
            }
            "KB" -> {
                nowLeft += (s.replace(unit, "").toFloat() * 1024).toLong()
            }
            "KBS" -> {
                nowLeft += (s.replace(unit, "").toFloat() * 1024).toLong()
            }
        }
    }

    /**
     * The three counters are cleared on every call, even when no subscription exists, so the next
     * start begins from zero.
     */
    fun stopSpeedNotification() {
        baseLeft = 0
        nowLeft = 0
        total = 0
        // isRun goes back to false only when a subscription was actually cancelled.
        if (mSubscription != null) {
            if (mSubscription != null) {
                mSubscription!!.unsubscribe()
            }
            mSubscription = null
            isRun = false
        }
    }

    /**
     * Removes the foreground notification and the overlay but does not stop the service itself.
     */
    fun cancelNotification() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true)
        try {
            // The view may not be attached, for example when addView failed, and wManager may be
            // unset; any resulting exception is caught and printed.
            wManager!!.removeView(myView)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The builder is dropped, so a later showNotification builds a new one.
        mBuilder = null
    }
}
