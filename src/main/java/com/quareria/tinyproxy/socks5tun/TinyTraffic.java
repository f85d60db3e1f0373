package com.quareria.tinyproxy.socks5tun;

/**
 * Process-wide counters shared by every relay thread; setters overwrite, so callers add their own
 * delta while holding the TinyTraffic.class lock, which these methods take too.
 */
public class TinyTraffic {
    private static long uptraffic = 0; //默认长度为0
    private static long downtraffic = 0; //默认长度为0

    public static synchronized void setUptraffic(long uptraffic) { //设置上行流量包
        TinyTraffic.uptraffic = uptraffic; //包大小
    }

    public static synchronized void setDowntraffic(long downtraffic) { //设置下行流量
        TinyTraffic.downtraffic = downtraffic; //包大小
    }

    public static synchronized long getUptraffic() {
        return uptraffic; //获得上行流量
    }

    public static synchronized long getDowntraffic() {
        return downtraffic; //获得下行量
    }

    public static synchronized long getTotaltraffic() {
        return uptraffic + downtraffic; //获得总流量
    }

}
