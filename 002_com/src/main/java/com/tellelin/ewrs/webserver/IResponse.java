package com.tellelin.ewrs.webserver;

import java.io.IOException;

/** The answer to one request, written on the request's connection. */
public interface IResponse {

    /**
     * Writes the status line and headers. With a length below 0 the body runs until the
     * connection closes, so the connection is not kept for another request.
     */
    void start(int status, String reason, String contentType, long contentLength) throws IOException;

    boolean isStarted();

    /** The connection the answer goes out on, for answers that a module writes itself. */
    HttpSession getSession();

    /** A whole answer: status, headers and body. */
    void send(int status, String reason, String contentType, byte[] body) throws IOException;
}
