/*
 * Runs a single local SOCKS5 listener and hands each accepted connection to a ProxyTask. start
 * first stops any running instance, takes the config from the VPN service, binds a loopback server
 * socket and starts one thread that accepts connections and runs each ProxyTask on a cached thread
 * pool. stop shuts the pool down, closes the server socket and interrupts the accept thread.
 * Closing the server socket makes the blocked accept throw, which ends the accept thread.
 */
package com.quareria.tinyproxy.socks5tun;

import android.util.Log;

import com.quareria.tinyproxy.core.LocalVpnService;
import com.quareria.tinyproxy.core.Socks5ProxyConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Socket5Proxy {

    public static final String LOG_TAG = "Socket5Proxy";

    /**
     * The same port number is encoded in ProxyTask's UDP associate reply.
     */
    private static final int LISTEN_PORT = 10808;

    private static final Socket5Proxy socket5Proxy = new Socket5Proxy();

    private ServerSocket serverSocket;
    private ExecutorService executorService;
    private Thread thread;

    private Socks5ProxyConfig config;
    private LocalVpnService serviceTun;

    private Socket5Proxy() {}

    public static final Socket5Proxy getInstance() {
        return socket5Proxy;
    }

    /**
     * Calling stop first frees the port from an earlier run before rebinding. If getConfig throws,
     * config keeps its earlier value, or null on the first start.
     */
    public void start(LocalVpnService serviceTun, boolean sux) {
        Log.d(LOG_TAG, "start()");
        stop();
        try {
            this.config = serviceTun.getConfig();
        }catch ( Exception ex) {
            ex.printStackTrace();
        }
        this.serviceTun = serviceTun;
        try {
            // Binding to the loopback address means only processes on the device can connect; up
            // to 50 pending connections can queue.
            serverSocket = new ServerSocket(LISTEN_PORT, 50, InetAddress.getLoopbackAddress());
            // A cached pool gives each active connection its own thread and reuses idle ones, so
            // relays don't wait on each other.
            executorService = Executors.newCachedThreadPool();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first connection is handled the same way as every later one in the
                        // loop.
                        Socket socket = serverSocket.accept();
                        if (socket != null) {
                            executorService.execute(new ProxyTask(socket, serviceTun, config));
                        }
                        while (true) {
                            socket = serverSocket.accept();
                            if(socket == null) {
                                break;
                            }
                            executorService.execute(new ProxyTask(socket, serviceTun, config));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
            // The caller reports a start whose port can't be had as failed.
            throw new IllegalStateException(e);
        }

    }

    public void stop() {
        Log.d(LOG_TAG, "stop()");
        if (executorService != null) {
            // shutdown stops new tasks from being accepted; ProxyTasks already running carry on
            // until their relays end.
            executorService.shutdown();
        }
        if (serverSocket != null) {
            try {
                // Closing the socket makes the accept thread's blocked accept throw, which ends
                // its loop.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (thread != null) {
            thread.interrupt();
        }
    }
}
