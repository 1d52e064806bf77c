/*
 * Runs a blocking TCP accept loop and gives each accepted connection its own WorkerThread, which
 * shares this server's SessionMgr and ModuleMgr. runServer blocks its caller until stopServer,
 * called from another thread, clears the volatile running flag and then connects once to wake the
 * pending accept. The loop then closes that wake-up socket and the listening channel, and clears
 * both managers.
 */
package com.tellelin.ewrs.webserver;

import android.content.Context;

import com.tellelin.ewrs.ewlog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class WebServer {
    /**
     * Volatile so that the accept loop sees a change made by stopServer on another thread.
     */
    public volatile boolean is_server_running = false;

    protected Context context;
    protected String server_host;
    protected int server_port;
    protected int server_backlog;

    protected SessionMgr session_mgr = new SessionMgr();
    protected ModuleMgr module_mgr = new ModuleMgr();

    public int max_keep_alive = 100;
    public int keep_alive_timeout = 30;
    public int limit_post_length = 10240;
    public String index_page = "index.htm";

    public WebServer(Context ctx, String server_host, int server_port, int server_backlog) {
        this.context = ctx;
        this.server_host = server_host;
        this.server_port = server_port;
        this.server_backlog = server_backlog;
    }

    public WebServer(Context ctx) {
        // The defaults bind to the loopback address only, on port 1080, with a backlog of 10
        // pending connections.
        this(ctx, "127.0.0.1", 1080, 10);
    }

    public Context getContext() {
        return this.context;
    }

    public SessionMgr getSessionMgr() {
        return this.session_mgr;
    }

    public ModuleMgr getModuleMgr() {
        return this.module_mgr;
    }

    public void setModule(String suffix, IWebModule module) {
        this.module_mgr.setModule(suffix, module);
    }

    public IWebModule getModule(String suffix) {
        return this.module_mgr.getModule(suffix);
    }

    public void runServer() throws IOException {
        InetSocketAddress sa = new InetSocketAddress(this.server_host, this.server_port);
        ServerSocketChannel server_channel = ServerSocketChannel.open();

        server_channel.socket().bind(sa, this.server_backlog);

        // This is set only after the bind succeeds, so a stopServer call made before this point is
        // overwritten and the loop keeps running.
        this.is_server_running = true;

        while (this.is_server_running) {
            SocketChannel client_channel = server_channel.accept();

            ewlog.trace("accept a connection...");

            // Rechecked after accept because the connection that woke accept may be the one opened
            // by stopServer; that connection is closed here instead of getting a worker.
            if (this.is_server_running) {
                WorkerThread thread = new WorkerThread(this, client_channel);
                thread.start();
            } else {
                try {
                    client_channel.close();
                } catch (IOException e) {
                }
            } // if
        } // while

        server_channel.close();

        this.session_mgr.clear();
        this.module_mgr.clear();
    }

    public void stopServer() {
        this.is_server_running = false;

        // connect once to unblock the pending accept()
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(this.server_host, this.server_port), 3000);
            s.close();
        } catch (IOException e) {
        }

    }

}
