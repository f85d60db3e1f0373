/*
 * Stateless static helpers for the proxy app: they keep counters and string settings in one shared
 * preferences file, read and overwrite text config files in assets, app storage and external
 * storage, and check whether a process name shows up in `ps` output. They also find the hotspot's
 * IPv4 address, open a URL in a browser, build a launch intent for another package, and cut a
 * substring between two markers. Each method stands alone and needs no call order; most catch
 * their own exceptions and return a fallback instead of throwing.
 */
package com.quareria.tinyproxy.core

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.SocketException
import kotlin.jvm.JvmStatic

object UtilsToos {

    /**
     * One preferences file holds both the Long counters and the String settings, so a key written
     * by one kind of setter should not be read with the other kind's getter.
     */
    private const val PREFS_NAME: String = "com.quareria.tinyproxy"

    @JvmStatic
    fun setTraffic(context: Context, 数据名称: String?, 数据内容: Long) {
        val setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)
        val editor = setting.edit()
        // commit() writes to disk synchronously before returning, so a value stored here can be
        // read at once with MODE_MULTI_PROCESS; its Boolean result is ignored.
        editor.putLong(数据名称, 数据内容)
        editor.commit()
    }
    @JvmStatic
    fun getTraffic(context: Context, 数据名称: String?): Long {
        val setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS)
        // Returns 0 for a key that was never stored.
        return setting.getLong(数据名称, 0)
    }

    //判断任务是否存在
    @JvmStatic
    fun shellCmd(cmd: String?): Boolean {
        val runtime = Runtime.getRuntime()
        var buffer: String? = null
        try {
            // The whole `ps` listing is collected, one line per process, and then searched as a
            // single string.
            val process = runtime.exec(arrayOf("ps"))
            val `is` = process.inputStream
            val isr = InputStreamReader(`is`)
            val br = BufferedReader(isr)
            var line: String? = ""
            val sb = StringBuffer(line)
            while (br.readLine().also { line = it } != null) {
                sb.append(line)
                sb.append('\n')
            }
            br.close()
            buffer = sb.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // If exec fails or `ps` prints nothing, the result is false rather than an exception.
        if (TextUtils.isEmpty(buffer)) return false
        if (buffer == null) throw NullPointerException()
        // This is a plain substring test, so "tiny" also matches any longer process name that
        // contains it; a null cmd throws here.
        return buffer.contains(cmd!!)
    }

    // 从assets 文件夹中获取文件并读取数据
    @JvmStatic
    fun readAssetsTxt(context: Context, fileName: String?): String {
        try {
            val `is`: InputStream = context.assets.open(fileName)
            // The buffer is sized from available() and filled by a single read, which assumes the
            // asset is delivered in one call.
            val buffer = ByteArray(`is`.available())
            `is`.read(buffer)
            `is`.close()
            return String(buffer, charset("utf-8"))
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Callers get this fixed message text instead of an exception when the asset cannot be
        // opened, so the result can't tell content from failure.
        return "读取错误，请检查文件名"
    }

    @JvmStatic
    fun getVersionName(mContext: Context): String {
        // Any failure to look up the package info leaves the fallback "0.0".
        var version = "0.0"
        try {
            val pm = mContext.packageManager
            val pi = pm.getPackageInfo(mContext.packageName, 0)
            version = pi.versionName
        } catch (e: java.lang.Exception) {
        }
        return version
    }



    @JvmStatic
    fun getWifiApIpAddress(): String? {
        try {
            // The interface-name prefix becomes "ap" when an interface named ap0 exists; otherwise
            // any interface whose name contains "wlan" is searched.
            var prefix = "wlan"
            try {
                if (NetworkInterface.getByName("ap0") != null) {
                    prefix = "ap"
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                if (intf.name.contains(prefix)) {
                    val enumIpAddr = intf.inetAddresses
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement()
                        if (!inetAddress.isLoopbackAddress) {
                            // Only 4-byte addresses are taken, so IPv6 addresses are skipped; the
                            // first non-loopback IPv4 of the first matching interface is returned,
                            // and null if none is found.
                            if (inetAddress.address.size == 4) {
                                Log.d(ContentValues.TAG, inetAddress.hostAddress)
                                return inetAddress.hostAddress
                            }
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            Log.e(ContentValues.TAG, ex.toString())
        }
        return null
    }

    @JvmStatic
    fun openBrowser(context: Context, url: String?): Boolean? {
        var res = true
        try {
            val uri = Uri.parse(url)
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.data = uri
            // The first attempt names an explicit browser activity; if that component is absent,
            // startActivity throws and the catch below retries.
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
            context.startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            try {
                val uri = Uri.parse(url)
                val intent = Intent()
                intent.action = "android.intent.action.VIEW"
                intent.data = uri
                // The retry uses an implicit VIEW intent and lets the system pick a handler; the
                // result is false only when both attempts throw, so null is never returned.
                context.startActivity(intent)
            } catch (e1: java.lang.Exception) {
                e1.printStackTrace()
                res = false
            }
        }
        return res
    }
    @JvmStatic
    fun getConfig(file: String?): String? {
        var txt:String? = null
        try {
            // Returns null both when the file is missing and when reading fails.
            val fis = FileInputStream(file)
            try {
                val buffer = ByteArray(fis.available())
                fis.read(buffer) // 将内容打印到缓存流中
                fis.close()
                txt =  String(buffer, charset("utf-8"))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return txt
    }
    @JvmStatic
    fun writeHttpDnsConfig(mContext: Context, str: String): Boolean {
        val filedir: String = mContext.applicationInfo.dataDir
        // The file lives in the app's data directory; an existing file is deleted and created
        // again so the write below starts from an empty file.
        val path = "$filedir/httpdns.conf"
        try {
            var file = File(path)
            if (!file.exists()) {
                file.mkdir()
            }
            if (!file.exists()) {
                file.createNewFile()
            } else {
                file.delete() //删除
                file.createNewFile()
            }
            val fos = FileOutputStream(file)
            fos.write(str.toByteArray())
            fos.close()
        } catch (e: Exception) {
            Log.e("TestFile", "Error on write File.")
            // Any exception during create or write is logged and reported as false.
            return false
        }
        return true
    }
    @JvmStatic
    fun writeTxtFile(
        strcontent: String,
        name: String
    ): Boolean {
        val filePath: String =
            Environment.getExternalStorageDirectory().toString() + "/tiny/"
        val fileName = "$name.conf"
        return try {
            // 需要检查目录是否存在，如果不存在则自动创建文件夹
            var file = File(filePath)
            if (!file.exists()) {
                // mkdir() creates only the last path level, so this relies on external storage
                // itself existing.
                file.mkdir()
            }
            file = File(Environment.getExternalStorageDirectory().toString() + "/tiny/" + fileName)
            if (!file.exists()) {
                file.createNewFile()
            } else {
                file.delete() //删除
                file.createNewFile()
            }
            val fos = FileOutputStream(file)
            // toByteArray() encodes as UTF-8, matching the UTF-8 decoding in the read helpers.
            fos.write(strcontent.toByteArray())
            fos.close()
            true
        } catch (e: Exception) {
            Log.e("TestFile", "Error on write File.")
            false
        }
    }
    @JvmStatic
    fun writeTxtFile(strcontent: String): Boolean {
        val filePath: String = Environment.getExternalStorageDirectory().toString() + "/tiny/"
        // Same as the overload above but with the file name fixed to tiny.conf.
        val fileName = "tiny.conf"
        return try {
            // 需要检查目录是否存在，如果不存在则自动创建文件夹
            var file = File(filePath)
            if (!file.exists()) {
                file.mkdir()
            }
            file = File(Environment.getExternalStorageDirectory().toString() + "/tiny/" + fileName)
            if (!file.exists()) {
                file.createNewFile()
            } else {
                file.delete() //删除
                file.createNewFile()
            }
            val fos = FileOutputStream(file)
            fos.write(strcontent.toByteArray())
            fos.close()
            true
        } catch (e: Exception) {
            Log.e("TestFile", "Error on write File.")
            false
        }
    }
    @JvmStatic
    fun writeTxtConfig(path:String?,strcontent: String): Boolean {
        return try {
            // No parent directory is created here, so a missing parent makes createNewFile throw
            // and the method return false; a null path also lands in the catch.
            val file:File = File(path)
            if (!file.exists()) {
                file.createNewFile()
            } else {
                file.delete() //删除
                file.createNewFile()
            }
            val fos = FileOutputStream(file)
            fos.write(strcontent.toByteArray())
            fos.close()
            true
        } catch (e: Exception) {
            Log.e("TestFile", "Error on write File.")
            false
        }
    }
    @JvmStatic
    fun writeFiles(context: Context, fileName:String?, str: String) {
        try {
            // MODE_PRIVATE replaces any existing file in the app's internal files directory rather
            // than appending.
            val fos: FileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
            fos.write(str.toByteArray())
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    @JvmStatic
    fun readFiles(context: Context,fileName:String?): String? {
        var txt: String? = null
        try {
            val fis: FileInputStream = context.openFileInput(fileName)
            // 使用字节输出流
            val baos = ByteArrayOutputStream()
            // Reads in 1024-byte chunks until -1, so the whole file is read whatever available()
            // reports.
            val buffer = ByteArray(1024)
            var len: Int
            while (fis.read(buffer).also { len = it } != -1) {
                // 将读取的内容写入到输出流中
                baos.write(buffer, 0, len)
            }
            fis.close()
            val data: ByteArray = baos.toByteArray()
            txt = String(data, charset("utf-8"))
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return txt
    }

    @JvmStatic
    fun setConfigPreferences(context: Context, 数据名称: String?, 数据内容: String?) {
        val setting = context.getSharedPreferences(PREFS_NAME,  Context.MODE_MULTI_PROCESS)
        val editor = setting.edit()
        editor.putString(数据名称, 数据内容)
        editor.commit()
    }
    @JvmStatic
    fun getConfigPreferences(context: Context, 数据名称: String?): String {
        val setting = context.getSharedPreferences(PREFS_NAME,  Context.MODE_MULTI_PROCESS)
        // A missing key, or a stored null, both come back as the empty string.
        return setting.getString(数据名称, "") ?: ""
    }
    // 获取启动Activity的intent
    @JvmStatic
    fun getActivityIntent(context: Context, packageName: String?): Intent? {
        try {
            //获取应用程序的启动Activity
            val pm: PackageManager = context.packageManager
            // Throws NameNotFoundException for an uninstalled package, which is caught and turns
            // into a null result.
            val info: PackageInfo = pm.getPackageInfo(packageName, 0)
            val resolveIntent = Intent(Intent.ACTION_MAIN, null)
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            resolveIntent.setPackage(info.packageName)
            //通过getPackageManager()的queryIntentActivities方法遍历
            val resolveInfoList: List<ResolveInfo> =
                pm.queryIntentActivities(resolveIntent, 0)
            // Only the first launcher activity is used when the package declares several; with
            // none, null is returned.
            val ri: ResolveInfo? = resolveInfoList.firstOrNull()
            if (ri != null) {
                val packageName: String = ri.activityInfo.packageName
                val className: String = ri.activityInfo.name
                val resultIntent = Intent(Intent.ACTION_MAIN)
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                // NEW_TASK lets the intent be started from a non-Activity context;
                // RESET_TASK_IF_NEEDED brings an existing task to its launch state.
                resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                // 设置ComponentName参数1:packagename参数2:MainActivity路径
                val cn = ComponentName(packageName, className)
                resultIntent.component = cn
                return resultIntent
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return null
    }
    @JvmStatic
    fun getSubString(text: String, left: String?, right: String?): String {
        // x is the start of the text after the first left marker; a null, empty or absent left
        // starts from 0.
        var x = if (left != null && left.isNotEmpty()) text.indexOf(left) else -1
        if (left != null && left.isNotEmpty() && x > -1) x += left.length else x = 0
        // The right marker is searched only from x on; for text "a[b]c" with "[" and "]", x=2, y=3
        // and "b" is returned.
        var y = text.indexOf(right!!, x)
        // A missing or empty right marker runs to the end of the text, e.g. "a[bc" with "[" and
        // "]" gives "bc"; a null right throws at the line above.
        if (y < 0 || right.isEmpty()) y = text.length
        return text.substring(x, y)
    }
}
