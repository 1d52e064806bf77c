/*
 * Serves one connection on its own thread through an HttpSession, calling handleRequest again
 * while it returns 0 and endRequest returns true.
 */
package com.tellelin.ewrs.webserver;

import com.tellelin.ewrs.ewlog;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class WorkerThread extends Thread {
    protected int max_keep_alive = 100;
    protected HttpSession session;

    public WorkerThread(WebServer svr, SocketChannel ch) {
        this.session = new HttpSession(svr, ch);
    }

    @Override
    public void run() {
        int code = 0;
        try {
            do {
                code = this.session.handleRequest();
                // A nonzero code leaves the loop early, and only then does the thread reach the
                // final endRequest and close below.
                if (code != 0) {
                    break;
                } // if

            } while (this.session.endRequest());

            // Here code is 0, so the loop ended because endRequest returned false, and the thread
            // returns without calling close.
            if (code == 0) {
                ewlog.trace("endRequest failed...");
                return;
            } // if
        } catch (IOException e) {
            ewlog.trace("IOException, work thread exit...");
            this.session.close();
            return;
        } catch (Exception e) {
            ewlog.error(e);
            ewlog.error(e);
            ewlog.trace("work thread exit...");

            this.session.close();
            return;
        } // try

        this.session.endRequest();
        this.session.close();
        ewlog.trace("work thread exit...");
    }

}
