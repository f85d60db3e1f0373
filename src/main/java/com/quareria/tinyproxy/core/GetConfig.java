package com.quareria.tinyproxy.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.quareria.tinyproxy.AngApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class GetConfig {
    /**
     * Reads the whole config file as UTF-8 and looks up name in it. Returns null when the file is
     * missing or reading it throws an IOException.
     */
    public static String getConfig(String name) {

        try {
            FileInputStream fis = new FileInputStream(QzoneClass.读取设置(AngApplication.Companion.getApp(),  "FilePath"));

            try {
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                String config = new String(buffer, "UTF-8");
                fis.close();
                // A name containing a double quote is passed with '"' as the delimiter; any other
                // name uses ';'.
                if (name.contains("\"")) {
                    config = QzoneClass.explorer(config, name, "\"");
                } else {
                    config = QzoneClass.explorer(config, name, ";");
                }
                return config;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Same lookup as getConfig, but on text the caller supplies, so no file is read.
     */
    public static String getV2Config(String content, String name) {
        if (name.contains("\"")) {
            content = QzoneClass.explorer(content, name, "\"");
        } else {
            content = QzoneClass.explorer(content, name, ";");
        }
        return content;
    }

    /**
     * Returns the whole config file as UTF-8 text. Any exception is caught, and the result is then
     * the empty string rather than null.
     */
    public static String getTiny() {
        String config = "";
        try {
            FileInputStream fis = new FileInputStream(QzoneClass.读取设置(AngApplication.Companion.getApp(),  "FilePath"));
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            config = new String(buffer, "UTF-8");
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Returns the full text of httpdns.conf under the app's data directory, or null on any
     * exception.
     */
    public static String getHttpDns(Context context) {
        try {
            FileInputStream fis = new FileInputStream(context.getApplicationInfo().dataDir + "/tinyCore/httpdns.conf");

            try {
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                String config = new String(buffer, "UTF-8");
                fis.close();
                return config;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

	}
	
	/**
	 * Returns the active network's extra info. When there is no active network,
	 * getActiveNetworkInfo returns null, and the resulting exception is caught so the method
	 * returns null.
	 */
	public static String getAPN(Context context) {
        try {
			if(!TextUtils.isEmpty(getLocalIp()))
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo().getExtraInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getLocalIp(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "0.0.0.0";
    }
}
