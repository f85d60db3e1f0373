package com.quareria.tinyproxy.core;

import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Has only static members, so every caller in the process shares the one cookie field.
 */
public class DoHttp {
    /**
     * Cookie string from the latest request made with isGetCookie set. It is null until the first
     * capture and empty after a captured response that had no Set-Cookie header.
     */
    private static String cookies_get;


    /**
     * A request made without cookie capture, or one that fails its status check, leaves this value
     * unchanged.
     */
    public static String GetCookies() {
        return cookies_get;
    }

    /**
     * Called only by the request methods below, after a response has passed their status check.
     */
    private static void SetCookies(String token) {
        cookies_get = token;
    }



    /**
     * Defaults: utf-8 decoding, no cookie, no extra headers, redirects followed, no cookie
     * capture, uncompressed body, 8000 ms timeouts.
     */
    public static String doPost(String Url, String postData) {
        return doPost(Url, postData, "utf-8", null, null, true, false, false, 8000);
    }

    /**
     * Same as doPost(Url, postData), but stores the response cookies for GetCookies.
     */
    public static String doPost_c(String Url, String postData) {
        return doPost(Url, postData, "utf-8", null, null, true, true, false, 8000);
    }

    /**
     * Sends CookieString, stores the response cookies and leaves Accept-Encoding to the
     * connection's default instead of forcing identity.
     */
    public static String doPost_g(String Url, String postData, String CookieString) {
        return doPost(Url, postData, "utf-8", CookieString, null, true, true, true, 8000);
    }

    /**
     * Lets the caller choose the response charset and the cookie to send; everything else keeps
     * the defaults.
     */
    public static String doPost(String Url, String postData, String encodeType, String CookieString) {
        return doPost(Url, postData, encodeType, CookieString, null, true, false, false, 8000);
    }

    /**
     * Like the four-argument doPost, but also stores the response cookies.
     */
    public static String doPost_c(String Url, String postData, String encodeType, String CookieString) {
        return doPost(Url, postData, encodeType, CookieString, null, true, true, false, 8000);
    }

    /**
     * Exposes the redirect and cookie-capture flags; headers, gzip and timeout keep their
     * defaults.
     */
    public static String doPost(String Url, String postData, String encodeType, String CookieString, Boolean isReDirects, Boolean isGetCookie) {
        return doPost(Url, postData, encodeType, CookieString, null, isReDirects, isGetCookie, false, 8000);
    }

