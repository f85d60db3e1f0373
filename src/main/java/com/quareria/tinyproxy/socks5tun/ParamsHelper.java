package com.quareria.tinyproxy.socks5tun;

import com.quareria.tinyproxy.core.Socks5ProxyConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Parses a buffered HTTP request head so Match can rebuild it from the user template. The body
 * bytes that followed the head are kept as they were and written out by flush.
 */
public class ParamsHelper {

    public int requestTypeInt = 1;
    public String separator = ": ";
    public String endOfLine = "\r\n";

    private InputStream in;
    private Socks5ProxyConfig config;
    private String requestType;
    private String url;
    private String url_host;
    private String httpVersion;
    private String host;
    private Map<String, String> hashMap = new LinkedHashMap<>();
    private byte[] body;

    /**
     * Returns null when the data holds no CRLF-terminated request line of three parts or no empty
     * line closing the head.
     */
    public static ParamsHelper read(InputStream in, Socks5ProxyConfig config, SocketD socketD) {
        byte[] data;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            data = bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets.
        String text = new String(data, Charset.forName("ISO-8859-1"));
        int lineEnd = text.indexOf("\r\n");
        int headEnd = text.indexOf("\r\n\r\n");
        if (lineEnd <= 0 || headEnd < lineEnd) {
            return null;
        }
        String[] parts = text.substring(0, lineEnd).split(" ", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            return null;
        }
        ParamsHelper helper = new ParamsHelper();
        helper.in = in;
        helper.config = config;
        helper.requestType = parts[0];
        helper.url = parts[1];
        helper.httpVersion = parts[2];
        if (parts[0].equals("CONNECT")) {
            helper.requestTypeInt = 2;
        } else if (helper.url.startsWith("http://")) {
            // An absolute URL gives its host[:port]; a raw proxy request (type 1) keeps the path.
            int end = 7;
            while (end < helper.url.length() && "/?#".indexOf(helper.url.charAt(end)) < 0) {
                end++;
            }
            helper.url_host = helper.url.substring(7, end);
            if (socketD.type == 1) {
                String path = helper.url.substring(end);
                helper.url = path.startsWith("/") ? path : "/" + path;
            }
        }
        Set<String> del = new HashSet<>();
        if (Socks5ProxyConfig.Http_Del != null) {
            for (String name : Socks5ProxyConfig.Http_Del.split(",")) {
                del.add(name.trim().toLowerCase(Locale.ENGLISH));
            }
        }
        // The slice starts at the request line's CRLF, so the first piece is empty and skipped.
        for (String line : text.substring(lineEnd, headEnd).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (helper.host == null && name.equalsIgnoreCase("Host")) {
                helper.host = value;
            }
            if (!del.contains(name.toLowerCase(Locale.ENGLISH))) {
                helper.hashMap.put(name, value);
            }
        }
        helper.body = Arrays.copyOfRange(data, headEnd + 4, data.length);
        return helper;
    }

    public String getRequestType() {
        return requestType;
    }

    public String getHttpVersion() {
        return httpVersion;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl_host() {
        return url_host;
    }

    public String getHost() {
        return host;
    }

    public Map<String, String> getHashMap() {
        return hashMap;
    }

    @Override
    public String toString() {
        return Match.match(this, config).toString();
    }

    /**
     * Writes the body bytes that followed the head, unchanged. The buffer is not needed because
     * read kept its own copy.
     */
    public void flush(byte[] buffer, OutputStream out) throws IOException {
        if (body != null) {
            out.write(body);
        }
    }

    public void close() {
        body = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            in = null;
        }
    }
}
