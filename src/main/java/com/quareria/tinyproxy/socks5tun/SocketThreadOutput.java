/*
 * Relays client bytes to an upstream stream on its own thread, optionally rewriting HTTP request
 * heads on the way. Bytes already held in the SocketD buffer are sent first when no conf_model is
 * set, then each later read is handled the same way: chunks starting with "GE" go through httpmod,
 * chunks starting with "PO" go through ParamsHelper, and all others pass through raw. Each
 * forwarded chunk's read size is added to the shared upload counter, and both streams are closed
 * when input ends or fails. doConnect separately writes a CONNECT head built from HttpsHeader on
 * the SocketD socket and reads one reply line.
 */
package com.quareria.tinyproxy.socks5tun;

import android.text.TextUtils;

import com.quareria.tinyproxy.core.QzoneClass;
import com.quareria.tinyproxy.core.Socks5ProxyConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class SocketThreadOutput extends Thread {

    private InputStream in;
    private OutputStream out;
    private Socks5ProxyConfig config;
    private SocketD socketD;

    public SocketThreadOutput(InputStream in, OutputStream out, Socks5ProxyConfig config, SocketD d) {
        this.in = in;
        this.out = out;
        this.config = config;
        this.socketD = d;
    }

    private long bytelen = 0;

    /**
     * Builds the CONNECT head from the HttpsHeader template: real line breaks are dropped, escaped
     * sequences become control characters, [H]/[host] become host0:port0, [M]/[method] become
     * CONNECT and [V]/[version] become HTTP/1.1.
     */
    private void doConnect() throws IOException {
        OutputStream out = socketD.socket.getOutputStream();
        InputStream in = socketD.socket.getInputStream();
        String https = null;
        if (Socks5ProxyConfig.isHttpsDispose()) {
            https = Socks5ProxyConfig.HttpsHeader;
            if (!TextUtils.isEmpty(https)) {
                String host = socketD.host0 + ":" + socketD.port0;
                https = https.replace("\r\n", "").replace("\n", "").replace("\\r\\n", "\r\n").replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t").replace("\\b", "\b").replace("\\f", "\f").replace("[H]", host).replace("[host]", host).replace("[M]", "CONNECT").replace("[method]", "CONNECT").replace("[V]", "HTTP/1.1").replace("[version]", "HTTP/1.1");
                // The last two characters decide how the head is closed, so the template needs at
                // least two characters after substitution. A template ending in an escaped \r\n
                // (already CRLF here) gets one more CRLF, which forms the blank line; any other
                // ending gets two.
                String end = https.substring(https.length() - 2, https.length());
                if (end.equals("\r\n")) {
                    https += "\r\n";
                } else {
                    // Closes the last line; the empty line that ends the head is added below.
                    https += "\r\n";
                }
                if (!end.equals("\r\n")) {
                    https += "\r\n";
                }
            }
        }
        out.write(https.getBytes());
        out.flush();
        // Only the first line of the reply is read, and its content is not checked.
        new BufferedReader(new InputStreamReader(in)).readLine();

    }

    /**
     * Returns the whole request text with its first line replaced by the filled HttpHeader
     * template. Method, version, host and URI are all taken from the original text.
     */
    private String httpmod(String text) {
        String https = Socks5ProxyConfig.HttpHeader;
        if (!TextUtils.isEmpty(https)) {
            String method = "GET";
            // Method defaults to GET; POST is chosen when the request line starts with "POST ".
            if (text.startsWith("POST ")) {
                // Any method other than POST is sent as GET, e.g. "PUT / HTTP/1.0" yields GET and
                // HTTP/1.0.
                method = "POST";
            }
            String version = "HTTP/1.0";
            // The version is HTTP/1.1 if " HTTP/1.1" appears anywhere in the text, not only in the
            // request line; otherwise it is HTTP/1.0.
            if (text.contains(" HTTP/1.1")) {
                version = "HTTP/1.1";
            }
            // Looks for the header spelled "Host:" first and falls back to "host:" only when that
            // gives an empty result; spaces are stripped either way.
            String host = QzoneClass.explorer(text, "Host:", "\r\n").replace(" ", "");
            if (TextUtils.isEmpty(host)) {
                host = QzoneClass.explorer(text, "host:", "\r\n").replace(" ", "");
            }
            // The URI is looked up with the method and version strings as bounds, and all spaces
            // are removed from it.
            String uri = QzoneClass.getSubString(text, method, version).replace(" ", "");

            if (socketD.type == 1) { // type 为 1 时去掉 URI 中的 http://host 前缀
                String url = "http://" + host;
                uri = uri.replace(url, "");
            }
            // 是否删除某些字段
            if (!TextUtils.isEmpty(Socks5ProxyConfig.Http_Del)) {
                // Each comma-separated Http_Del entry is used as a regex prefix, and the lazy
                // "[\s\S]*?\r\n" extends each match to the nearest CRLF. For example, "X-Foo"
                // removes from "X-Foo" through the end of that line, CRLF included. Entries are
                // regexes, so their special characters act as regex syntax.
                if (Socks5ProxyConfig.Http_Del.contains(",")) {
                    String[] del = Socks5ProxyConfig.Http_Del.split(",");
                    if (del.length > 0) {
                        for (int i = 0; i < del.length; i++) {
                            String regex = del[i] + "[\\s\\S]*?\\r\\n";
                            text = text.replaceAll(regex, "");
                        }
                    }
                } else {
                    String regex = Socks5ProxyConfig.Http_Del + "[\\s\\S]*?\\r\\n";
                    text = text.replaceAll(regex, "");
                }
            }

            // 开始进行数据替换
            https = https.replace("\r\n", "");
            https = https.replace("\n", "");
            // Escapes are converted only after the template's real line breaks are removed, so
            // line structure comes from the escapes alone.
            https = https.replace("\\r\\n", "\r\n");
            https = https.replace("\\r", "\r");
            https = https.replace("\\n", "\n");
            https = https.replace("\\t", "\t");
            https = https.replace("\\b", "\b");
            https = https.replace("\\f", "\f");
            // Placeholders are filled after escape conversion, so backslashes inside method, host
            // or URI values are not turned into control characters.
            https = https.replace("[M]", method);
            https = https.replace("[method]", method);
            https = https.replace("[V]", version);
            https = https.replace("[version]", version);
            https = https.replace("[H]", host);
            https = https.replace("[host]", host);
            https = https.replace("[U]", uri);
            https = https.replace("[uri]", uri);

            // The original request line, including its CRLF, is swapped for the template;
            // String.replace changes every occurrence. Text without a CRLF makes indexOf return -1
            // and substring throw, and the callers catch this and send the raw bytes instead.
            String text0 = text.substring(0, text.indexOf("\r\n")) + "\r\n";
            text = text.replace(text0, https);
            return text;
        }
        // Callers only reach this method when HttpHeader is non-empty.
        return "";
    }

    @Override
    public void run() {
        try {
            int ret; //设置一个长度，使的可以知道读取了多少个字节
            // ISO-8859-1 maps each byte to one char and back, so bytes outside the header survive
            // the String round trip unchanged.
            Charset isoCharset = Charset.forName("ISO-8859-1");
            // Pre-buffered bytes are forwarded and counted only when conf_model is empty;
            // otherwise they are neither sent nor counted here.
            if (socketD.position != 0 && TextUtils.isEmpty(Socks5ProxyConfig.conf_model)) { // 先处理已缓存的数据
                String modinput = new String(socketD.buffer, 0, socketD.position, isoCharset);
                // Detection looks only at the first two bytes: "GE" and "PO" mark GET and POST,
                // and anything else is passed through raw.
                if (socketD.buffer[0] == 'G' && socketD.buffer[1] == 'E') { // Get代理
                    if (!TextUtils.isEmpty(Socks5ProxyConfig.HttpHeader)) { // 判断HTTP HEAD是否存在，不存在时则不作修改
                        try {
                            modinput = httpmod(modinput); // 调用修改HTTP的方法
                            out.write(modinput.getBytes(isoCharset));
                        } catch (Exception e) {
                            out.write(socketD.buffer, 0, socketD.position);
                            e.printStackTrace();
                        }
                    } else {
                        out.write(socketD.buffer, 0, socketD.position);
                    }
                } else if (socketD.buffer[0] == 'P' && socketD.buffer[1] == 'O') { // Post代理
                    if (!TextUtils.isEmpty(Socks5ProxyConfig.HttpHeader)) {
                        // POST rewriting goes through ParamsHelper; a null helper means the raw
                        // bytes are sent instead and the relay goes on.
                        ParamsHelper helper = ParamsHelper.read(new ByteArrayInputStream(socketD.buffer, 0, socketD.position), config, socketD);
                        if (helper == null) {
                            out.write(socketD.buffer, 0, socketD.position);
                        } else {
                            String newData = helper.toString();
                            out.write(newData.getBytes());
                            helper.flush(socketD.buffer, out);
                            helper.close();
                        }
                    } else {
                        out.write(socketD.buffer, 0, socketD.position);
                    }
                } else {
                    out.write(socketD.buffer, 0, socketD.position);
                }
                synchronized (TinyTraffic.class) { // relay threads add under one lock
                    // The count uses the bytes read, not the length of the rewritten output.
                    bytelen = TinyTraffic.getUptraffic() + socketD.position;
                    TinyTraffic.setUptraffic(bytelen); //计算上行流量包
                }
                socketD.off = 0; //偏移位置清零
                out.flush();
            }
            // Reads land at socketD.off, after any bytes already held in the buffer. Because off
            // is reset after each chunk, later reads start at index 0.
            while ((ret = in.read(socketD.buffer, socketD.off, 4096)) != -1) { //每次最多读取4096字节
                // ret becomes the whole valid length from index 0; e.g. an off of 10 plus 100 new
                // bytes gives 110.
                ret = ret + socketD.off; //加上已有的偏移量
                String modinput = new String(socketD.buffer, 0, ret, isoCharset);
                if (socketD.buffer[0] == 'G' && socketD.buffer[1] == 'E') {
                    if (!TextUtils.isEmpty(Socks5ProxyConfig.HttpHeader)) {
                        try {
                            modinput = httpmod(modinput);
                            out.write(modinput.getBytes(isoCharset));
                        } catch (Exception e) {
                            out.write(socketD.buffer, 0, ret);
                            e.printStackTrace();
                        }
                    } else {
                        out.write(socketD.buffer, 0, ret);
                    }
                } else if (socketD.buffer[0] == 'P' && socketD.buffer[1] == 'O') {
                    if (!TextUtils.isEmpty(Socks5ProxyConfig.HttpHeader)) {
                        ParamsHelper helper = ParamsHelper.read(new ByteArrayInputStream(socketD.buffer, 0, ret), config, socketD);
                        if (helper == null) {
                            out.write(socketD.buffer, 0, ret);
                            // continue skips the counter update and the reset of off, so this raw
                            // chunk is not added to the upload traffic.
                            continue;
                        }
                        String newData = helper.toString();
                        out.write(newData.getBytes());
                        helper.flush(socketD.buffer, out);
                        helper.close();
                    } else {
                        out.write(socketD.buffer, 0, ret);
                    }
                } else {
                    out.write(socketD.buffer, 0, ret);
                }

                synchronized (TinyTraffic.class) {
                    bytelen = TinyTraffic.getUptraffic() + ret;
                    TinyTraffic.setUptraffic(bytelen); //计算上行流量包
                }
                socketD.off = 0;
            }
            out.flush(); //把流往外释放，如果缓了就等待别人
        } catch (IOException e) {
            // 连接异常时直接关闭两端的流
        } finally { //为了关闭用的
            if (in != null) {
                try {
                    in.close(); //关闭流
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
