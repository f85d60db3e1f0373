/*
 * Shows a login page in an embedded WebView, waits until navigation reaches the page that reports
 * remaining data, then saves that page's cookies through QzoneClass, starts TrafficService and
 * closes with a zoom animation. onCreate wires the views, configures the WebView before loading
 * the start page, and shows a notice dialog with the app version. The back key and a tap on
 * ApTextView close the screen the same way, without saving anything. MyWebViewClient and
 * MyWebViewDownLoadListener reach the activity through a SoftReference taken when each is built.
 */
package com.quareria.tinyproxy.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.GetPackageInfo
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.httpproxy.TrafficService

import java.lang.ref.SoftReference

class TrafficActivity : AppCompatActivity(), View.OnClickListener{
    private var mTextView: TextView? = null
    private var mWebView: WebView? = null
    private var reading = false
    /**
     * initWebview runs before initData, so the settings, user agent and listeners are in place
     * before the first page starts loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.traffic_main)
        mTextView = findViewById(R.id.ApTextView)
        mWebView = findViewById(R.id.lwebview)
        val toolbar = findViewById<Toolbar>(R.id.ap_toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        mTextView!!.setOnClickListener(this)
        initWebview()
        initData()
        AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(getString(R.string.app_name) + " " + GetPackageInfo.getVersionName(this))
                .setMessage("登录获取Cookies会损耗部分流量,请熟知~~\n" +
                        "请手动授予软件 显示悬浮窗 权限 否则无法显示悬浮窗信息")
                .setPositiveButton(R.string.btn_ok, null)
                .show()
    }

    /**
     * Loading begins here, and then MyWebViewClient is installed; that client's onPageFinished is
     * the only place that calls saveCookies.
     */
    private fun initData() {
        mWebView!!.loadUrl("https://uac.10010.com/oauth2/new_auth?display=wap&page_type=05&app_code=ECS-YH-WAP&redirect_uri=http://wap.10010.com/mobileService/loginCallBack.htm&state=http://wap.10010.com/mobileService/common/skip/queryLeavePackage.htm")

        mWebView!!.webViewClient = MyWebViewClient(this)
    }

    /**
     * Stores the cookie string under the "cookies" key before starting TrafficService, then closes
     * this screen.
     */
    fun saveCookies(cookies: String){
        QzoneClass.保存设置(this,"cookies",cookies)
        Toast.makeText(this, "获取Cookies成功~", Toast.LENGTH_LONG).show()
        TrafficService.startTraffic(this)
        finishWindows()
    }
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun initWebview() {
        reading = false;
        mWebView!!.settings.javaScriptEnabled = true;
        mWebView!!.settings.domStorageEnabled = true;
        mWebView!!.settings.useWideViewPort = false;
        mWebView!!.settings.loadWithOverviewMode = true;
        mWebView!!.settings.builtInZoomControls = false;
        mWebView!!.settings.setSupportZoom(false);
        mWebView!!.settings.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        mWebView!!.isHorizontalScrollBarEnabled = true;
        mWebView!!.isVerticalScrollBarEnabled = false;
        mWebView!!.isSaveEnabled = false;
        mWebView!!.clearCache(true);
        mWebView!!.clearHistory();
        mWebView!!.settings.userAgentString = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36";
        mWebView!!.setDownloadListener(MyWebViewDownLoadListener(this));
        mWebView!!.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun setResult(result: String?) {
            }
        }, "jsObj");
    }

    private fun finishWindows() {
        finish()
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
    }

    /**
     * Only the first back event (repeatCount 0) closes the screen. Repeats from a held key, and
     * all other keys, go to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event!!.repeatCount == 0) {
                finishWindows()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only ApTextView is registered with this listener, and a tap on it closes the screen without
     * saving cookies.
     */
    override fun onClick(v: View?) {
        if(v!!.id == R.id.ApTextView)
            finishWindows()
    }

    /**
     * Each link the page follows is loaded in this same WebView, and returning true keeps other
     * apps from handling it.
     */
    private class MyWebViewClient(activity: TrafficActivity) : WebViewClient() {
        internal var mReference: SoftReference<TrafficActivity>
        val activity: TrafficActivity?
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }

        /**
         * Two addresses count as the target. The first is any URL whose first 86 characters equal
         * the package-query page up to "?menuId". For example,
         * "...queryOcsPackageFlowLeft.htm?menuId=1" matches whatever follows menuId. URLs shorter
         * than 86 characters skip that test. The second is the content page, matched exactly. On a
         * match, loading stops and the cookies for that URL go to saveCookies.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (!activity!!.mWebView!!.settings.loadsImagesAutomatically)
                activity.mWebView!!.settings.loadsImagesAutomatically = true
            if (url.length >= 86){
                val substring = url.substring(0, 86)
                System.out.println("判断：$substring")
                if (substring == "http://wap.10010.com/mobileService/operationservice/queryOcsPackageFlowLeft.htm?menuId"){
                    view.stopLoading()
                    val cookieManager = CookieManager.getInstance()
                    activity!!.saveCookies(cookieManager.getCookie(url))
                }
            }
            // The content page URL is itself 86 characters long, so it is checked on its own
            if (url == "http://wap.10010.com/mobileService/operationservice/queryOcsPackageFlowLeftContent.htm"){
                view.stopLoading()
                val cookieManager = CookieManager.getInstance()
                activity!!.saveCookies(cookieManager.getCookie(url))
            }
            super.onPageFinished(view, url)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        /**
         * The activity is read from the soft reference once, here, and kept in the activity field
         * that onPageFinished uses.
         */
        init {
            mReference = SoftReference(activity)
            this.activity = mReference.get()
        }
    }

    private class MyWebViewDownLoadListener(activity: TrafficActivity) : DownloadListener {
        internal var mReference: SoftReference<TrafficActivity>

        /**
         * Each download URL is opened by naming the stock browser's activity class explicitly in
         * the intent.
         */
        override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
            val activity = mReference.get()
            val uri = Uri.parse(url)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
            try {
                activity!!.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Without the stock browser, any app that views the link takes it.
                QzoneClass.调用系统浏览器(activity, url)
            }
        }

        /**
         * Only the soft reference is kept, and onDownloadStart resolves it again on every
         * download.
         */
        init {
            mReference = SoftReference(activity)
        }
    }


}
