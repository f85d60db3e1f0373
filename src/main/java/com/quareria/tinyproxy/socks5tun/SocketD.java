/*
 * Per-connection state used by the output relay: a 4096-byte buffer with its fill count and read
 * offset, the target host and port, and the upstream socket.
 */
package com.quareria.tinyproxy.socks5tun;

import android.util.Log;

import java.net.Socket;

public class SocketD {
    public byte[] buffer = new byte[4096];
    public int off = 0;
    public int position = 0;
    public int type = 0;
    public boolean isOther;
    public String host0;
    public int port0;
    public Socket socket;
    private final static String TAG = "SocketD";

    public static final synchronized void printf(String str) {
        Log.d(TAG, str);
    }
}