    /**
     * Posts postData as a form body and returns the body decoded with encodeType, or null. The
     * Boolean flags are unboxed, so none of them may be null, and postData must not be null
     * because getBytes is called on it. OutTime is in milliseconds.
     */
    public static String doPost(String Url, String postData, String encodeType, String CookieString, String Header, Boolean isReDirects, Boolean isGetCookie, Boolean isGzip, int OutTime) {
        HttpURLConnection httpUrl = null;
        URL url = null;
        OutputStream out = null;
        InputStream ins = null;
        String result = null;
        try {
            url = new URL(Url);
            httpUrl = (HttpURLConnection) url.openConnection();
            // The instance setting governs this request. The static call also changes the default
            // for every HttpURLConnection created later in the process.
            httpUrl.setInstanceFollowRedirects(isReDirects);
            HttpURLConnection.setFollowRedirects(isReDirects);
            httpUrl.setRequestMethod("POST");
            // The same timeout bounds both the connect and each read; a value of 0 means waiting
            // without limit.
            httpUrl.setReadTimeout(OutTime);
            httpUrl.setConnectTimeout(OutTime);
            httpUrl.setRequestProperty("Referer", Url);
            httpUrl.setRequestProperty("Accept", "*/*");
            // Identity asks for an uncompressed body. When isGzip is true the header is left to
            // the connection's own default.
            if (!isGzip)
                httpUrl.setRequestProperty("Accept-Encoding", "identity");
            // Turns HTTP keep-alive off for the whole process on Android versions older than
            // Froyo.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }

            httpUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrl.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            // The length and the bytes written below both come from getBytes() with the platform
            // default charset, so they agree. encodeType is used only to decode the response.
            httpUrl.setRequestProperty("Content-Length", String.valueOf(postData.getBytes().length));
            // Each line of Header adds one header, with temp[0] as the name and temp[1] as the
            // value; a line with no value is skipped. addRequestProperty keeps any earlier value
            // under that name.
            if (!TextUtils.isEmpty(Header)) {
                String[] sHeader = QzoneClass.分割文本(Header, "\n");
                for (int i = 0; i < sHeader.length; i++) {
                    String[] temp = QzoneClass.分割文本(sHeader[i], ":");
                    if (temp.length > 1) httpUrl.addRequestProperty(temp[0], temp[1]);
                }
            }

            // Set after the Header loop, so setRequestProperty replaces any Cookie line given in
            // Header.
            if (!TextUtils.isEmpty(CookieString))
                httpUrl.setRequestProperty("Cookie", CookieString);
            // Output must be enabled before getOutputStream, or no request body can be sent.
            httpUrl.setDoOutput(true);
            httpUrl.setDoInput(true);
            httpUrl.setUseCaches(false);
            // Getting the output stream opens the connection, so every request property has to be
            // set before this point.
            out = httpUrl.getOutputStream();
            out.write(postData.getBytes());
            out.flush();
            // isReDirects also decides which statuses are read. When redirects are followed, only
            // a final 200 is read; any other status leaves result null.
            if (isReDirects) {
                // getResponseCode sends the request and blocks until the status line arrives or
                // the read timeout expires.
                if (httpUrl.getResponseCode() == 200) {
                    ins = httpUrl.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The body is copied in 1024-byte chunks until read returns -1, so the whole
                    // response is held in memory before decoding.
                    byte[] data = new byte[1024];
                    int len = 0;
                    while ((len = ins.read(data)) != -1) {
                        bos.write(data, 0, len);
                    }
                    data = bos.toByteArray();
                    // The body is decoded with encodeType.
                    result = new String(data, encodeType);
                    // Cookies are captured only after the body has been read and decoded.
                    if (isGetCookie && httpUrl != null) {
                        List<String> cookieList = httpUrl.getHeaderFields().get("Set-Cookie");
                        // A captured response with no Set-Cookie header clears the stored cookies
                        // to an empty string instead of keeping the earlier ones.
                        if (cookieList != null) {
                            Iterator<String> iterator = cookieList.iterator();
                            // Only each cookie's name=value is kept: values "a=1; Path=/" and "b=2"
                            // give "eos_style_cookie=default; a=1; b=2; ".
                            StringBuffer stringBuffer = new StringBuffer();
                            //增加一个默认cookie
                            stringBuffer.append("eos_style_cookie=default; ");
                            while (iterator.hasNext()) {
                                stringBuffer.append(iterator.next().split(";")[0] + "; ");
                            }
                            SetCookies(stringBuffer.toString());
                        } else SetCookies("");
                    }
                    bos.close();
                    ins.close();
                }
            } else {
                // With redirects off, a 301 or 302 comes back unfollowed, so its body is read and
                // its cookies are captured just like a 200's.
                if (httpUrl.getResponseCode() == 302 || httpUrl.getResponseCode() == 301 || httpUrl.getResponseCode() == 200) {
                    ins = httpUrl.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int len = 0;
                    while ((len = ins.read(data)) != -1) {
                        bos.write(data, 0, len);
                    }
                    data = bos.toByteArray();
                    result = new String(data, encodeType);
                    if (isGetCookie && httpUrl != null) {
                        List<String> cookieList = httpUrl.getHeaderFields().get("Set-Cookie");
                        if (cookieList != null) {
                            Iterator<String> iterator = cookieList.iterator();
                            StringBuffer stringBuffer = new StringBuffer();
                            //增加一个默认cookie
                            stringBuffer.append("eos_style_cookie=default; ");
                            while (iterator.hasNext()) {
                                stringBuffer.append(iterator.next().split(";")[0] + "; ");
                            }
                            SetCookies(stringBuffer.toString());
                        } else SetCookies("");
                    }
                    bos.close();
                    ins.close();
                }
            }
        } catch (IOException e) {
            // Any IOException ends up here, such as a malformed URL, a timeout, or an unknown
            // encodeType (UnsupportedEncodingException). The method then returns whatever result
            // holds, which is null unless the body was already decoded.
            e.printStackTrace();
        }

        // Decoded body, or null when the status check failed or an exception was caught.
        return result;
    }


