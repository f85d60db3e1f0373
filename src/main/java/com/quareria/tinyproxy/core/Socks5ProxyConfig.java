/*
 * Holds proxy settings as public static fields: HTTP and HTTPS addresses, ports and headers,
 * excluded domains, DNS, local IP and app details. Any code reads and writes the same shared
 * values, even through Instance, since no field belongs to it. The predicates ignore these fields
 * and return fixed constants: connect and both dispose checks return true, both direct checks
 * false.
 */
package com.quareria.tinyproxy.core;

import java.util.List;

public class Socks5ProxyConfig {

    public static final Socks5ProxyConfig Instance = new Socks5ProxyConfig();

    public static String HttpIp;
    public static String HttpPort;
    public static String HttpHeader; //HTTP全域Header
    public static String HttpsIp;
    public static String HttpsPort; 
    public static String HttpsHeader;//HTTPS全域Header
    public static String Http_Del; //排除Http域名
    public static String Https_Del;//排除Https域名
    public static String DnsIp; //DNSIP
    public static String Dnsport; //DNSpost
    public static String LocalIp; //本地Ip
	public static String AppVersion;
	public static String AppName;
	public static String AppInstallID;
	public static String Apn;
	public static String Name;
	public static String conf_model;
	public static List<String> Http_Del_;
	public static List<String> Https_Del_;

    /**
     * Returns true unconditionally; no field is consulted.
     */
    public static boolean isConnect() {
        return true;
    }

    public static boolean isHttpDirect() {
        return false;
    }

    public static boolean isHttpDispose() {
        return true;
    }

    public static boolean isHttpsDirect() {
        return false;
    }

    public static boolean isHttpsDispose() {
        return true;
    }
	    
}
