/*
 * Stand-in for the remote-assistance chat site that the help screen opens (its support portal
 * and the chat's log upload), which can't be had here. HTTP on 127.0.0.1, a port the caller picks
 * (0 for a free one); the app reaches it through the chat-site setting (GTAHelper.CHAT_SITE_PREFS).
 *   GET  /app_instance/support_center/portal?email=&ptoken=   the portal page for that user and
 *        portal token: a new chat session, its cookie "chat_session" set
 *   GET  /app_instance/support_center/chat/room              with a live session's cookie: the chat
 *        room page, which holds the session's authenticity token ("authenticity_token : '<44>'")
 *   POST /app_instance/support_center/chat/upload_started    form file_name, authenticity_token:
 *        200 when the token is the session's; the upload is expected
 *   POST /app_instance/support_center/chat/upload            multipart: the session's authenticity
 *        token and the file (attachable[uploaded_data]) after upload_started: 200, the file kept in
 *        uploads (by the session's user)
 *   GET  /app_instance/support_center/chat/end_chat_immediately   ends the session
 * Anything else, or a request without a live session, is 404 or 403.
 */
package standin.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatSiteStandIn extends LoopbackHttpStandIn {

    private static final String BASE = "/app_instance/support_center/";

    /** A chat session: who opened it, its token, whether an upload was announced. */
    public static class Session {
        public final String user;
        public final String portalToken;
        final String token;
        boolean uploadStarted;
        public volatile boolean ended;

        Session(String user, String portalToken, String token) {
            this.user = user;
            this.portalToken = portalToken;
            this.token = token;
        }
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** user of the session -> the file uploaded in it */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public ChatSiteStandIn(int port) throws IOException {
        super(port, null);
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        String id = cookie(ex.getRequestHeaders().getFirst("Cookie"));
        Session session = id == null ? null : sessions.get(id);
        if (session != null && session.ended) {
            session = null;
        }
        if (path.equals(BASE + "portal") && ex.getRequestMethod().equals("GET")) {
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
            if (query.get("ptoken") == null || query.get("ptoken").isEmpty()) {
                send(ex, 403, "text/plain", "no portal token");
                return;
            }
            id = newId();
            sessions.put(id, new Session(query.get("email"), query.get("ptoken"), newId() + newId().substring(0, 12)));
            ex.getResponseHeaders().add("Set-Cookie", "chat_session=" + id + "; Path=/");
            send(ex, 200, "text/html", "<html><body>Support for " + query.get("email") + "</body></html>");
        } else if (session == null) {
            send(ex, 403, "text/plain", "no chat session");
        } else if (path.equals(BASE + "chat/room") && ex.getRequestMethod().equals("GET")) {
            send(ex, 200, "text/html", "<html><script>var chat = { authenticity_token : '" + session.token + "' };</script></html>");
        } else if (path.equals(BASE + "chat/upload_started") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            session.uploadStarted = session.token.equals(form.get("authenticity_token"));
            send(ex, session.uploadStarted ? 200 : 403, "text/plain", "");
        } else if (path.equals(BASE + "chat/upload") && ex.getRequestMethod().equals("POST")) {
            byte[] file = upload(session, ex.getRequestHeaders().getFirst("Content-Type"), body);
            if (file == null) {
                send(ex, 403, "text/plain", "");
            } else {
                uploads.put(session.user, file);
                send(ex, 200, "application/json", "{\"success\":true}");
            }
        } else if (path.equals(BASE + "chat/end_chat_immediately")) {
            session.ended = true;
            send(ex, 200, "text/html", "");
        } else {
            send(ex, 404, "text/plain", "");
        }
    }

    /** The file of a multipart upload whose token is the session's, after upload_started; else null. */
    private static byte[] upload(Session session, String type, byte[] body) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!session.uploadStarted || b < 0) {
            return null;
        }
        String boundary = "--" + type.substring(b + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        boolean tokenOk = false;
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (headers.contains("name=\"authenticity_token\"")) {
                tokenOk = session.token.equals(content);
            } else if (headers.contains("name=\"attachable[uploaded_data]\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return tokenOk && file != null ? Arrays.copyOf(file, file.length) : null;
    }

    private static String cookie(String header) {
        if (header == null) {
            return null;
        }
        for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("chat_session")) {
                return kv[1];
            }
        }
        return null;
    }
}
