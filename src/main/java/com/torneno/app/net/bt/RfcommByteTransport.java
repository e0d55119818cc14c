/*
 * A Bluetooth RFCOMM client transport that connects to SERVICE_UUID on one device and exchanges
 * FrameCodec frames. open() connects and stores the streams, marks the session open, calls onOpen
 * and then starts a daemon reader thread. The reader decodes incoming bytes into texts for the
 * listener until end of stream, a read error, an invalid frame or close(). send() writes whole
 * frames under writeLock. Shutdown paths report through notifyClose, which delivers onClose at
 * most once per opened session.
 */
package com.torneno.app.net.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.torneno.app.net.ytp.ByteTransport;
import com.torneno.app.net.ytp.FrameCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 经典蓝牙 RFCOMM 字节流通道：手机作为客户端连到对端的 RFCOMM 服务，
 * 以 {@link FrameCodec} 分帧收发文本，实现 {@link ByteTransport}。
 */
public final class RfcommByteTransport implements ByteTransport {

    /** 固定 RFCOMM 服务 UUID。 */
    public static final UUID SERVICE_UUID =
            UUID.fromString("6c2d0f4e-8f1a-4d6b-9c3e-7b21a5de0001");

    private final BluetoothDevice device;
    /**
     * Serialises writes so frames sent from different threads are never interleaved on the stream.
     */
    private final Object writeLock = new Object();

    private Listener listener;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Volatile because the reader thread loops on it while other threads clear it in close() or
     * fail().
     */
    private volatile boolean open;
    /** 每段会话只发一次 onClose（read 循环与 close() 竞态时不重复上报）。 */
    private volatile boolean closeNotified;
    private Thread reader;

    public RfcommByteTransport(BluetoothDevice device) {
        this.device = device;
    }

    @Override public void setListener(Listener listener) { this.listener = listener; }
    @Override public String channelName() { return "蓝牙"; }
    @Override public boolean isOpen() { return open; }

    @Override
    public void open() throws IOException {
        if (device == null) throw new IOException("未选择蓝牙设备");
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
            // connect() blocks until the link is up or throws IOException.
            s.connect();
            socket = s;
            input = s.getInputStream();
            output = s.getOutputStream();
            closeNotified = false;  // 每次打开是一段新会话，其关闭要再报一次
            open = true;
            Log.i("ytp-bt", "RFCOMM 已建链 " + device.getAddress());
            // onOpen is called before the reader starts, so any onText for this session follows
            // it.
            if (listener != null) listener.onOpen();
            startReader();
        } catch (IOException e) {
            // On a failed connect the socket is closed and open stays false. No onClose is sent,
            // because no session began.
            if (s != null) {
                try { s.close(); } catch (IOException ignore) {}
            }
            open = false;
            throw e;
        }
    }

    /** 建链：先 insecure，失败再 secure，仍失败抛最后一次的异常。 */
    private BluetoothSocket connectBestEffort() throws IOException {
        String addr = "unknown";
        try { addr = device.getAddress(); } catch (SecurityException ignore) {}
        // Insecure is tried first; any failure, not only IOException, moves on to the secure
        // attempt.
        String[] modes = new String[] { "insecure", "secure" };
        IOException last = null;
        for (String mode : modes) {
            BluetoothSocket s = null;
            try {
                if ("insecure".equals(mode)) {
                    s = device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
                } else {
                    s = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                }
                s.connect();
                Log.i("ytp-bt", "RFCOMM 建链 attempt=" + mode + " ok addr=" + addr);
                return s;
            } catch (Throwable t) {
                Log.i("ytp-bt", "RFCOMM 建链 attempt=" + mode + " fail addr=" + addr
                        + " cause=" + t.getClass().getName() + ":" + t.getMessage());
                if (s != null) { try { s.close(); } catch (IOException ignore) {} }
                // Non-IOException failures are wrapped, so callers only ever see IOException.
                last = t instanceof IOException ? (IOException) t : new IOException(t);
            }
        }
        throw last == null ? new IOException("RFCOMM 建链失败") : last;
    }

    @Override
    public boolean send(String text) {
        // Returns false without writing when the transport is closed or the text cannot be
        // encoded.
        if (!open) return false;
        FrameCodec.Encoded enc = FrameCodec.encode(text);
        if (!enc.ok()) return false;
        synchronized (writeLock) {
            try {
                output.write(enc.bytes);
                output.flush();
                return true;
            } catch (IOException e) {
                // A write failure tears down the session through fail(), which reports onError and
                // then onClose.
                fail(e);
                return false;
            }
        }
    }

    @Override
    public void ping() {
    }

    @Override
    public void close(String reason) {
        Log.i("ytp-bt", "close(" + reason + ")");
        // wasOpen is captured before clearing, so a repeat close, or a close after fail(), sends
        // no second onClose. Closing the socket also unblocks the reader's read().
        boolean wasOpen = open;
        open = false;
        try { if (socket != null) socket.close(); } catch (IOException ignore) {}
        if (wasOpen) notifyClose(reason == null ? "已关闭" : reason);
    }

    private void startReader() {
        reader = new Thread(new Runnable() {
            @Override public void run() { readLoop(); }
        }, "ytp-rfcomm-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        FrameCodec.Decoder decoder = new FrameCodec.Decoder();
        // The decoder keeps partial frames between reads, so a frame split across 4096-byte chunks
        // is still delivered whole.
        byte[] buf = new byte[4096];
        try {
            while (open) {
                int n = input.read(buf);
                if (n < 0) break; // 远端关闭流 → 走 onClose("对端已断开")
                if (n == 0) continue;
                String[] texts;
                try {
                    texts = decoder.feed(buf, 0, n);
                } catch (IllegalStateException e) {
                    // An invalid frame ends the session through close(), which reports the
                    // decoder's message as the close reason.
                    close("非法帧：" + e.getMessage());
                    return;
                }
                for (String t : texts) {
                    if (listener != null) listener.onText(t);
                }
            }
            // Reached on end of stream (read() returns -1), or when the loop sees open already
            // cleared.
            open = false;
            Log.i("ytp-bt", "读循环结束：对端关闭");
            notifyClose("对端已断开");
        } catch (IOException e) {
            if (open) fail(e); // !open 说明是本端 close() 主动断开，不算异常
        }
    }

    private void fail(IOException e) {
        open = false;
        try { if (socket != null) socket.close(); } catch (IOException ignore) {}
        // The listener gets onError first, then onClose with a reason built from the exception
        // text.
        if (listener != null) listener.onError(e);
        // 经典蓝牙无 code/reason：用 IOException 文本拼一句可读断开原因。
        notifyClose("蓝牙读取失败：" + (e.getMessage() == null ? "IO" : e.getMessage()));
    }

    /** 每段会话最多发一次 onClose：read 循环的 EOF/fail 与 close() 主动退出不重复回调。 */
    private void notifyClose(String reason) {
        boolean first;
        // The check and set are done under one lock, because the reader thread and a caller of
        // close() can race to report the same session.
        synchronized (this) {
            first = !closeNotified;
            closeNotified = true;
        }
        if (first && listener != null) listener.onClose(reason);
    }
}
