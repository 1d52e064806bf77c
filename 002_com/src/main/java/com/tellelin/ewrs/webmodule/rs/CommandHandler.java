package com.tellelin.ewrs.webmodule.rs;

import android.content.Context;

import com.tellelin.ewrs.webserver.HttpSession;
import com.tellelin.ewrs.webserver.IRequest;
import com.tellelin.ewrs.webserver.IResponse;

import java.io.IOException;

/**
 * One remote-support command on its request: the handler reads what the console sends through
 * the connection (transport) and answers on it.
 */
public abstract class CommandHandler {

    protected final Context context;
    protected final int cmd;
    protected final IRequest req;
    protected final IResponse resp;
    protected final HttpSession transport;

    public CommandHandler(Context ctx, int cmd, IRequest request, IResponse response) {
        this.context = ctx;
        this.cmd = cmd;
        this.req = request;
        this.resp = response;
        this.transport = response.getSession();
    }

    /** Serves the command; false when the request lacks what the command needs. */
    public abstract boolean handle() throws IOException;

    /** The answer's head: its body is the command's raw result, up to the connection's end. */
    protected void startResponse() throws IOException {
        resp.start(200, "OK", "application/octet-stream", -1);
    }
}
