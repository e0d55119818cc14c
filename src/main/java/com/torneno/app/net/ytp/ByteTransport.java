/*
 * Specifies a connection that moves whole text messages. Each received message reaches onText in
 * one piece, and a failed send shows up as a false result from send rather than as an exception.
 * isOpen and channelName let callers check the link's state and label without tracking events
 * themselves.
 */
package com.torneno.app.net.ytp;

import java.io.IOException;

/**
 * 字节链路抽象：以文本消息为单位收发，使用方不直接依赖具体的传输实现。
 *
 * <p>{@link #open()} 出错时同步抛出 IOException；运行中的状态变化通过 {@link Listener} 回调通知。
 */
public interface ByteTransport {

    /**
     * Callback set through which a transport reports what happens after open() returns: readiness,
     * each incoming message, closing with a reason, and asynchronous errors.
     */
    interface Listener {
        /** 传输已连接并就绪。 */
        void onOpen();

        /**
         * 收到文本消息。
         *
         * @param text 消息内容
         */
        void onText(String text);

        /**
         * 连接关闭。
         *
         * @param reason 关闭原因说明
         */
        void onClose(String reason);

        /**
         * 异步错误通知。
         *
         * @param e 异常
         */
        void onError(Throwable e);
    }

    /** 为传输设置监听器。 */
    void setListener(Listener listener);

    /**
     * 建立连接。
     *
     * @throws IOException 连接失败
     */
    void open() throws IOException;

    /**
     * 主动关闭连接。
     *
     * @param reason 关闭理由
     */
    void close(String reason);

    /**
     * 发送文本消息。
     *
     * @param text 文本
     * @return 是否发送成功
     */
    boolean send(String text);

    /**
     * 发送心跳。
     */
    void ping();

    /**
     * 当前连接是否已打开。
     */
    boolean isOpen();

    /**
     * 通道简短名字。
     */
    String channelName();
}
