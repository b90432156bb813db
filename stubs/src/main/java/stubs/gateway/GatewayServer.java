// Messenger gateway stand-in: a small local HTTP server that replaces the operator's messenger/mail gateway
// the messenger program (001_unnamed) signs in to. Transport as the program's Callback/ServerEventDispatcher use it:
// POST / with <req sid='T'>requests</req>, answer <r>queued events</r> (X-Session header on sign-in).
// Users, rosters and seed mail come from gateway/users.txt; all state is kept in memory.
// Test-only control (never sent by the program): /test/buildUpdate, /test/failNextSend, /test/kick, /test/send, /test/mail,
// /test/picture, /test/settings, /test/autoSubscription (see test()); photo uploads: GET /spaces?usn=U[&n=N].
package stubs.gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GatewayServer {
    static final String[] FOLDERS = {"inbox", "sentitems", "deleteditems", "Junk E-Mail"};
    static final String BAD_LOGIN = "1002", FAIL = "0", NOT_ONLINE = "350";
    static final long TIMEOUT = 120000;

    static class User {
        String id, usn, pwd, dsn, stt, sts = "OFF"; int rosterSync; byte[] picture; boolean failNextSend, autoSubscription; Session session;
        Map<String, String> groups = new LinkedHashMap<>(), settings = new TreeMap<>();
        Map<String, Entry> roster = new LinkedHashMap<>(); Set<String> pending = new LinkedHashSet<>();
        Map<String, Folder> folders = new LinkedHashMap<>(); Map<String, Upload> uploads = new HashMap<>();
        Map<String, List<Att>> outAtts = new HashMap<>(); List<Att> spaces = new ArrayList<>();
    }
    static class Entry { String gid, first = "", last = "", quick = "", email = "", phone = "", location = "", birth = ""; boolean bld; }
    static class Session { String token; User user; Deque<String> queue = new ArrayDeque<>(); long seen = System.currentTimeMillis(); }
    static class Chat { String id; int sync = 1; Set<User> att = new LinkedHashSet<>(); }
    static class Transfer { String id, fileName; Chat chat; User from; long size = -1, done; boolean accepted; Set<User> offered = new LinkedHashSet<>(), to = new LinkedHashSet<>(); }
    static class Att { String id, name, caption; byte[] data; }
    static class Upload { Att att; int size; String msg; ByteArrayOutputStream buf = new ByteArrayOutputStream(); }
    static class Mail {
        String id, from, fromName, to = "", cc = "", bcc = "", subject, body; long date = System.currentTimeMillis();
        boolean read; int seq, bodySent; List<Att> atts = new ArrayList<>();
        Mail copy() { Mail m = new Mail(); m.id = id; m.from = from; m.fromName = fromName; m.to = to; m.cc = cc; m.bcc = bcc;
            m.subject = subject; m.body = body; m.date = date; m.atts = atts; return m; }
    }
    static class Folder {
        String id; int seq; List<Mail> mails = new ArrayList<>(); Map<String, Integer> gone = new LinkedHashMap<>();
        void add(Mail m) { m.seq = ++seq; gone.remove(m.id); mails.add(m); }
        void remove(Mail m) { mails.remove(m); gone.put(m.id, ++seq); }
        Mail get(String id) { for (Mail m : mails) if (m.id.equals(id)) return m; return null; }
    }

    final List<User> users = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Chat> chats = new HashMap<>();
    final Map<String, Transfer> transfers = new HashMap<>();
    int next = 1000;
    String host = "127.0.0.1";
    HttpServer http; ExecutorService pool;

    public GatewayServer() throws IOException {
        List<String[]> mails = new ArrayList<>(), contacts = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(GatewayServer.class.getResourceAsStream("/gateway/users.txt"), UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f[0].equals("mail")) { mails.add(f); continue; }
                User u = new User(); u.id = String.valueOf(101 + users.size()); u.usn = f[0]; u.pwd = f[1]; u.dsn = f[2]; u.stt = f[3];
                for (String g : f[4].split(",")) if (g.contains("=")) u.groups.put(g.split("=")[0], g.split("=")[1]);
                for (String t : FOLDERS) { Folder fo = new Folder(); fo.id = t; u.folders.put(t, fo); }
                users.add(u); contacts.add(f);
            }
        }
        for (String[] f : contacts)
            for (String c : f[5].split(",")) if (c.contains("=")) entry(byUsn(f[0]), byUsn(c.split("=")[0])).gid = c.split("=")[1];
        for (String[] f : mails) {
            Mail m = new Mail(); m.id = "m" + (++next); m.to = f[1]; m.from = f[2]; m.fromName = f[3]; m.subject = f[4]; m.body = f[5];
            if (f.length > 7) m.atts.add(att("1", f[6], f[7].getBytes(UTF_8)));
            byUsn(f[1]).folders.get("inbox").add(m);
        }
    }

    public GatewayServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool = Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        GatewayServer g = new GatewayServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Messenger gateway stand-in listening on 127.0.0.1:" + g.port());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes(), out;
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String p : raw.split("&")) { int e = p.indexOf('='); if (e > 0) q.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), UTF_8)); }
            Headers h = ex.getResponseHeaders();
            synchronized (this) {
                if (ex.getRequestHeaders().getFirst("Host") != null) host = ex.getRequestHeaders().getFirst("Host");
                if (path.startsWith("/test/")) out = test(path.substring(6), q, body, h);
                else if (path.equals("/spaces")) out = spaces(byUsn(q.get("usn")), q.get("n"), h);
                else { h.set("Content-Type", "text/xml; charset=UTF-8"); out = exchange(new String(body, UTF_8), h); }
            }
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
            if (out != null) ex.getResponseBody().write(out);
        } finally { ex.close(); }
    }

    // ---- one exchange of the program: requests in, the session's queued events out ----
    byte[] exchange(String req, Headers resp) {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values())) if (now - s.seen > TIMEOUT) signOut(s.user);
        List<Map<String, String>> els = parse(req);
        Session s = null;
        for (Map<String, String> m : els) if (m.get("#").equals("req")) s = sessions.get(a(m, "sid"));
        StringBuilder out = new StringBuilder();
        boolean tokenFailed = false;
        for (Map<String, String> m : els) {
            String n = m.get("#");
            if (n.equals("req")) continue;
            if (n.equals("login") || n.equals("loginToken")) {
                Session ns = n.equals("login") ? login(m, out) : sessions.get(a(m, "token"));
                if (ns != null && n.equals("loginToken")) { ns.queue.clear(); welcome(ns.user); }
                tokenFailed = ns == null && n.equals("loginToken");
                if (ns != null) { s = ns; resp.set("X-Session", s.token); }
            } else if (s == null || s.user.session != s) {
                out.append(el("connectionLost", "reason", "SessionExpired"));
                break;
            } else {
                s.seen = now;
                request(s.user, n, m);
            }
        }
        if (s != null) while (!s.queue.isEmpty()) out.append(s.queue.poll());
        if (out.length() == 0 && tokenFailed) return "<r/>".getBytes(UTF_8);
        return ("<r>" + (out.length() == 0 ? "<pong/>" : out) + "</r>").getBytes(UTF_8);
    }

    Session login(Map<String, String> m, StringBuilder out) {
        User u = byUsn(a(m, "usn"));
        if (u == null || !u.pwd.equals(a(m, "pwd"))) { out.append(el("connectionFailed", "reason", BAD_LOGIN)); return null; }
        if (u.session != null) sessions.remove(u.session.token);
        Session s = new Session(); s.user = u; s.token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(s.token, s); u.session = s;
        u.sts = a(m, "sts").isEmpty() ? "ONL" : a(m, "sts");
        welcome(u);
        presenceToWatchers(u);
        return s;
    }

    void welcome(User u) {
        Calendar c = Calendar.getInstance();
        push(u, el("connected", "pwd", "", "serverTime", c.get(Calendar.YEAR) + "/" + c.get(Calendar.MONTH) + "/" + c.get(Calendar.DAY_OF_MONTH)
                + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND)));
        push(u, profile(u));
        roster(u);
        for (String p : u.pending) push(u, el("newAuthRequest", "usn", byId(p).usn, "dsn", byId(p).dsn));
    }

    void signOut(User u) {
        if (u.session != null) sessions.remove(u.session.token);
        u.session = null; u.sts = "OFF";
        for (Chat c : new ArrayList<>(chats.values())) if (c.att.contains(u)) leave(u, c);
        transfers.values().removeIf(t -> t.from == u);
        presenceToWatchers(u);
    }

    void request(User u, String n, Map<String, String> m) {
        User t; Entry e; Chat c; Transfer tr; Mail mail; Folder f;
        switch (n) {
            case "logout": signOut(u); break;
            case "syncContacts": roster(u); break;
            case "addContact":
                t = byUsn(a(m, "usn").isEmpty() ? a(m, "email") : a(m, "usn"));
                if (t == null || t == u) { push(u, el("addContactFailed", "usn", a(m, "usn"), "reason", FAIL)); break; }
                e = entry(u, t);
                e.gid = u.groups.isEmpty() ? "" : u.groups.keySet().iterator().next();
                e.first = a(m, "firstName"); e.last = a(m, "lastName"); e.quick = a(m, "quickName");
                e.email = a(m, "email"); e.phone = a(m, "phone"); e.location = a(m, "location");
                push(u, el("contactSyncList", "syncId", ++u.rosterSync, contact(u, t)));
                if (!t.roster.containsKey(u.id) && t.pending.add(u.id)) push(t, el("newAuthRequest", "usn", u.usn, "dsn", u.dsn));
                break;
            case "acceptAuthRequest":
                t = byUsn(a(m, "usn"));
                if (t == null) break;
                u.pending.remove(t.id);
                if (!u.roster.containsKey(t.id)) {
                    entry(u, t).gid = u.groups.isEmpty() ? "" : u.groups.keySet().iterator().next();
                    push(u, el("contactSyncList", "syncId", ++u.rosterSync, contact(u, t)));
                }
                if (t.roster.containsKey(u.id)) push(t, presence(t, u));
                break;
            case "denyAuthRequest":
                t = byUsn(a(m, "usn"));
                if (t == null || !u.pending.remove(t.id)) push(u, el("denyAuthRequestFailed", "usn", a(m, "usn"), "reason", FAIL));
                break;
            case "allowContact": case "blockContact":
                t = byId(a(m, "id"));
                if (t == null) t = byUsn(a(m, "id"));
                if (t == null || t == u) break;
                u.pending.remove(t.id);
                if (!u.roster.containsKey(t.id)) entry(u, t).gid = u.groups.isEmpty() ? "" : u.groups.keySet().iterator().next();
                u.roster.get(t.id).bld = n.equals("blockContact");
                push(u, el("contactSyncList", "syncId", ++u.rosterSync, contact(u, t)));
                if (t.roster.containsKey(u.id)) push(t, presence(t, u));
                break;
            case "removeContact":
                t = byId(a(m, "id"));
                if (t == null || u.roster.remove(t.id) == null) { push(u, el("removeContactFailed", "id", a(m, "id"), "reason", FAIL)); break; }
                push(u, el("removeContactSucceed", "id", t.id));
                if (t.roster.containsKey(u.id)) push(t, presence(t, u));
                break;
            case "modifyContact":
                t = byId(a(m, "id"));
                if (t == null || (e = u.roster.get(t.id)) == null) { push(u, el("modifyContactFailed", "usn", a(m, "usn"), "reason", FAIL)); break; }
                e.first = m.getOrDefault("firstName", e.first); e.last = m.getOrDefault("lastName", e.last);
                e.quick = m.getOrDefault("quickName", e.quick); e.email = m.getOrDefault("email", e.email);
                e.phone = m.getOrDefault("phone", e.phone); e.location = m.getOrDefault("location", e.location);
                e.birth = m.getOrDefault("birthDate", e.birth);
                push(u, el("contactSyncList", "syncId", ++u.rosterSync, contact(u, t)));
                break;
            case "setStatus": u.sts = a(m, "sts"); presenceToWatchers(u); break;
            case "modifyProfile":
                u.dsn = m.getOrDefault("displayName", u.dsn); u.stt = m.getOrDefault("personalStatus", u.stt);
                push(u, profile(u)); presenceToWatchers(u); break;
            case "getProfile": push(u, profile(u)); break;
            case "getContact":
                t = byId(a(m, "id"));
                if (t == null) { push(u, el("getContactFailed", "id", a(m, "id"), "reason", FAIL)); break; }
                e = u.roster.getOrDefault(t.id, new Entry());
                push(u, el("contactInfo", "id", t.id, "firstName", e.first, "lastName", e.last, "location", e.location, "birthDate", e.birth,
                        "phone", e.phone, "email", e.email.isEmpty() ? t.usn : e.email, "quickName", e.quick,
                        "spaceurl", spaceUrl(t), "spacegleam", String.valueOf(!t.spaces.isEmpty())));
                break;
            // ---- chat ----
            case "inviteContact":
                t = byId(a(m, "cti"));
                c = m.containsKey("chatId") ? chats.get(a(m, "chatId")) : null;
                boolean ok = t != null && t != u && t.session != null && !(t.roster.containsKey(u.id) && t.roster.get(u.id).bld);
                if (!m.containsKey("chatId")) {
                    if (!ok) { push(u, el("inviteContactFailed", "cti", a(m, "cti"), "reason", NOT_ONLINE)); break; }
                    c = new Chat(); c.id = "c" + (++next); c.att.add(u); chats.put(c.id, c);
                } else if (!ok || c == null || !c.att.contains(u)) {
                    push(u, el("inviteContactFailed", "cti", a(m, "cti"), "chatId", a(m, "chatId"), "reason", NOT_ONLINE)); break;
                } else if (!c.att.contains(t)) c.sync++;
                if (c.att.contains(t)) { push(u, el("inviteContactSucceed", "cti", t.id, "csi", c.id, "syncId", c.sync)); break; }
                for (User o : c.att) if (o != u) push(o, el("newAttendee", "chatId", c.id, "syncId", c.sync, "id", t.id, "dsn", knows(o, t) ? null : t.dsn));
                c.att.add(t);
                push(u, el("inviteContactSucceed", "cti", t.id, "csi", c.id, "syncId", c.sync));
                push(t, el("newChat", "id", c.id, "syncId", c.sync, "from", u.id, "dsn", knows(t, u) ? null : u.dsn));
                if (c.att.size() > 2) {
                    StringBuilder b = new StringBuilder();
                    for (User o : c.att) if (o != t) b.append(el("attendee", "id", o.id, "dsn", knows(t, o) ? null : o.dsn));
                    push(t, el("chat", "id", c.id, "syncId", c.sync, b.toString()));
                }
                break;
            case "sendMessage":
                c = chats.get(a(m, "csi"));
                int sent = 0;
                if (c != null && c.att.contains(u))
                    for (User o : c.att) if (o != u && o.session != null) {
                        push(o, el("newMessage", "csi", c.id, "syncId", c.sync, "cti", u.id, "txt", a(m, "txt"), "dsn", knows(o, u) ? null : u.dsn));
                        sent++;
                    }
                if (sent == 0) push(u, el("sendMessageFailed", "csi", a(m, "csi"), "txt", a(m, "txt"), "reason", NOT_ONLINE));
                break;
            case "leaveChat":
                c = chats.get(a(m, "chatId"));
                if (c != null && c.att.contains(u)) leave(u, c);
                break;
            case "newFileTransfer":
                c = chats.get(a(m, "chatId"));
                tr = new Transfer(); tr.id = "t" + (++next); tr.chat = c; tr.from = u; tr.fileName = a(m, "fileName");
                if (c != null) for (User o : c.att) if (o != u && o.session != null) tr.offered.add(o);
                if (tr.offered.isEmpty()) { push(u, el("newFileTransferFailed", "chatId", a(m, "chatId"), "fileName", tr.fileName, "reason", NOT_ONLINE)); break; }
                transfers.put(tr.id, tr);
                for (User o : tr.offered) push(o, el("newFileTransfer", "chatId", c.id, "syncId", c.sync, "fromId", u.id, "transferId", tr.id,
                        "fileName", tr.fileName, "size", a(m, "size"), "dsn", knows(o, u) ? null : u.dsn));
                break;
            case "acceptFileTransfer":
                if ((tr = transfers.get(a(m, "transferId"))) == null || !tr.offered.contains(u)) break;
                tr.to.add(u);
                if (!tr.accepted) push(tr.from, el("fileTransferAccepted", "chatId", tr.chat.id, "fileName", tr.fileName, "transferId", tr.id));
                tr.accepted = true;
                break;
            case "denyFileTransfer":
                if ((tr = transfers.get(a(m, "transferId"))) == null || !tr.offered.remove(u)) break;
                push(tr.from, el("fileTransferDenied", "chatId", tr.chat.id, "fileName", tr.fileName));
                if (tr.offered.isEmpty()) transfers.remove(tr.id);
                break;
            case "cancelFileTransfer":
                if ((tr = transfers.remove(a(m, "transferId"))) == null) break;
                Set<User> parties = new LinkedHashSet<>(tr.offered); parties.add(tr.from); parties.remove(u);
                for (User o : parties) push(o, el("fileTransferCanceled", "chatId", tr.chat.id, "syncId", tr.chat.sync, "transferId", tr.id));
                break;
            case "startFileTransfer": case "fileTransferData":
                if ((tr = transfers.get(a(m, "transferId"))) == null || tr.from != u) break;
                for (User o : tr.to) push(o, relay(m));
                if (n.equals("startFileTransfer")) tr.size = num(a(m, "size"));
                else tr.done += b64(a(m, "data")).length;
                if (tr.size >= 0 && tr.done >= tr.size) {
                    transfers.remove(tr.id);
                    String done = el("fileTransferCompleted", "chatId", tr.chat.id, "transferStatus", "0", "transferId", tr.id);
                    push(u, done);
                    for (User o : tr.to) push(o, done);
                }
                break;
            // ---- pictures and mail attachments (header element, then base64 chunks) ----
            case "newProfilePicture": upload(u, "p", "picture", null, m); break;
            case "uploadSpacesPicture": upload(u, "s", a(m, "fileName"), null, m); break;
            case "newMailAttachment": upload(u, "m" + a(m, "messageId") + "/" + a(m, "attId"), a(m, "fileName"), a(m, "messageId"), m); break;
            case "profilePictureData": data(u, "p", m); break;
            case "spacesPictureData": data(u, "s", m); break;
            case "mailAttachmentData": data(u, "m" + a(m, "messageId") + "/" + a(m, "attId"), m); break;
            // ---- mail ----
            case "syncMailFolders":
                StringBuilder fl = new StringBuilder();
                for (Folder fo : u.folders.values()) fl.append(el("mailFolder", "syncId", "0", "id", fo.id, "displayName", fo.id));
                push(u, el("mailFolderList", fl.toString()));
                break;
            case "syncMailMessages":
                if ((f = u.folders.get(a(m, "folderId"))) == null) { push(u, el("syncMailMessagesFailed", "folderId", a(m, "folderId"), "reason", FAIL)); break; }
                long since = num(a(m, "syncId"));
                StringBuilder ml = new StringBuilder();
                for (Map.Entry<String, Integer> g : f.gone.entrySet()) if (g.getValue() > since) ml.append(el("mailMessage", "id", g.getKey(), "objectStatus", "DLT"));
                for (Mail x : f.mails) if (x.seq > since) {
                    Calendar d = Calendar.getInstance(); d.setTimeInMillis(x.date);
                    ml.append(el("mailMessage", "id", x.id, "dateSent", d.get(Calendar.YEAR) + "," + (d.get(Calendar.MONTH) + 1) + "," + d.get(Calendar.DAY_OF_MONTH)
                            + "," + d.get(Calendar.HOUR_OF_DAY) + "," + d.get(Calendar.MINUTE) + "," + d.get(Calendar.SECOND), "read", x.read,
                            "size", size(x), "hasAttachments", !x.atts.isEmpty(), "subject", x.subject, "fromName", x.fromName, "fromEmail", x.from));
                }
                push(u, el("mailMessageList", "syncId", f.seq, "folderId", f.id, ml.toString()));
                break;
            case "getMailMessage":
                if ((mail = find(u, a(m, "folderId"), a(m, "id"))) == null) {
                    push(u, el("getMailMessageFailed", "reason", FAIL, "folderId", a(m, "folderId"), "messageId", a(m, "id"))); break;
                }
                String fid = a(m, "folderId");
                if (!a(m, "rest").equals("true")) {
                    mail.bodySent = 0;
                    push(u, el("mailMessageRecipient", "folderId", fid, "id", mail.id, "type", "TO", "isTruncated", "false", "emailList", mail.to));
                    if (!mail.cc.isEmpty()) push(u, el("mailMessageRecipient", "folderId", fid, "id", mail.id, "type", "CC", "isTruncated", "false", "emailList", mail.cc));
                    if (!mail.atts.isEmpty()) {
                        StringBuilder al = new StringBuilder();
                        for (Att x : mail.atts) al.append(el("mailAttachment", "attId", x.id, "filename", x.name, "size", x.data.length,
                                "contentType", Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(x.name), "application/octet-stream"), "canDownload", "true"));
                        push(u, el("mailAttachmentList", "folderId", fid, "messageId", mail.id, al.toString()));
                    }
                }
                long max = num(a(m, "maxSize"));
                int from = Math.min(mail.bodySent, mail.body.length()), to = max > 0 ? (int) Math.min(mail.body.length(), from + max) : mail.body.length();
                mail.bodySent = to;
                push(u, el("mailMessageBody", "folderId", fid, "id", mail.id, "text", mail.body.substring(from, to), "more", to < mail.body.length()));
                break;
            case "getMailAttachment":
                mail = find(u, a(m, "folderId"), a(m, "messageId"));
                Att at = null;
                if (mail != null) for (Att x : mail.atts) if (x.id.equals(a(m, "attId"))) at = x;
                if (at == null) { push(u, el("getMailAttachmentFailed", "folderId", a(m, "folderId"), "messageId", a(m, "messageId"), "attId", a(m, "attId"), "reason", FAIL)); break; }
                push(u, el("newMailAttachment", "folderId", a(m, "folderId"), "messageId", mail.id, "attId", at.id, "size", at.data.length));
                for (int i = 0; i < at.data.length; i += 3072)
                    push(u, el("mailAttachmentData", "folderId", a(m, "folderId"), "messageId", mail.id, "attId", at.id,
                            "data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(at.data, i, Math.min(at.data.length, i + 3072)))));
                break;
            case "markMessageAsRead":
                if ((mail = find(u, a(m, "folderId"), a(m, "id"))) == null) { push(u, el("markMessageAsReadFailed", "folderId", a(m, "folderId"), "id", a(m, "id"), "reason", FAIL)); break; }
                mail.read = true; mail.seq = ++u.folders.get(a(m, "folderId")).seq;
                push(u, el("markMessageAsReadSucceed", "folderId", a(m, "folderId"), "id", mail.id));
                break;
            case "deleteMailMessage":
                if ((mail = find(u, a(m, "folderId"), a(m, "id"))) == null) { push(u, el("deleteMailMessageFailed", "folderId", a(m, "folderId"), "id", a(m, "id"), "reason", FAIL)); break; }
                u.folders.get(a(m, "folderId")).remove(mail);
                if (!a(m, "folderId").equals("deleteditems")) u.folders.get("deleteditems").add(mail);
                push(u, el("deleteMailMessageSucceed", "folderId", a(m, "folderId"), "id", mail.id));
                break;
            case "moveMailToFolder":
                mail = find(u, a(m, "folderId"), a(m, "id"));
                if (mail == null || (f = u.folders.get(a(m, "newFolderId"))) == null) {
                    push(u, el("moveMailToFolderFailed", "folderId", a(m, "folderId"), "id", a(m, "id"), "newFolderId", a(m, "newFolderId"), "reason", FAIL)); break;
                }
                u.folders.get(a(m, "folderId")).remove(mail); f.add(mail);
                push(u, el("moveMailToFolderSucceeded", "folderId", a(m, "folderId"), "id", mail.id, "newFolderId", f.id));
                break;
            case "sendMailMessage": sendMail(u, m); break;
            // ---- settings and subscription ----
            case "setMailNotifications": case "setEmailSmsNotifications": case "setImSmsNotifications": u.settings.put(n, a(m, "enable")); break;
            case "cancelAutoSuscription": // "0" only when there was a subscription (set by a test's own call) to cancel
                push(u, el("cancelAutoSuscriptionResponse", "reason", u.autoSubscription ? "0" : "1")); u.autoSubscription = false; break;
            default: break;
        }
    }

    void leave(User u, Chat c) {
        c.att.remove(u); c.sync++;
        for (User o : c.att) push(o, el("chatLeft", "csi", c.id, "cti", u.id, "syncId", c.sync));
        if (c.att.size() <= 1) { for (User o : c.att) push(o, el("chatClosed", "chatId", c.id)); chats.remove(c.id); }
    }

    void upload(User u, String key, String name, String msg, Map<String, String> m) {
        Upload up = new Upload(); up.size = (int) num(a(m, "size")); up.msg = msg;
        up.att = att(a(m, "attId"), name, null); up.att.caption = a(m, "caption");
        u.uploads.put(key, up);
        if (up.size == 0) finish(u, key, up);
    }

    void data(User u, String key, Map<String, String> m) {
        Upload up = u.uploads.get(key);
        if (up == null) return;
        up.buf.writeBytes(b64(a(m, "data")));
        if (up.buf.size() >= up.size) finish(u, key, up);
    }

    void finish(User u, String key, Upload up) {
        u.uploads.remove(key);
        up.att.data = up.buf.toByteArray();
        if (key.equals("p")) { u.picture = up.att.data; push(u, profile(u)); }
        else if (key.equals("s")) { u.spaces.add(up.att); push(u, el("uploadSpacesPictureSucceed", "fileName", up.att.name)); }
        else u.outAtts.computeIfAbsent(up.msg, k -> new ArrayList<>()).add(up.att);
    }

    void sendMail(User u, Map<String, String> m) {
        String id = a(m, "messageId"), mode = a(m, "mode");
        List<Att> atts = u.outAtts.remove(id);
        if (u.failNextSend) { u.failNextSend = false; push(u, el("sendMailMessageFailed", "messageId", id, "reason", FAIL)); return; }
        Mail parent = null;
        for (Folder f : u.folders.values()) if (parent == null) parent = f.get(a(m, "parentId"));
        Mail x = new Mail(); x.id = "m" + (++next); x.from = u.usn; x.fromName = u.dsn; x.subject = a(m, "subject"); x.body = a(m, "body");
        Matcher r = Pattern.compile("(TO|CC|BC)\\s[^<]*<([^>]*)>").matcher(a(m, "header"));
        while (r.find()) { String ad = r.group(2).trim(); if (r.group(1).equals("TO")) x.to = join(x.to, ad); else if (r.group(1).equals("CC")) x.cc = join(x.cc, ad); else x.bcc = join(x.bcc, ad); }
        if (parent != null && mode.startsWith("REPLY")) {
            x.to = parent.from;
            if (mode.equals("REPLYALL")) for (String ad : (parent.to + "," + parent.cc).split(","))
                if (!ad.isBlank() && !ad.trim().equalsIgnoreCase(u.usn) && !ad.trim().equalsIgnoreCase(parent.from)) x.cc = join(x.cc, ad.trim());
        }
        if (parent != null) x.body += "\n\n----- Original message -----\nFrom: " + parent.from + "\nTo: " + parent.to + "\nSubject: " + parent.subject + "\n\n" + parent.body;
        if (atts != null) x.atts.addAll(atts);
        if (parent != null && mode.equals("FORWARD")) x.atts.addAll(parent.atts);
        for (int i = 0; i < x.atts.size(); i++) { Att c = att(String.valueOf(i + 1), x.atts.get(i).name, x.atts.get(i).data); x.atts.set(i, c); }
        Set<User> rcpt = new LinkedHashSet<>();
        for (String ad : (x.to + "," + x.cc + "," + x.bcc).split(",")) if (byUsn(ad.trim()) != null) rcpt.add(byUsn(ad.trim()));
        for (User t : rcpt) {
            Mail c = x.copy(); c.bcc = ""; c.id = "m" + (++next);
            t.folders.get("inbox").add(c);
            push(t, el("newMailArrived", "fromEmail", x.from, "subject", x.subject));
        }
        x.read = true;
        u.folders.get("sentitems").add(x);
        push(u, el("sendMailMessageSucceed", "messageId", id));
    }

    // ---- test-only control, never used by the program ----
    byte[] test(String name, Map<String, String> q, byte[] body, Headers h) {
        User u = byUsn(q.get("usn"));
        if (u == null) return null;
        switch (name) {
            case "buildUpdate": // optional or mandatory forced-update notice to the user's session
                push(u, el("buildUpdate", "newBuild", q.getOrDefault("newBuild", "2.0.0"), "title", q.getOrDefault("title", "Update"),
                        "text", q.getOrDefault("text", "A new version is available."), "url", q.getOrDefault("url", "http://" + host + "/update"),
                        "urlText", "Download", "cancelText", "true".equals(q.get("mandatory")) ? "Exit" : "Later", "mandatory", q.getOrDefault("mandatory", "false")));
                break;
            case "failNextSend": u.failNextSend = true; break;
            case "autoSubscription": u.autoSubscription = true; break; // the only way a user gets one
            case "kick": signOut(u); break; // ends the session on the server: the next request gets connectionLost
            case "send": push(u, new String(body, UTF_8)); break; // any raw event element(s), e.g. billing or serverMessage
            case "mail": // deliver a message into the user's inbox: from, fromName, subject, to, att (file name), attText; body = text
                Mail x = new Mail(); x.id = "m" + (++next); x.from = q.getOrDefault("from", "test@example.com");
                x.fromName = q.getOrDefault("fromName", x.from); x.subject = q.getOrDefault("subject", ""); x.to = q.getOrDefault("to", u.usn);
                x.body = new String(body, UTF_8);
                if (q.containsKey("att")) x.atts.add(att("1", q.get("att"), q.getOrDefault("attText", "").getBytes(UTF_8)));
                u.folders.get("inbox").add(x);
                push(u, el("newMailArrived", "fromEmail", x.from, "subject", x.subject));
                return x.id.getBytes(UTF_8);
            case "picture": return u.picture;
            case "settings": return u.settings.toString().getBytes(UTF_8);
            default: return null;
        }
        return "ok".getBytes(UTF_8);
    }

    byte[] spaces(User u, String n, Headers h) {
        if (u == null) return null;
        if (n == null) {
            StringBuilder b = new StringBuilder("<html><body>");
            for (int i = 0; i < u.spaces.size(); i++) b.append("<p><img src='/spaces?usn=").append(u.usn).append("&amp;n=").append(i).append("'/> ").append(esc(u.spaces.get(i).caption)).append("</p>");
            h.set("Content-Type", "text/html; charset=UTF-8");
            return b.append("</body></html>").toString().getBytes(UTF_8);
        }
        int i = (int) num(n);
        if (i < 0 || i >= u.spaces.size()) return null;
        h.set("X-File-Name", u.spaces.get(i).name); h.set("X-Caption", u.spaces.get(i).caption);
        return u.spaces.get(i).data;
    }

    // ---- roster, presence and profile elements ----
    void roster(User u) {
        StringBuilder g = new StringBuilder(), c = new StringBuilder();
        for (Map.Entry<String, String> x : u.groups.entrySet()) g.append(el("group", "id", x.getKey(), "nam", x.getValue()));
        for (String id : u.roster.keySet()) c.append(contact(u, byId(id)));
        push(u, el("groupSyncList", "syncId", u.rosterSync, g.toString()));
        push(u, el("contactSyncList", "syncId", ++u.rosterSync, c.toString()));
        push(u, el("syncContactsCompleted"));
    }

    String contact(User v, User c) {
        Entry e = v.roster.get(c.id);
        return el("contact", "id", c.id, "usn", c.usn, "dsn", c.dsn, "gid", e.gid, "stt", visible(v, c) ? c.stt : "", "bld", e.bld, "mbl", "false",
                "isMessengerUser", "true", "hasPicture", c.picture != null, "sts", visible(v, c) ? c.sts : "OFF",
                "firstname", e.first, "lastname", e.last, "email", e.email.isEmpty() ? c.usn : e.email);
    }

    String presence(User v, User c) {
        return el("contactSyncList", "syncId", ++v.rosterSync, el("contact", "id", c.id, "dsn", c.dsn, "stt", visible(v, c) ? c.stt : "", "sts", visible(v, c) ? c.sts : "OFF"));
    }

    void presenceToWatchers(User c) { for (User v : users) if (v != c && v.roster.containsKey(c.id)) push(v, presence(v, c)); }

    /** v sees c's status when c is signed in and has v, unblocked, in its own roster. */
    static boolean visible(User v, User c) { Entry e = c.roster.get(v.id); return c.session != null && e != null && !e.bld; }

    static boolean knows(User v, User c) { return v.roster.containsKey(c.id); }

    String profile(User u) { return el("profileInfo", "displayName", u.dsn, "personalStatus", u.stt, "spaceURL", spaceUrl(u)); }

    String spaceUrl(User u) { return u.spaces.isEmpty() ? "" : "http://" + host + "/spaces?usn=" + u.usn; }

    // ---- helpers ----
    Entry entry(User u, User c) { return u.roster.computeIfAbsent(c.id, k -> new Entry()); }

    User byUsn(String usn) { for (User u : users) if (u.usn.equalsIgnoreCase(usn)) return u; return null; }

    User byId(String id) { for (User u : users) if (u.id.equals(id)) return u; return null; }

    void push(User u, String event) { if (u.session != null) u.session.queue.add(event); }

    Mail find(User u, String folder, String id) { Folder f = u.folders.get(folder); return f == null ? null : f.get(id); }

    static Att att(String id, String name, byte[] data) { Att x = new Att(); x.id = id; x.name = name; x.data = data; return x; }

    static int size(Mail m) { int s = m.body.length(); for (Att x : m.atts) s += x.data.length; return s; }

    static String join(String list, String ad) { return list.isEmpty() ? ad : list + "," + ad; }

    static long num(String s) { try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return 0; } }

    static byte[] b64(String s) { try { return Base64.getMimeDecoder().decode(s); } catch (RuntimeException e) { return new byte[0]; } }

    static String a(Map<String, String> m, String k) { return m.getOrDefault(k, ""); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;"); // else the parser turns line breaks in attributes into spaces
    }

    /** Element with attributes in the given order (a null value leaves the attribute out); an odd last argument is the content. */
    static String el(String name, Object... kv) {
        StringBuilder b = new StringBuilder("<").append(name);
        int n = kv.length & ~1;
        for (int i = 0; i < n; i += 2) if (kv[i + 1] != null) b.append(' ').append(kv[i]).append("='").append(esc(String.valueOf(kv[i + 1]))).append('\'');
        return n < kv.length ? b.append('>').append(kv[n]).append("</").append(name).append('>').toString() : b.append("/>").toString();
    }

    static String relay(Map<String, String> m) {
        List<Object> kv = new ArrayList<>();
        m.forEach((k, v) -> { if (!k.equals("#")) { kv.add(k); kv.add(v); } });
        return el(m.get("#"), kv.toArray());
    }

    static final Pattern AFTER_VALUE = Pattern.compile("\\s*(/?>|[\\w:.-]+\\s*=\\s*['\"])");

    /** Lenient reader of the request elements: any quote kind, quotes and '<' left unescaped inside values. */
    static List<Map<String, String>> parse(String s) {
        List<Map<String, String>> out = new ArrayList<>();
        Matcher after = AFTER_VALUE.matcher(s);
        int n = s.length();
        for (int i = 0; (i = s.indexOf('<', i)) >= 0 && ++i < n; ) {
            if ("/?!".indexOf(s.charAt(i)) >= 0) continue;
            int j = i;
            while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_:.-".indexOf(s.charAt(j)) >= 0)) j++;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("#", s.substring(i, j));
            out.add(m);
            for (i = j; ; ) {
                while (i < n && Character.isWhitespace(s.charAt(i))) i++;
                int eq = s.indexOf('=', i), v = eq + 1;
                if (i >= n || s.charAt(i) == '/' || s.charAt(i) == '>' || eq < 0) break;
                while (v < n && Character.isWhitespace(s.charAt(v))) v++;
                if (v >= n || (s.charAt(v) != '\'' && s.charAt(v) != '"')) break;
                int e = s.indexOf(s.charAt(v), v + 1);
                while (e >= 0 && !after.region(e + 1, n).lookingAt()) e = s.indexOf(s.charAt(v), e + 1);
                if (e < 0) e = n;
                m.put(s.substring(i, eq).trim(), s.substring(v + 1, e).replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
                i = e + 1;
            }
        }
        return out;
    }
}
