package com.tellelin.ewrs.webserver;

import java.io.IOException;

/**
 * A part of the web server that serves the requests whose path ends with its suffix
 * ("/name.suffix", see WebServer.setModule).
 */
public interface IWebModule {

    /**
     * Serves one request. Returns false when the request is not one the module serves; if no
     * answer was started then, the server answers 400.
     */
    boolean handleRequest(HttpSession session, IRequest request, IResponse response) throws IOException;

    /** A call from the app with a code and its arguments; returns 0 when done, another value when refused. */
    int ctrl(int code, int arg1, int arg2, Object data);

    /** The server stopped: the module drops what it holds. */
    void release();
}
