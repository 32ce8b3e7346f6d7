/*
 * Integer what-codes for Handler messages; TCPManager posts MSG_RECV_DATA with received text and
 * MSG_HEARTBEAT_TIMEOUT when the peer ends the stream.
 */
package com.tellavan.iothouse.communicate;

/**
 * 常用消息常量
 */
public class Constants {
    public static class MessageID{
        public final static int MSG_CONNECT_SUCCEED = 1;
        public final static int MSG_CONNECT_FAILURE = 2;
        public final static int MSG_RECV_DATA = 3;
        public final static int MSG_ONE_SECOND = 4;
        public final static int MSG_TWO_SECOND = 5;
        public final static int MSG_HEARTBEAT_TIMEOUT = 6;
        public final static int MSG_FACE_DETECT_CLOSE = 7;
        public final static int MSG_COLOR_DETECT_CLOSE = 8;
    }
}
