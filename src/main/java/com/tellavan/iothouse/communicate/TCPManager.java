/*
 * Keeps one process-wide TCP connection: init connects on an AsyncTask and starts a receive
 * thread, writeMsg sends strings on further AsyncTasks, and closeConnection stops receiving and
 * closes streams and socket. The receive thread decodes each read as UTF-8 text and posts it to
 * the Handler given by setHandler. The socket, streams and flag are shared between the caller,
 * AsyncTask threads and the receive thread. Writes issued before the background connect has
 * finished are dropped, because mOutStream is still null.
 */
package com.tellavan.iothouse.communicate;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * TCP通信管理类
 */
public class TCPManager {
    private Handler handler;
    private Socket tcpSocket;
    private static TCPManager instance;
    private TCPReceiveThread tcpReceiveThread;
    private boolean recvFlag = true;
    private OutputStream mOutStream;
    private InputStream mInStream;
    /**
     * 获取TCP管理单例类
     */
    public static TCPManager getInstance(){
        // Created on first call; every later call returns the same object.
        if(instance==null){
            instance = new TCPManager();
        }
        return instance;
    }

    /**
     * TCP初始化函数
     * @param serverIp 服务器IP地址
     * @param serverPort 服务器端口
     */
    public void init(final String serverIp, final int serverPort){
        // Connecting runs off the main thread, where Android refuses network calls.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    tcpSocket = new Socket(serverIp, serverPort);
                    mOutStream = tcpSocket.getOutputStream();
                    mInStream = tcpSocket.getInputStream();
                    // Reset so that a new init after closeConnection receives again.
                    recvFlag = true;
                    tcpReceiveThread = new TCPReceiveThread();
                    tcpReceiveThread.start();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isConnected(){
        if(tcpSocket != null){
            // closeConnection nulls the socket, so this reports false afterwards.
            return tcpSocket.isConnected();
        }else{
            return false;
        }
    }

    /**
     * TCP发送数据
     * @param msg 发送的内容
     */
    public void writeMsg(final String msg){
        Log.d("tellavan321", msg);
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // Empty strings are skipped without touching the stream.
                if (msg.length() != 0) {
                    if (mOutStream != null) {
                        try {
                            // getBytes uses the platform default charset, which on Android is
                            // UTF-8.
                            mOutStream.write(msg.getBytes());
                            mOutStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * 关闭TCP连接 释放资源
     */
    public void closeConnection()
    {
        try
        {
            // Cleared first so the receive loop stops; closing the input stream also ends a
            // blocked read with an exception that the thread catches.
            recvFlag = false;
            if (mOutStream != null) {
                mOutStream.close();
                mOutStream = null;
            }
            if (mInStream != null) {
                mInStream.close();
                mInStream = null;
            }
            if (tcpSocket != null) {
                tcpSocket.close();
                tcpSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 数据接收线程 将TCP接收到的数据返回给主线程
     */
    class TCPReceiveThread extends Thread{
        @Override
        public void run() {
            try {
                Charset charset = Charset.forName("utf-8");
                while (recvFlag){
                    if(tcpSocket.isClosed()){
                        break;
                    }
                    // Each read yields at most 256 bytes and becomes its own message, so one
                    // message sent by the peer may arrive split, or several may arrive merged.
                    byte[] buffer = new byte[256];
                    int len =  mInStream.read(buffer);
                    // The robot closed the link: report it lost, as a receive timeout does.
                    if(len == -1){
                        if(handler != null){
                            handler.sendEmptyMessage(Constants.MessageID.MSG_HEARTBEAT_TIMEOUT);
                        }
                        break;
                    }
                    String msg = charset.decode(ByteBuffer.wrap(buffer, 0, len)).toString();
                    if(msg != null){
                        Log.i("tellavan", "接收数据：" + msg);
                        // The Handler delivers this on its own looper thread, usually the main
                        // thread.
                        Message message = new Message();
                        message.what = Constants.MessageID.MSG_RECV_DATA;
                        message.obj = msg;
                        if(handler != null){
                            handler.sendMessage(message);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
