/*
 * Builds the head of an outgoing HTTP request from a template kept in Socks5ProxyConfig. The
 * public match picks the HTTPS template when requestTypeInt is 2 and the HTTP template otherwise.
 * The private match fills that template's placeholders from ParamsHelper, and the public one then
 * appends every header entry from the helper's map.
 */
package com.quareria.tinyproxy.socks5tun;

import com.quareria.tinyproxy.core.Socks5ProxyConfig;

import java.util.Map;

public class Match {

    private static final String LOG_TAG = "Match";

    public static final StringBuilder match(ParamsHelper paramsHelper, Socks5ProxyConfig config) {
        String header;
        if (paramsHelper.requestTypeInt == 2) {
            header = Match.match(Socks5ProxyConfig.HttpsHeader, paramsHelper);
        } else {
            header = Match.match(Socks5ProxyConfig.HttpHeader, paramsHelper);
        }
        StringBuilder builder = new StringBuilder();
        builder.append(header);
        for (Map.Entry<String, String> entry : paramsHelper.getHashMap().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            builder.append(key + paramsHelper.separator + value + paramsHelper.endOfLine);
        }
        // With an endOfLine of "\r\n", this extra line end after the last entry forms the empty
        // line that closes the head.
        builder.append(paramsHelper.endOfLine);

        return builder;
    }

    /**
     * Returns null for a null template. Real line breaks are removed before the backslash escapes
     * are expanded, so only escapes written as text in the template become control characters; the
     * reverse order would strip the breaks it had just made.
     */
    private static final String match(String sString, ParamsHelper paramsHelper) {
        if (sString == null) {
            return null;
        }
        sString = sString.replace("\r\n", "")
                .replace("\n", "")
                .replace("\\r", "\r")
                .replace("\\n", "\n")
                .replace("\\t", "\t")
                .replace("\\b", "\b")
                .replace("\\f", "\f")
                .replace("[M]", paramsHelper.getRequestType())
                .replace("[method]", paramsHelper.getRequestType())
                .replace("[V]", paramsHelper.getHttpVersion())
                .replace("[version]", paramsHelper.getHttpVersion());

        // On the HTTPS path [H] and [host] take the url, and [U] and [uri] stay as written.
        if (paramsHelper.requestTypeInt == 2) {
            sString = sString.replace("[H]", paramsHelper.getUrl())
                    .replace("[host]", paramsHelper.getUrl());
        } else {
            sString = sString.replace("[U]", paramsHelper.getUrl())
                    .replace("[uri]", paramsHelper.getUrl());
            // Host fallback order is url_host, then the Host value from the helper, then a fixed
            // error marker.
            if (paramsHelper.getUrl_host() != null) {
                sString = sString.replace("[H]", paramsHelper.getUrl_host())
                        .replace("[host]", paramsHelper.getUrl_host());
            } else if(paramsHelper.getHost() != null) {
                sString = sString.replace("[H]", paramsHelper.getHost())
                        .replace("[host]", paramsHelper.getHost());
            } else {
                sString = sString.replace("[H]", "未找到Host(error)")
                        .replace("[host]", "未找到Host(error)");
            }
        }
        return sString;
    }
}
