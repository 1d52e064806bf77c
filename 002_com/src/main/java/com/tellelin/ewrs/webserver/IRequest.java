package com.tellelin.ewrs.webserver;

import java.io.IOException;

/** One request read by an HttpSession: its first line and headers; the body stays on the connection. */
public interface IRequest {

    String getMethod();

    /** The path without the query, index page added to a path that ends with "/". */
    String getPath();

    /** The header's value (names compare without case), or null. */
    String getHeader(String name);

    /** The body as bytes, read from the connection; null when it is longer than the server's limit. */
    byte[] readContent() throws IOException;
}