    public static String doGetGbk(String Url) {
        HttpURLConnection httpUrl = null;
        URL url = null;
        InputStream ins = null;
        String result = null;
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8080)); //http代理

            url = new URL(Url);
            httpUrl = (HttpURLConnection) url.openConnection(proxy);
            httpUrl.setRequestMethod("GET");
            httpUrl.setInstanceFollowRedirects(true);
            HttpURLConnection.setFollowRedirects(true);
            httpUrl.setUseCaches(false);
            httpUrl.setReadTimeout(8000);
            httpUrl.setConnectTimeout(8000);
            httpUrl.setRequestProperty("Referer", Url);
            httpUrl.setRequestProperty("Accept", "*/*");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            httpUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrl.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            httpUrl.setRequestProperty("Connection", "Keep-Alive");
            // Redirects are followed, so this checks the final status of the chain; anything but
            // 200 returns null.
            if (httpUrl.getResponseCode() == 200) {
                ins = httpUrl.getInputStream();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int len = 0;
                while ((len = ins.read(data)) != -1) {
                    bos.write(data, 0, len);
                }
                data = bos.toByteArray();
                // The charset is fixed to GBK here, whereas doGet takes it as a parameter.
                result = new String(data, "GBK");
                bos.close();
                ins.close();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean doNetworkSocks5(String Url) {
        HttpURLConnection httpUrl = null;
        URL url = null;
        boolean result = false;
        try {
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1996)); //socks代理

            url = new URL(Url);
            httpUrl = (HttpURLConnection) url.openConnection(proxy);
            httpUrl.setRequestMethod("GET");
            httpUrl.setInstanceFollowRedirects(true);
            HttpURLConnection.setFollowRedirects(true);
            httpUrl.setUseCaches(false);
            httpUrl.setReadTimeout(5000);
            httpUrl.setConnectTimeout(5000);
            httpUrl.setRequestProperty("Referer", Url);
            httpUrl.setRequestProperty("Accept", "*/*");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            httpUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrl.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            httpUrl.setRequestProperty("Connection", "Keep-Alive");
            // Only the status is checked; the body is never read.
            if (httpUrl.getResponseCode() == 200) {
                result = true;
            }
            httpUrl.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    public static boolean doNetwork(String Url) {
        HttpURLConnection httpUrl = null;
        URL url = null;
        boolean result = false;
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 18080)); //http代理

            url = new URL(Url);
            httpUrl = (HttpURLConnection) url.openConnection(proxy);
            httpUrl.setRequestMethod("GET");
            httpUrl.setInstanceFollowRedirects(true);
            HttpURLConnection.setFollowRedirects(true);
            httpUrl.setUseCaches(false);
            httpUrl.setReadTimeout(5000);
            httpUrl.setConnectTimeout(5000);
            httpUrl.setRequestProperty("Referer", Url);
            httpUrl.setRequestProperty("Accept", "*/*");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            httpUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrl.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            httpUrl.setRequestProperty("Connection", "Keep-Alive");
            if (httpUrl.getResponseCode() == 200) {
                result = true;
            }
            httpUrl.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Proxied GET through doGetPhttp. It sends CookieString, follows redirects, allows gzip and
     * does not capture cookies.
     */
    public static String doGet_p(String Url, String CookieString) {
        return doGetPhttp(Url, "utf-8", CookieString, null, true, false, true, 8000);
    }

    /**
     * Direct GET with the defaults: utf-8, no cookie, no headers, redirects followed, no capture,
     * uncompressed body, 8000 ms.
     */
    public static String doGet(String Url) {
        return doGet(Url, "utf-8", null, null, true, false, false, 8000);
    }

    /**
     * Same as doGet(Url), but stores the response cookies for GetCookies.
     */
    public static String doGet_c(String Url) {
        return doGet(Url, "utf-8", null, null, true, true, false, 8000);
    }

    /**
     * Same as doGet(Url), but leaves Accept-Encoding to the connection default.
     */
    public static String doGet_g(String Url) {
        return doGet(Url, "utf-8", null, null, true, false, true, 8000);
    }

    /**
     * Like doGet_g(Url), and also sends CookieString.
     */
    public static String doGet_g(String Url, String CookieString) {
        return doGet(Url, "utf-8", CookieString, null, true, false, true, 8000);
    }

    /**
     * Lets the caller choose the charset and the cookie to send.
     */
    public static String doGet(String Url, String encodeType, String CookieString) {
        return doGet(Url, encodeType, CookieString, null, true, false, false, 8000);
    }

    /**
     * Like the three-argument doGet, but also stores the response cookies.
     */
    public static String doGet_c(String Url, String encodeType, String CookieString) {
        return doGet(Url, encodeType, CookieString, null, true, true, false, 8000);
    }

    /**
     * Exposes the redirect and cookie-capture flags; headers, gzip and timeout keep their
     * defaults.
     */
    public static String doGet(String Url, String encodeType, String CookieString, Boolean isReDirects, Boolean isGetCookie) {
        return doGet(Url, encodeType, CookieString, null, isReDirects, isGetCookie, false, 8000);
    }


    public static String doGetPhttp(String Url, String encodeType, String CookieString, String Header, Boolean isReDirects, Boolean isGetCookie, Boolean isGzip, int OutTime) {
        HttpURLConnection httpUrl = null;
        URL url = null;
        InputStream ins = null;
        String result = null;
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 18080)); //http代理
            url = new URL(Url);
            httpUrl = (HttpURLConnection) url.openConnection(proxy);
            httpUrl.setRequestMethod("GET");
            httpUrl.setInstanceFollowRedirects(isReDirects);
            HttpURLConnection.setFollowRedirects(isReDirects);
            httpUrl.setReadTimeout(OutTime);
            httpUrl.setConnectTimeout(OutTime);
            httpUrl.setRequestProperty("Referer", Url);
            httpUrl.setRequestProperty("Accept", "*/*");
            if (!isGzip)
                httpUrl.setRequestProperty("Accept-Encoding", "identity");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            httpUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrl.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            httpUrl.setRequestProperty("Connection", "Keep-Alive");
            if (!TextUtils.isEmpty(Header)) {
                String[] sHeader = QzoneClass.分割文本(Header, "\n");
                for (int i = 0; i < sHeader.length; i++) {
                    String[] temp = QzoneClass.分割文本(sHeader[i], ":");
                    if (temp.length > 1) httpUrl.addRequestProperty(temp[0], temp[1]);
                }
            }
            if (!TextUtils.isEmpty(CookieString))
                httpUrl.setRequestProperty("Cookie", CookieString);


            // No body is written, so getResponseCode is what sends the request.
            if (isReDirects) {
                if (httpUrl.getResponseCode() == 200) {
                    ins = httpUrl.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int len = 0;
                    while ((len = ins.read(data)) != -1) {
                        bos.write(data, 0, len);
                    }
                    data = bos.toByteArray();
                    result = new String(data, encodeType);
                    if (isGetCookie && httpUrl != null) {
                        List<String> cookieList = httpUrl.getHeaderFields().get("Set-Cookie");
                        if (cookieList != null) {
                            Iterator<String> iterator = cookieList.iterator();
                            StringBuffer stringBuffer = new StringBuffer();
                            //增加一个默认cookie
                            stringBuffer.append("eos_style_cookie=default; ");
                            while (iterator.hasNext()) {
                                stringBuffer.append(iterator.next().split(";")[0] + "; ");
                            }
                            SetCookies(stringBuffer.toString());
                        } else SetCookies("");
                    }
                    bos.close();
                    ins.close();
                }
            } else {
                if (httpUrl.getResponseCode() == 302 || httpUrl.getResponseCode() == 301 || httpUrl.getResponseCode() == 200) {
                    ins = httpUrl.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int len = 0;
                    while ((len = ins.read(data)) != -1) {
                        bos.write(data, 0, len);
                    }
                    data = bos.toByteArray();
                    result = new String(data, encodeType);
                    if (isGetCookie && httpUrl != null) {
                        List<String> cookieList = httpUrl.getHeaderFields().get("Set-Cookie");
                        if (cookieList != null) {
                            Iterator<String> iterator = cookieList.iterator();
                            StringBuffer stringBuffer = new StringBuffer();
                            //增加一个默认cookie
                            stringBuffer.append("eos_style_cookie=default; ");
                            while (iterator.hasNext()) {
                                stringBuffer.append(iterator.next().split(";")[0] + "; ");
                            }
                            SetCookies(stringBuffer.toString());
                        } else SetCookies("");
                    }
                    bos.close();
                    ins.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Full direct GET, with the same parameters and return rules as the full doPost but without a
     * request body.
     */
    public static String doGet(String Url, String encodeType, String CookieString, String Header, Boolean isReDirects, Boolean isGetCookie, Boolean isGzip, int OutTime) {
        HttpURLConnection httpUrl = null;
        URL url = null;
        InputStream ins = null;
        String result = null;
        try {

            url = new URL(Url);
            // Without a Proxy argument, the connection uses the process's default proxy selection.
            httpUrl = (HttpURLConnection) url.openConnection();
            httpUrl.setRequestMethod("GET");
            httpUrl.setInstanceFollowRedirects(isReDirects);
            HttpURLConnection.setFollowRedirects(isReDirects);
            httpUrl.setReadTimeout(OutTime);
            httpUrl.setConnectTimeout(OutTime);
            httpUrl.setRequestProperty("Referer", Url);
            httpUrl.setRequestProperty("Accept", "*/*");
            if (!isGzip)
                httpUrl.setRequestProperty("Accept-Encoding", "identity");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            httpUrl.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpUrl.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            httpUrl.setRequestProperty("Connection", "Keep-Alive");
            if (!TextUtils.isEmpty(Header)) {
                String[] sHeader = QzoneClass.分割文本(Header, "\n");
                for (int i = 0; i < sHeader.length; i++) {
                    String[] temp = QzoneClass.分割文本(sHeader[i], ":");
                    if (temp.length > 1) httpUrl.addRequestProperty(temp[0], temp[1]);
                }
            }
            if (!TextUtils.isEmpty(CookieString))
                httpUrl.setRequestProperty("Cookie", CookieString);


            if (isReDirects) {
                if (httpUrl.getResponseCode() == 200) {
                    ins = httpUrl.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int len = 0;
                    while ((len = ins.read(data)) != -1) {
                        bos.write(data, 0, len);
                    }
                    data = bos.toByteArray();
                    result = new String(data, encodeType);
                    if (isGetCookie && httpUrl != null) {
                        List<String> cookieList = httpUrl.getHeaderFields().get("Set-Cookie");
                        if (cookieList != null) {
                            Iterator<String> iterator = cookieList.iterator();
                            StringBuffer stringBuffer = new StringBuffer();
                            //增加一个默认cookie
                            stringBuffer.append("eos_style_cookie=default; ");
                            while (iterator.hasNext()) {
                                stringBuffer.append(iterator.next().split(";")[0] + "; ");
                            }
                            SetCookies(stringBuffer.toString());
                        } else SetCookies("");
                    }
                    bos.close();
                    ins.close();
                }
            } else {
                if (httpUrl.getResponseCode() == 302 || httpUrl.getResponseCode() == 301 || httpUrl.getResponseCode() == 200) {
                    ins = httpUrl.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    int len = 0;
                    while ((len = ins.read(data)) != -1) {
                        bos.write(data, 0, len);
                    }
                    data = bos.toByteArray();
                    result = new String(data, encodeType);
                    if (isGetCookie && httpUrl != null) {
                        List<String> cookieList = httpUrl.getHeaderFields().get("Set-Cookie");
                        if (cookieList != null) {
                            Iterator<String> iterator = cookieList.iterator();
                            StringBuffer stringBuffer = new StringBuffer();
                            //增加一个默认cookie
                            stringBuffer.append("eos_style_cookie=default; ");
                            while (iterator.hasNext()) {
                                stringBuffer.append(iterator.next().split(";")[0] + "; ");
                            }
                            SetCookies(stringBuffer.toString());
                        } else SetCookies("");
                    }
                    bos.close();
                    ins.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Returns {status code, target}. The target is the Location on a 301 or 302 (as an absolute
     * URL), or Url itself on a 200; otherwise it is null. Any exception, including a null or
     * malformed Url, returns null.
     */
    public static String[] doGetlocationing(String Url) {
        String[] result = null;
        try {
            URL url = new URL(Url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");
            // These headers differ from the other request methods, including a different
            // User-Agent; no cookie or custom header is sent.
            conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36 SE 2.X MetaSr 1.0");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Redirects must not be followed, so that the 301 or 302 and its Location reach this
            // method. The static call also turns following off for later connections that do not
            // set their own flag.
            conn.setInstanceFollowRedirects(false);
            HttpURLConnection.setFollowRedirects(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Only the status and headers are used; the body is never read.
            int statusCode = conn.getResponseCode();
            // Any status other than 200, 301 or 302 gives {code, null}, so a 303 yields {"303",
            // null}.
            result = new String[]{String.valueOf(statusCode), null};
            if (statusCode == 302 || statusCode == 301) {
                //得到响应头里的Location
                String location = conn.getHeaderField("Location");
                // If Location is missing or empty, result[1] stays null and the next hop fails. A
                // relative Location is resolved against the URL asked.
                if (location != null && !location.isEmpty()) {
                    result[1] = new URL(url, location).toString();
                }
            } else if (statusCode == 200) {
                // Reporting the URL itself on a 200 is what tells doGetlocation that the chain has
                // ended.
                result[1] = Url;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }


    /**
     * Follows hops one at a time until a 200 and returns that URL. If any hop returns null, or
     * leads back to a URL already visited, the loop ends and the URL passed in is returned
     * unchanged.
     */
    public static String doGetlocation(String url) {
        // First hop. If it fails, url is returned unchanged and no loop runs.
        String[] result_location = doGetlocationing(url);
        if (result_location != null) {
            Set<String> visited = new HashSet<>();
            // The starting URL is recorded, so a redirect straight back to it counts as a cycle.
            visited.add(url);
            // Each lookup is a new request with 5000 ms timeouts. The loop stops only on a "200",
            // a failed hop or a cycle.
            while (result_location != null && !result_location[0].equals("200")) {
                // Example: A gives 302 to B, and B gives 301 back to A. B is added and fetched,
                // then adding A returns false, so result_location becomes null and A is returned.
                // A non-200 hop with no target tries to add null once, and doGetlocationing(null)
                // fails, which also ends the loop.
                result_location = visited.add(result_location[1]) ? doGetlocationing(result_location[1]) : null;
            }
            // Non-null only when the last hop returned "200", and in that case result_location[1]
            // is that hop's URL.
            if (result_location != null)
                url = result_location[1];
        }
        return url;
    }
}
