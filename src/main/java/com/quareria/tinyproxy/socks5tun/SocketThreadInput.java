/*
 * Copies one stream into another on its own thread, adding each chunk's size to the shared
 * download counter before writing it, and closes both streams when the input ends or an
 * IOException occurs.
 */
package com.quareria.tinyproxy.socks5tun;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SocketThreadInput extends Thread {

    private InputStream in;
    private OutputStream out;
    /**
     * Each read takes whatever is available, up to 400 KB, and exactly ret bytes are forwarded, so
     * the buffer size only limits the chunk size.
     */
    private byte[] buffer = new byte[1024 * 400];

    private long bytelen = 0;

    public SocketThreadInput(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            int ret; //设置一个长度
            while ((ret = in.read(this.buffer)) != -1) { // 读到数据就继续转发，直到流结束
                synchronized (TinyTraffic.class) { // relay threads add under one lock
                    // Getting the total, adding ret and setting it back happen in one locked step,
                    // so two relay threads cannot overwrite each other's increment.
                    bytelen = TinyTraffic.getDowntraffic() + ret; //累加本次读取的流量
                    TinyTraffic.setDowntraffic(bytelen); //统计下行流量
                }
                out.write(buffer, 0, ret); //转发读取到的数据
            }
            out.flush(); //把流往外释放，如果缓了就等待别人
        } catch (IOException e) {
            // 连接异常时直接关闭两端的流
        } finally { //为了关闭用的
            if (in != null) { //如果in 不为空 就走
                try {
                    in.close(); //关闭流
                } catch (IOException e) { //如果关不上就走这里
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
