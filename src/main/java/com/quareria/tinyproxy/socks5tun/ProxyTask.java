/*
 * Serves one accepted local client connection. sock5_check reads the first bytes and either talks
 * SOCKS5 (greeting, request, reply) or treats them as a raw HTTP request, finding the target host
 * and port either way. It then opens the upstream socket, directly or through the configured HTTP
 * or HTTPS proxy, and may send a CONNECT request first. Everything found along the way (host0,
 * port0, buffer, position, type, isOther, socket) travels in one SocketD. run relays in both
 * directions on two threads and closes both sockets once both threads end.
 */
package com.quareria.tinyproxy.socks5tun;

import android.text.TextUtils;

import com.quareria.tinyproxy.core.LocalVpnService;
import com.quareria.tinyproxy.core.QzoneClass;
import com.quareria.tinyproxy.core.Socks5ProxyConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ProxyTask implements Runnable {

    public static final String LOG_TAG = "ProxyTask";

    /**
     * SOCKS5 command codes, compared against the second byte of the client's request.
     */
    public static final byte CONNECT = 0x01;
    public static final byte BIND = 0x02;
    public static final byte UDP_ASSOCIATE = 0x03;

    private Socket socket;

    private Socks5ProxyConfig config;
    private LocalVpnService serviceTun;

    public ProxyTask(Socket socket, LocalVpnService serviceTun, Socks5ProxyConfig config) {
        this.socket = socket;
        this.serviceTun = serviceTun;
        this.config = config;
    }

    @Override
    public void run() {
        // Kept outside the try so that finally can close the upstream socket even when relaying
        // fails.
        SocketD socketD = null;
        try {
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            socketD = sock5_check(is, os, this.serviceTun, this.config);
            if (socketD != null) {
                // SocketThreadOutput also gets socketD, which carries any client bytes already
                // read into buffer, with their count in position.
                InputStream is2 = socketD.socket.getInputStream();
                OutputStream os2 = socketD.socket.getOutputStream();

                // 等待2个线程执行结束，再断开连接
                SocketThreadOutput r = new SocketThreadOutput(is, os2, config, socketD);
                // Both threads are started before either join, so data can flow both ways at once;
                // joining first would stall one direction.
                r.start();

                SocketThreadInput r2 = new SocketThreadInput(is2, os);
                r2.start();

                r.join();
                r2.join();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Closes the upstream socket first and then the client socket, whether relaying ended
            // normally or by an exception.
            if (socketD != null && socketD.socket != null) {
                try {
                    socketD.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns a SocketD with an open upstream socket, or null when there is nothing to relay. The
     * first test accepts a SOCKS5 greeting whose version byte is 5 and whose byte at index 2 is
     * 0x00 (no authentication), as in 05 01 00. The reply 05 00 selects that method.
     */
    private static final SocketD sock5_check(InputStream is, OutputStream os, LocalVpnService serviceTun, Socks5ProxyConfig config) throws IOException {
        byte[] b = new byte[4];
        is.read(b);
        SocketD socketD = new SocketD();
        Byte type;
        if (b[0] == 0x05 && b[2] == 0x00) {
            os.write(new byte[]{0x05, 0x00});
            os.flush();
            byte[] b2 = new byte[4];
            // b2 holds VER, CMD, RSV and ATYP; the address type at index 3 tells getHost how many
            // address bytes follow.
            is.read(b2);
            //读到了请求头
            //请求的命令。共分为三种：0x01表示CONNECT请求，0x02表示绑定。0x03表示UDP转发
            type = b2[1];
            socketD.host0 = getHost(b2[3], is);
            byte[] bytes = new byte[2];
            is.read(bytes);
            // The port comes as two big-endian bytes. Masking with 0xffff turns the signed short
            // into 0 to 65535, so 01 BB gives 443 and FF FF gives 65535 rather than -1.
            socketD.port0 = (ByteBuffer.wrap(bytes).asShortBuffer().get() & 0xffff);
            // 响应数据
            ByteBuffer bo = ByteBuffer.allocate(10);
            if (type != null)
                switch (type) {
                    case CONNECT:
                        try {
                            bo.put((byte) 0x05);
                            bo.put((byte) 0x00);
                            bo.put((byte) 0x00);
                            bo.put((byte) 0x01);
                            os.write(bo.array());
                            os.flush();
                            // With no conf_model, the client's first payload is read here so that
                            // its first byte can pick the route below; position holds its length,
                            // or -1 at end of stream.
                            if (TextUtils.isEmpty(Socks5ProxyConfig.conf_model)) {
                                socketD.position = is.read(socketD.buffer, 0, socketD.buffer.length);
                            }
                        } catch (IOException e) {
                            // A broken client gets no upstream.
                            e.printStackTrace();
                            return null;
                        }
                        break;
                    //绑定: not supported, so the client is closed below without an upstream
                    case BIND:
                        System.out.println("ssssssssss:BIND");
                        break;
                    case UDP_ASSOCIATE:
                        try {
                            bo.put((byte) 0x05);
                            bo.put((byte) 0x00);
                            bo.put((byte) 0x00);
                            bo.put((byte) 0x01);
                            bo.put((byte) 0x00);
                            bo.put((byte) 0x00);
                            bo.put((byte) 0x00);
                            bo.put((byte) 0x01);
                            bo.put((byte) '*');
                            bo.put((byte) ('8'));
                            os.write(bo.array());
                            os.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                }

        } else {
            // Without a SOCKS5 greeting, the four bytes already read are the start of a raw HTTP
            // request. They go to the front of buffer and up to 4092 more bytes follow them, at
            // most 4096 in total.
            System.arraycopy(b, 0, socketD.buffer, 0, 4);
            socketD.position = is.read(socketD.buffer, 4, 4092);
            // A client that closed after its first bytes gets no upstream.
            if (socketD.position == -1) {
                return null;
            }
            // position becomes the total byte count; for example, 200 bytes read after the first
            // four give 204.
            socketD.position = socketD.position + 4;
            // ISO-8859-1 maps each byte to exactly one char, so the request text lines up with
            // buffer byte for byte.
            Charset charset = Charset.forName("ISO-8859-1");
            String request = new String(socketD.buffer, 0, socketD.position, charset);
            // The host is the text between "Host: " and the line end, with spaces removed; the
            // lowercase "host:" form is tried when the first form yields nothing.
            String host0 = QzoneClass.explorer(request, "Host: ", "\r\n").replace(" ", "");
            if (TextUtils.isEmpty(host0))
                host0 = QzoneClass.explorer(request, "host:", "\r\n").replace(" ", "");
            // "example.com:8080" splits into host example.com and port 8080; a value with no colon
            // keeps the whole text as host with port 80.
            if (host0.contains(":")) {
                String[] s = host0.split(":");
                socketD.host0 = s[0];
                socketD.port0 = Integer.parseInt(s[1]);

            } else {
                // http default 80
                socketD.host0 = host0;
                socketD.port0 = 80;
            }
            // type 1 marks the raw-HTTP path. Setting type to null keeps the SOCKS command checks
            // below from matching.
            socketD.type = 1;
            type = null;
        }
        try {
            // UDP associate gets only the reply and no upstream socket; BIND gets neither.
            if (type != null && (type == UDP_ASSOCIATE || type == BIND)) {
                return null;
            }
            // -1 here means the client closed before sending its first payload.
            if (socketD.position == -1) {
                return null;
            }
            if (TextUtils.isEmpty(Socks5ProxyConfig.conf_model)) {
                // Here the first byte picks the route. 'G' or 'P' counts as HTTP unless the
                // request asks for a WebSocket upgrade, in any letter case. Anything else goes the
                // HTTPS way.
                int firstByte = socketD.buffer[0];
                // Requests starting with G or P (GET, POST, PUT and the like) are treated as plain
                // HTTP.
                if (firstByte == 'G' || firstByte == 'P') {
                    // 判断是否HTTP
                    Charset charset = Charset.forName("ISO-8859-1");
                    String request = new String(socketD.buffer, 0, socketD.position, charset);
                    // Lowercasing the whole request lets one test cover any letter case, and both
                    // spellings, with and without a space after the colon, are checked.
                    if (request.toLowerCase().contains("upgrade:websocket") || request.toLowerCase().contains("upgrade: websocket")) {
                        socketD.isOther = true;
                    }
                } else {
                    // 非http
                    socketD.isOther = true;
                }
                if (socketD.isOther) {
                    // 走HTTPS通道
                    if (Socks5ProxyConfig.isHttpsDirect()) {
                        socketD.socket = new Socket(socketD.host0, socketD.port0);
                    } else {
                        // The proxy port is parsed from config text on each connection, so a
                        // non-numeric HttpsPort throws NumberFormatException here, which this
                        // method does not catch.
                        socketD.socket = new Socket(Socks5ProxyConfig.HttpsIp, Integer.parseInt(Socks5ProxyConfig.HttpsPort));
                    }
                    // On the raw-HTTP path, position is set back to 0, so no buffered bytes are
                    // counted once the tunnel route is taken.
                    if (socketD.type == 1) {
                        socketD.position = 0;
                    }
                    if (Socks5ProxyConfig.isConnect()) {
                        // 发送CONNECT请求
                        doConnect(socketD, serviceTun, config);
                    }
                } else {
                    // socket转发
                    if (Socks5ProxyConfig.isHttpDirect()) {
                        socketD.socket = new Socket(socketD.host0, socketD.port0);
                    } else {
                        socketD.socket = new Socket(Socks5ProxyConfig.HttpIp, Integer.parseInt(Socks5ProxyConfig.HttpPort));
                    }
                }
            } else {
                // 如果不是80端口则都走HTTPS通道
                if (socketD.port0 != 80) {
                    socketD.isOther = true;
                }
                if (socketD.isOther) {
                    // 走HTTPS通道
                    if (Socks5ProxyConfig.isHttpsDirect()) {
                        socketD.socket = new Socket(socketD.host0, socketD.port0);
                    } else {
                        socketD.socket = new Socket(Socks5ProxyConfig.HttpsIp, Integer.parseInt(Socks5ProxyConfig.HttpsPort));
                    }
                    if (socketD.type == 1) {
                        socketD.position = 0;
                    }
                    if (Socks5ProxyConfig.isConnect()) {
                        // 发送CONNECT请求
                        doConnect(socketD, serviceTun, config);
                    }
                } else {
                    // socket转发
                    if (Socks5ProxyConfig.isHttpDirect()) {
                        socketD.socket = new Socket(socketD.host0, socketD.port0);
                    } else {
                        socketD.socket = new Socket(Socks5ProxyConfig.HttpIp, Integer.parseInt(Socks5ProxyConfig.HttpPort));
                    }
                }
            }
        } catch (IOException e) {
            // Any failure while opening or greeting the upstream closes it and returns null, so
            // run() skips relaying.
            e.printStackTrace();
            // Closes an upstream socket that opened but failed during the CONNECT exchange.
            if (socketD.socket != null) {
                try {
                    socketD.socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }
        return socketD;
    }

    /**
     * Reads the address that follows the SOCKS5 request header. Address type 0x01 is 4 bytes of
     * IPv4, 0x03 is a length byte followed by a domain name, and 0x04 is 16 bytes of IPv6; any
     * other type returns null.
     */
    private static final String getHost(byte b, InputStream is) throws IOException {
        String host = null;
        switch (b) {
            // IPV4
            case 0x01: {
                byte[] host0 = new byte[4];
                is.read(host0);
                host = InetAddress.getByAddress(host0).getHostAddress();
                break;
            }
            // 域名
            case 0x03: {
                // read() returns the length as 0 to 255, so a length byte 0B is followed by the 11
                // bytes of "example.com". The name is decoded with the platform default charset.
                int l = is.read();
                byte[] host0 = new byte[l];
                is.read(host0);
                host = new String(host0);
                break;
            }
            // IPV6
            case 0x04: {
                byte[] host0 = new byte[16];
                is.read(host0);
                host = InetAddress.getByAddress(host0).getHostAddress();
                break;
            }
        }
        return host;
    }

    /**
     * Sends an HTTP CONNECT for host0:port0 on the already opened upstream socket. The request
     * comes from the HttpsHeader template when HTTPS handling is on, and from a fixed default
     * otherwise.
     */
    private static final void doConnect(SocketD socketD, LocalVpnService serviceTun, Socks5ProxyConfig config) throws IOException {
        OutputStream os = socketD.socket.getOutputStream();
        InputStream is = socketD.socket.getInputStream();
        String connectString = "";
        if (Socks5ProxyConfig.isHttpsDispose()) {
            connectString = Socks5ProxyConfig.HttpsHeader;
            if (!TextUtils.isEmpty(connectString)) {
                String host = socketD.host0 + ":" + socketD.port0;
                // "\\r\\n" is replaced before the single escapes, so an escaped pair becomes one
                // CRLF rather than two separate characters.
                connectString = connectString.replace("\r\n", "")
                        .replace("\n", "")
                        .replace("\\r\\n", "\r\n")
                        .replace("\\r", "\r")
                        .replace("\\n", "\n")
                        .replace("\\t", "\t")
                        .replace("\\b", "\b")
                        .replace("\\f", "\f")
                        .replace("[H]", host)
                        .replace("[host]", host)
                        .replace("[M]", "CONNECT")
                        .replace("[method]", "CONNECT")
                        .replace("[V]", "HTTP/1.1")
                        .replace("[version]", "HTTP/1.1");
                // Both branches end the head with an empty line. A template ending "Host:
                // a:443\r\n" gains one "\r\n"; one ending "Host: a:443" gains "\r\n" here and
                // another "\r\n" below.
                String httpHeaderEnd = connectString.substring(connectString.length() - 2, connectString.length());
                if (httpHeaderEnd.equals("\r\n")) {
                    connectString += "\r\n";
                } else {
                    // Closes the last line; the empty line that ends the head is added below.
                    connectString += "\r\n";
                }
                if (!httpHeaderEnd.equals("\r\n")) {
                    connectString += "\r\n";
                }
            }
        } else {
            // For host0 example.com and port 443 this sends "CONNECT example.com:443 HTTP/1.1", a
            // Host header with the same value, the service's userAgent and an empty line.
            connectString = "CONNECT " + socketD.host0 + ":" + socketD.port0 + " HTTP/1.1\r\nHost: " + socketD.host0 + ":" + socketD.port0 + "\r\nUser-Agent: " + serviceTun.userAgent + "\r\n\r\n";
        }
        os.write(connectString.getBytes());
        os.flush();
        // Only on the SOCKS path (type 0) is the proxy's first response line consumed, and its
        // contents are not checked.
        if (socketD.type == 0) {
            BufferedReader response = new BufferedReader(new InputStreamReader(is));
            response.readLine(); // 读取响应的第一行
        }
    }

}
