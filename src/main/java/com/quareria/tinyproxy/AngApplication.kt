/*
 * Sets up the application process at start-up and installs bundled core files into the app's data
 * directory. onCreate stores a static reference, initialises the libraries, turns analytics
 * tracing on and overwrites four preferences. It then compares a stored version value with 90 and
 * copies assets only on a mismatch. copyAssets puts the arm64-v8a asset files and an
 * AdGuardHome.yaml into tinyCore and makes them executable. Finally it hands off to
 * AngConfigManager.
 */
package com.quareria.tinyproxy

import android.app.Application
import android.os.Build
import android.preference.PreferenceManager
import android.support.multidex.MultiDexApplication
import android.webkit.WebView

import com.baidu.mobstat.StatService
import com.quareria.tinyproxy.util.AngConfigManager
import com.quareria.tinyproxy.utils.Core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import me.dozen.dpreference.DPreference

import org.xutils.x

class AngApplication : MultiDexApplication() {

    companion object {
        /**
         * Null until onCreate assigns it.
         */
        var app: AngApplication? = null
        const val PREF_LAST_VERSION = "pref_last_version"
    }

    /**
     * Current Index
     */
    var curIndex = -1

    /**
     * Whether first run
     */
    var firstRun = false
        /**
         * Only onCreate writes it, so it is meaningful only after onCreate has run.
         */
        private set

    /**
     * Created on first access and backed by a preference file named after the package plus
     * "_preferences".
     */
    val defaultDPreference by lazy { DPreference(this, "${packageName}_preferences") }

    /**
     * 32768 bytes, the chunk size that copy reads and writes.
     */
    private val BUFFER_SIZE = 4 * 8192


    fun initWebViewDataDirectory() {
        // Application.getProcessName exists only from API 28, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName: String = Application.getProcessName()
            if (this.packageName != processName) {
                //设置不同进程下使用不同的webview数据目录
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        Core.init(this)
        x.Ext.init(this)
        StatService.setAuthorizedState(this, false) // 授权
        initWebViewDataDirectory()
        StatService.setDebugOn(false)// 设置本地调试
        StatService.autoTrace(this, true, false)
        // These four values are rewritten on every start, so a changed setting does not survive a
        // restart.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_speed_enabled", true).apply()
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_sniffing_enabled", true).apply()
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_proxy_sharing_enabled", true).apply()
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_core_loglevel", "none").apply()
        // A missing key reads as 0, so a fresh install also counts as a first run.
        firstRun = PreferenceManager.getDefaultSharedPreferences(this)
            .getInt(PREF_LAST_VERSION, 0) != 90
        // A copy that failed leaves the version unsaved, so the next start copies again.
        if (firstRun && copyAssets()) {
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt(PREF_LAST_VERSION, 90)
                .apply()
        }
        AngConfigManager.inject(this)
    }

    /**
     * Only a failure in the arm64-v8a copy makes this false. A failure in the AdGuard copy or the
     * chmod does not.
     */
    fun copyAssets(): Boolean {
        val copied = copyAssets("arm64-v8a");
        assetsAdguard()
        // start() does not wait, so the permission change may still be running when this returns.
        ProcessBuilder("chmod", "-R", "755", applicationInfo.dataDir + "/tinyCore").start()
        return copied
    }

    private fun assetsAdguard() {
        val adgFilePath = applicationInfo.dataDir + "/tinyCore/AdGuardHome.yaml"
        val config = File(adgFilePath)
        // An existing config is left as it is, even when a version change triggers a new copy.
        if (!config.exists()) {
            var input: InputStream? = null
            var output: FileOutputStream? = null

            try {
                // The literal is non-empty, so the file is always opened from the adguard-config
                // folder.
                input = if ("adguard-config".length > 0) assets.open("adguard-config" + File.separator + "AdGuardHome.yaml") else assets.open(
                    "AdGuardHome.yaml"
                )


                output = FileOutputStream(adgFilePath)
                copy(input, output)

            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    input?.close()
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }

                try {
                    output?.close()
                } catch (e3: Exception) {
                    e3.printStackTrace()
                }

            }
        }
    }

    /**
     * Files are written flat into tinyCore and replace any existing file with the same name.
     */
    private fun copyAssets(arch: String): Boolean {
        val path = applicationInfo.dataDir + "/tinyCore"
        val config = File(path)
        if (!config.exists()) {
            config.mkdirs();
        }

        var files: Array<String>? = null
        var copied = true
        try {
            // If listing fails, the result is false and nothing is copied. An empty list returns
            // true.
            files = assets.list(arch)
        } catch (e: Exception) {
            e.printStackTrace()
            copied = false
        }

        if (files != null) {
            for (file in files) {
                var input: InputStream? = null
                var output: FileOutputStream? = null

                try {
                    input = if (arch.length > 0) assets.open(arch + File.separator + file) else assets.open(
                        file
                    )


                    output = FileOutputStream(path + "/" + file)
                    copy(input, output)

                } catch (e: IOException) {
                    e.printStackTrace()
                    // One failed file marks the whole copy as failed, but the loop still copies
                    // the remaining files.
                    copied = false
                } finally {
                    try {
                        input?.close()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }

                    try {
                        output?.close()
                    } catch (e3: Exception) {
                        e3.printStackTrace()
                    }

                }
            }
        }
        return copied
    }

    @Throws(IOException::class)
    fun copy(inputStream: InputStream, out: OutputStream) {
        val buffer = ByteArray(BUFFER_SIZE)
        var len: Int
        while (true) {
            len = inputStream.read(buffer)

            // read returns -1 only at the end of the stream. A short read just writes fewer bytes.
            if (len == -1) {
                break
            }

            out.write(buffer, 0, len)
        }

        out.flush()
    }

}
