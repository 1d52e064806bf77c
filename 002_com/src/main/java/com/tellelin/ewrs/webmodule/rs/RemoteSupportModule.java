package com.tellelin.ewrs.webmodule.rs;

import android.content.Context;

import com.tellelin.ewrs.ewlog;
import com.tellelin.ewrs.webserver.HttpSession;
import com.tellelin.ewrs.webserver.IRequest;
import com.tellelin.ewrs.webserver.IResponse;
import com.tellelin.ewrs.webserver.IWebModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote-support commands of a support console connected to the device's web server
 * ("/<command>.req"): "poll" gives the console the events that wait for it (one a line, then
 * forgotten), "message" shows the request's body to the user (headers Title, Style, Timeout of
 * MessageActivity) and answers the user's choice as an int, "install" takes an app package
 * (FileInstallHandler). The app asks a console for a chat with ctrl(CTRL_START_CHAT): that works
 * only while a console has polled within CONSOLE_TIMEOUT_MS.
 */
public class RemoteSupportModule implements IWebModule {

    public static final int CMD_POLL = 0;
    public static final int CMD_MESSAGE = 1;
    public static final int CMD_INSTALL_FILE = 2;

    public static final int CTRL_START_CHAT = 1;
    public static final String EVENT_CHAT = "chat";

    static final long CONSOLE_TIMEOUT_MS = 60000;

    private final List<String> events = new ArrayList<>();
    private long lastPoll = 0;

    @Override
    public boolean handleRequest(HttpSession session, IRequest request, IResponse response) throws IOException {
        String path = request.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        Context ctx = session.getServer().getContext();
        CommandHandler handler;
        if (name.equals("poll")) {
            handler = new PollHandler(ctx, request, response);
        } else if (name.equals("message")) {
            handler = new MessageHandler(ctx, request, response);
        } else if (name.equals("install")) {
            handler = new FileInstallHandler(ctx, CMD_INSTALL_FILE, request, response);
        } else {
            ewlog.trace("unknown command", name);
            return false;
        }
        return handler.handle();
    }

    @Override
    public synchronized int ctrl(int code, int arg1, int arg2, Object data) {
        if (code == CTRL_START_CHAT && lastPoll != 0
                && System.currentTimeMillis() - lastPoll <= CONSOLE_TIMEOUT_MS) {
            events.add(EVENT_CHAT);
            return 0;
        }
        return -1;
    }

    @Override
    public synchronized void release() {
        events.clear();
        lastPoll = 0;
    }

    private synchronized String takeEvents() {
        lastPoll = System.currentTimeMillis();
        StringBuilder text = new StringBuilder();
        for (String event : events) {
            text.append(event).append('\n');
        }
        events.clear();
        return text.toString();
    }

    private class PollHandler extends CommandHandler {
        PollHandler(Context ctx, IRequest request, IResponse response) {
            super(ctx, CMD_POLL, request, response);
        }

        @Override
        public boolean handle() throws IOException {
            resp.send(200, "OK", "text/plain", takeEvents().getBytes("UTF-8"));
            return true;
        }
    }

    private static class MessageHandler extends CommandHandler {
        MessageHandler(Context ctx, IRequest request, IResponse response) {
            super(ctx, CMD_MESSAGE, request, response);
        }

        @Override
        public boolean handle() throws IOException {
            byte[] body = req.readContent();
            if (body == null) {
                return false;
            }
            String style = req.getHeader("Style");
            String timeout = req.getHeader("Timeout");
            int result = MessageActivity.showMessage(context, new String(body, "UTF-8"), req.getHeader("Title"),
                    style == null ? MessageActivity.MB_OK : Integer.parseInt(style),
                    timeout == null ? -1 : Integer.parseInt(timeout), 0);
            startResponse();
            transport.writeInt(result);
            return true;
        }
    }
}
