/*
 * Turns each public call into one XML element, mostly via attr, and appends it to a FIFO queue
 * with send; uploads are queued as BoundedStream objects instead. The worker thread in run takes
 * items off the queue one at a time. post retries exchange, updates the token and hands the answer
 * to the dispatcher; upload sends a header element and then the data as Base64 chunks. The state
 * and workerThread fields decide whether a worker may go on: disconnect clears both, so an
 * exchange already under way finishes but its answer is discarded. exchange records an HttpRequest
 * per thread in requests and notifies startLock and timeoutLock at its start and end; the
 * package-level static accessors expose these.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.migcomponents.migbase64.Base64;

/**
 * The HTTP client of the program. One worker thread makes one exchange at a time: every request is
 * a POST of "<req sid='TOKEN'>element</req>" to http://host:port/, and every answer body goes to
 * the ServerEventDispatcher this client owns. While signed in and idle it polls with <ping/>. The
 * session token comes with the sign-in answer in the X-Session header.
 */
public final class Callback implements Runnable {
    /**
     * Created once by configure; workerTask refers to the same object and is what start runs on a
     * new thread.
     */
    public static Callback instance;
    static Runnable workerTask;
    private static final Object startLock = new Object();
    private static final Object timeoutLock = new Object();

    /**
     * Set by login and cleared after any answer post accepts.
     */
    public boolean reportTimeouts = false;
    public boolean statsEnabled = false;
    public boolean resumed = false;
    public boolean needsRelogin = false;
    /**
     * Sent as the X-Phone-Number header when not null.
     */
    public String phoneNumber;
    /**
     * Attempt cap for post: with 4, a request gets up to four tries with a one-second pause after
     * each of the first three failures.
     */
    public int maxRetries = 4;
    /** Set when the last exchange failed on the network. */
    public boolean lastError = false;

    private String host;
    private int port;
    /**
     * Session id sent as the sid attribute of every request, or as an empty value when null;
     * replaced whenever an answer carries X-Session, and cleared by login and logout.
     */
    private String token;
    /**
     * Sent with every login; setStatusCode and signIn change it.
     */
    private String status = "ONL";
    private String listId;
    /**
     * Together with a non-null token, this enables the one-second ping polling in run.
     */
    private boolean active = false;
    private boolean timedOut = false;
    /**
     * 1 while started, 0 after disconnect; start uses it to avoid a second worker.
     */
    private int state = 0;
    /**
     * Only the thread stored here may keep looping, retrying or delivering answers; replacing or
     * nulling it retires the old thread.
     */
    private Thread workerThread;
    private Thread reaper;
    /**
     * In-flight HttpRequest records keyed by the thread making the exchange.
     */
    private final Hashtable requests = new Hashtable();
    /**
     * Pending items, either String elements or BoundedStream uploads; its monitor guards all
     * access and is what the worker waits on.
     */
    private final Vector queue = new Vector();
    private final ServerEventDispatcher dispatcher = new ServerEventDispatcher();
    private SessionEventHandler listener;

    /**
     * A new address stops a running client, so the next start goes to the new server.
     */
    public static void configure(String host, int port) {
        // A later call with the same address keeps the running client; only a changed host or port
        // disconnects it. An existing instance needs a non-null host here.
        if (instance == null) {
            instance = new Callback();
            workerTask = instance;
        } else if (!host.equals(instance.host) || port != instance.port) {
            instance.disconnect();
        }
        // The address is stored in every case, so the next start connects to it.
        instance.host = host;
        instance.port = port;
    }

    static Object getStartLock() {
        return startLock;
    }

    static Object getTimeoutLock() {
        return timeoutLock;
    }

    static Thread getWorkerThread(Callback c) {
        return c.workerThread;
    }

    static void setWorkerThread(Callback c, Thread t) {
        c.workerThread = t;
    }

    static Hashtable getRequests(Callback c) {
        return c.requests;
    }

    static void setTimedOut(Callback c, boolean b) {
        c.timedOut = b;
    }

    static int getConnectionState(Callback c) {
        return c.state;
    }

    static void prepareWorker(Callback c) {
        c.timedOut = false;
    }

    /**
     * Yields the client itself only when a listener is set, so callers get null otherwise.
     */
    static Callback getTimeoutListener(Callback c) {
        return c.listener == null ? null : c;
    }

    static String mapMessageId(Callback c, String id) {
        return id;
    }

    final void onTimeout() {
        // Requires setListener to have been called.
        listener.onConnectTimeout();
    }

    public final boolean isRunning() {
        return state == 1;
    }

    public final void setListener(SessionEventHandler l) {
        listener = l;
        dispatcher.setListener(l);
    }

    public final void start() {
        // The dispatcher is started on every call, but a new worker thread only when not already
        // running; the reaper thread is created once and kept.
        dispatcher.start();
        if (state != 1) {
            state = 1;
            (workerThread = new Thread(workerTask)).start();
        }
        if (reaper == null) {
            (reaper = new Thread(new ConnectionReaper(this))).start();
        }
    }

    /**
     * An inactive client sends what is queued but does not poll.
     */
    public final void setActive(boolean b) {
        active = b;
        // A pending relogin turns into exactly one contact sync, using the stored listId.
        if (b && needsRelogin) {
            needsRelogin = false;
            refreshContacts();
        }
        // Wakes a worker blocked in an untimed wait, so it re-checks whether it should now poll.
        wake();
    }

    public final void disconnect() {
        // state and workerThread are cleared before wake, so the woken worker sees it must exit.
        state = 0;
        workerThread = null;
        dispatcher.stop();
        wake();
    }

    public final void restoreSession(String t) {
        // Only local state changes; nothing is sent to the server.
        token = t;
        active = true;
    }

    public final void signIn(String user, String password, String statusCode, boolean remember, String a, boolean b, boolean c, boolean d, String e, String f) {
        status = statusCode;
        login(user, password);
    }

    /**
     * Synchronous: 0 when the server took the token (X-Session came back), 1 when not, 2 on a
     * network failure.
     */
    public final byte signInWithToken(String t, SessionEventHandler h) {
        // Runs on the caller's thread, outside the queue and without retries; the token is cleared
        // first so the request carries an empty sid.
        String[] session = new String[1];
        token = null;
        try {
            exchange("<loginToken" + attr("token", t) + "/>", session);
        } catch (IOException e) {
            return 2;
        }
        if (session[0] == null) {
            return 1;
        }
        token = session[0];
        active = true;
        return 0;
    }

    public final void sendCode(String user, int failureCount, String password) {
        login(user, password);
    }

    public final void connect(String user, String password, boolean remember) {
        login(user, password);
    }

    private void login(String user, String password) {
        // The token is cleared so the login goes out without the old session; the new one arrives
        // through X-Session in post.
        token = null;
        active = true;
        reportTimeouts = true;
        send("<login" + attr("usn", user) + attr("pwd", password) + attr("sts", status) + "/>");
    }

    public final void clearSession() {
        send("<logout/>");
    }

    public final void clearList() {
        synchronized (queue) {
            // Uploads in the queue hold their own data and are disposed of before the queue is
            // emptied.
            for (int i = 0; i < queue.size(); i++) {
                if (queue.elementAt(i) instanceof BoundedStream) {
                    ((BoundedStream) queue.elementAt(i)).dispose();
                }
            }
            queue.removeAllElements();
        }
    }

    public final void resetState() {
        clearList();
    }

    public final void recordSessionTimes(long loginMs, long syncMs) {
        send("<sessionTimes" + attr("login", String.valueOf(loginMs)) + attr("sync", String.valueOf(syncMs)) + "/>");
    }

    /** Allows (unblocks) a contact. */
    public final void showErrorMessage(String id) {
        send("<allowContact" + attr("id", id) + "/>");
    }

    /** Blocks a contact. */
    public final void removeById(String id) {
        send("<blockContact" + attr("id", id) + "/>");
    }

    public final void setOnline(String id, boolean allowed) {
        if (allowed) {
            showErrorMessage(id);
        } else {
            removeById(id);
        }
    }

    public final void setStatusCode(String code) {
        status = code;
        send("<setStatus" + attr("sts", code) + "/>");
    }

    public final void setListId(String id) {
        // Kept for refreshContacts, which setActive also calls after a relogin.
        listId = id;
    }

    public final void refreshContacts() {
        refreshList(listId);
    }

    public final void refreshList(String id) {
        send("<syncContacts" + attr("syncId", id) + "/>");
    }

    public final void removeContact(String id) {
        send("<removeContact" + attr("id", id) + "/>");
    }

    /** Adds a contact, or invites one by e-mail. */
    public final void addEvent(String user, String firstName, String lastName, String quickName, String email, String phone, String location, Calendar birthday) {
        send("<addContact" + attr("usn", user) + attr("email", email) + attr("firstName", firstName) + attr("lastName", lastName)
                + attr("quickName", quickName) + attr("phone", phone) + attr("location", location) + "/>");
    }

    /** Modifies a contact; null values are left out and stay unchanged. */
    public final void addCalendarEntry(String id, String unused, String firstName, String lastName, String phone, String location, String email, Calendar birthday, String quickName, String user) {
        // Calendar months count from 0, so a March birthday, MONTH 2, is written as year,3,day.
        String date = birthday == null ? null : birthday.get(Calendar.YEAR) + "," + (birthday.get(Calendar.MONTH) + 1) + "," + birthday.get(Calendar.DAY_OF_MONTH);
        send("<modifyContact" + attr("id", id) + attr("usn", user) + attr("firstName", firstName) + attr("lastName", lastName) + attr("quickName", quickName)
                + attr("email", email) + attr("phone", phone) + attr("location", location) + attr("birthDate", date) + "/>");
    }

    /** Asks for a contact's profile. */
    public final void selectItem(String id) {
        send("<getContact" + attr("id", id) + "/>");
    }

    /** Changes the own display name and personal message; null stays unchanged. */
    public final void renameItem(String displayName, String personalStatus) {
        send("<modifyProfile" + attr("displayName", displayName) + attr("personalStatus", personalStatus) + "/>");
    }

    public final void clearAll() {
        send("<getProfile/>");
    }

    /** Denies an authorisation request. */
    public final void deleteItem(String user) {
        send("<denyAuthRequest" + attr("usn", user) + "/>");
    }

    /** Accepts an authorisation request. */
    public final void showText(String user) {
        send("<acceptAuthRequest" + attr("usn", user) + "/>");
    }

    /** Cancels the automatic subscription. */
    public final void flushStore() {
        send("<cancelAutoSuscription/>");
    }

    /** Uploads the display picture from a file. */
    public final void openUrl(String path) throws IOException {
        send(new ProfilePictureSource(this, path));
    }

    /** Cancels a queued mail: its attachments are dropped. */
    public final void openScreen(String messageId) {
        removeEntry(messageId);
    }

    /** Deletes a mail. */
    public final void storeValue(String folderId, String id) {
        send("<deleteMailMessage" + attr("folderId", folderId) + attr("id", id) + "/>");
    }

    /** Lists a mail folder. */
    public final void setPreference(String syncId, String folderId) {
        send("<syncMailMessages" + attr("folderId", folderId) + attr("syncId", syncId) + "/>");
    }

    public final void saveData(String caption, String fileName, byte[] data, SessionEventHandler h) {
        send(new SpacesPictureUpload(this, data, fileName, caption));
    }

    public final void writeRecord(String caption, String fileName, String path, SessionEventHandler h) throws IOException {
        send(new SpacesPictureUpload(this, path, fileName, caption));
    }

    public final void setVibrate(boolean b) {
        send("<setMailNotifications" + attr("enable", String.valueOf(b)) + "/>");
    }

    public final void setSound(boolean b) {
        send("<setEmailSmsNotifications" + attr("enable", String.valueOf(b)) + "/>");
    }

    public final void setFullScreen(boolean b) {
        send("<setImSmsNotifications" + attr("enable", String.valueOf(b)) + "/>");
    }

    /** Lists the mail folders. */
    public final void showAlert(String unused) {
        send("<syncMailFolders/>");
    }

    /** Fetches a mail body. */
    public final void scheduleEvent(String folderId, String id, long maxSize, boolean rest) {
        send("<getMailMessage" + attr("folderId", folderId) + attr("id", id) + attr("maxSize", String.valueOf(maxSize)) + attr("rest", String.valueOf(rest)) + "/>");
    }

    /** Downloads a mail attachment to a file. */
    public final void sendRequest(String folderId, String messageId, String attId, String path) {
        try {
            // The transfer is registered with the dispatcher before asking for the data; if
            // registering fails, no request is sent.
            dispatcher.addMailAttachmentTransfer(folderId, messageId, attId, path);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        send("<getMailAttachment" + attr("folderId", folderId) + attr("messageId", messageId) + attr("attId", attId) + "/>");
    }

    /** Marks a mail read. */
    public final void updateEntry(String folderId, String id, boolean read) {
        send("<markMessageAsRead" + attr("folderId", folderId) + attr("id", id) + "/>");
    }

    /** Releases a finished chat file transfer. */
    public final void updateEntry(String chatId, String transferId) {
        dispatcher.removeChatTransfer(chatId, transferId);
    }

    /** Sends a mail. */
    public final void showDialog(String messageId, boolean receipt, String from, String mode, boolean hasParent, String parentId, String subject, String header, String body, int attachments) {
        send("<sendMailMessage" + attr("messageId", messageId) + attr("receipt", String.valueOf(receipt)) + attr("from", from) + attr("mode", mode)
                + attr("hasParent", String.valueOf(hasParent)) + attr("parentId", parentId) + attr("subject", subject) + attr("header", header)
                + attr("body", body) + attr("attachments", String.valueOf(attachments)) + "/>");
    }

    /** Queues an outgoing mail attachment. */
    public final void downloadFile(String messageId, String attId, String fileName, int size, InputStream in) {
        send(new MailAttachment(this, in, size, fileName, messageId, attId));
    }

    /** Moves a mail to another folder. */
    public final void fetchData(String folderId, String id, String newFolderId) {
        send("<moveMailToFolder" + attr("folderId", folderId) + attr("id", id) + attr("newFolderId", newFolderId) + "/>");
    }

    /** Drops the queued attachments of a mail. */
    public final void removeEntry(String messageId) {
        synchronized (queue) {
            // Walks backwards so removing an element does not shift the next one to check into the
            // index just passed.
            for (int i = queue.size() - 1; i >= 0; i--) {
                Object o = queue.elementAt(i);
                if (o instanceof MailAttachment && ((MailAttachment) o).messageId.equals(messageId)) {
                    ((MailAttachment) o).dispose();
                    queue.removeElementAt(i);
                }
            }
        }
    }

    public final void requestChat(String contactId) {
        send("<inviteContact" + attr("cti", contactId) + "/>");
    }

    public final void invite(String contactId, String chatId, String syncId) {
        send("<inviteContact" + attr("cti", contactId) + attr("chatId", chatId) + attr("syncId", syncId) + "/>");
    }

    public final void sendText(String chatId, String syncId, String text) {
        send("<sendMessage" + attr("csi", chatId) + attr("syncId", syncId) + attr("txt", text) + "/>");
    }

    public final void leaveChat(String chatId) {
        send("<leaveChat" + attr("chatId", chatId) + "/>");
    }

    public final void offerFile(String chatId, String syncId, String fileName, int size) {
        send("<newFileTransfer" + attr("chatId", chatId) + attr("syncId", syncId) + attr("fileName", fileName) + attr("size", String.valueOf(size)) + "/>");
    }

    public final void sendLocalFile(String chatId, String syncId, String transferId, String path, Object chat) throws IOException {
        send(new FileTransfer(this, path, chatId, syncId, transferId, chat));
    }

    public final void sendFileData(String chatId, String syncId, String transferId, byte[] data, Object chat) {
        send(new FileTransfer(this, data, chatId, syncId, transferId, chat));
    }

    public final void abortFile(String chatId, String syncId, String transferId, boolean incoming) {
        if (incoming) {
            // Only incoming transfers were registered with the dispatcher, so only those are
            // removed there.
            dispatcher.removeChatTransfer(chatId, transferId);
        }
        send("<cancelFileTransfer" + attr("chatId", chatId) + attr("transferId", transferId) + "/>");
    }

    /** Accepts an incoming file, written to dirUrl + fileName. */
    public final void uploadFile(String chatId, String syncId, String transferId, String dirUrl, String fileName, Object chat) {
        // Registered before the accept is queued, so the dispatcher already knows the transfer
        // when data arrives.
        dispatcher.addFileTransfer(chatId, transferId, dirUrl, fileName, chat);
        send("<acceptFileTransfer" + attr("chatId", chatId) + attr("transferId", transferId) + "/>");
    }

    /** Accepts an empty file: no data comes, the file is created when the transfer completes. */
    public final void uploadEmptyFile(String chatId, String syncId, String transferId, String dirUrl, String fileName, Object chat) {
        uploadFile(chatId, syncId, transferId, dirUrl, fileName, chat);
    }

    /** Denies an incoming file. */
    public final void cancelFile(String chatId, String syncId, String transferId) {
        send("<denyFileTransfer" + attr("chatId", chatId) + attr("transferId", transferId) + "/>");
    }

    private void send(Object request) {
        synchronized (queue) {
            // Wakes a worker that is waiting for work.
            queue.addElement(request);
            queue.notifyAll();
        }
    }

    private void wake() {
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * The worker loop: takes the next queued request, or polls when signed in and idle.
     */
    public final void run() {
        Thread me = Thread.currentThread();
        // Ends once the client is stopped or this thread is no longer the current worker.
        while (state == 1 && workerThread == me) {
            Object request;
            synchronized (queue) {
                if (queue.size() == 0) {
                    try {
                        // With an active session it waits at most one second, so an idle client
                        // pings about once a second; otherwise it waits with no timeout until send
                        // or wake notifies.
                        queue.wait(active && token != null ? 1000L : 0L);
                    } catch (InterruptedException e) {
                    }
                }
                // Checked again after waking, because disconnect may have run during the wait.
                if (state != 1 || workerThread != me) {
                    return;
                }
                if (queue.size() > 0) {
                    request = queue.firstElement();
                    queue.removeElementAt(0);
                } else if (active && token != null) {
                    request = "<ping/>";
                } else {
                    // Woken with nothing to send and no session: go back to waiting.
                    continue;
                }
            }
            // The exchange runs outside the queue lock, so send callers are not blocked during
            // network traffic.
            try {
                if (request instanceof BoundedStream) {
                    upload((BoundedStream) request);
                } else {
                    post((String) request);
                }
            } catch (IOException e) {
                // A retired thread leaves quietly without touching shared state.
                if (workerThread != me) {
                    return;
                }
                // The server stays out of reach after every retry: the session is reported lost.
                clearList();
                // With active false no more pings go out; state and token stay, so the loop waits
                // for the next queued request.
                active = false;
                if (listener != null) {
                    listener.reportConnectFailure(false);
                }
            }
        }
    }

    private void upload(BoundedStream stream) throws IOException {
        // Gives the stream the listener so it can report progress.
        stream.handler = listener;
        try {
            // The stream's own element goes first, then one element per chunk, each a separate
            // retried post.
            post(stream.getTypeName());
            byte[] buf = new byte[2048];
            int n;
            while (stream.remaining > 0 && (n = stream.read(buf)) > 0) {
                byte[] chunk = buf;
                // Only the final short read is copied, so exactly n bytes are encoded; 5000 bytes
                // go as 2048, 2048 and 904.
                if (n < buf.length) {
                    chunk = new byte[n];
                    System.arraycopy(buf, 0, chunk, 0, n);
                }
                // Progress is told before the chunk goes: the last chunk's answer ends the upload on
                // the dispatcher's thread, after which the screen takes no progress.
                stream.start2();
                post(stream.resolveName(Base64.encodeToString(chunk, false)));
            }
        } finally {
            // Disposed of in every case, including when a post fails.
            stream.dispose();
        }
    }

    /**
     * One request with up to maxRetries attempts; the answer goes to the dispatcher.
     */
    private void post(String element) throws IOException {
        String[] session = new String[1];
        byte[] body = null;
        // Example with maxRetries 4: failures on tries 1 to 3 sleep one second each, and a failure
        // on try 4 is rethrown; a retired thread rethrows at once.
        for (int attempt = 1; body == null; attempt++) {
            try {
                body = exchange(element, session);
            } catch (IOException e) {
                if (attempt >= maxRetries || workerThread != Thread.currentThread()) {
                    throw e;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                }
            }
        }
        // An answer that arrives after this thread was retired is dropped.
        if (workerThread != Thread.currentThread()) {
            return;
        }
        reportTimeouts = false;
        // The token changes only when the answer carried X-Session; a copy also goes to
        // dispatcher.pendingRequestId.
        if (session[0] != null) {
            token = session[0];
            dispatcher.pendingRequestId = token;
        }
        // The session ends after the logout answer; this needs a listener to be set.
        if (element.equals("<logout/>")) {
            token = null;
            listener.clearSession2();
        }
        // Handed to the dispatcher only after the token has been updated.
        dispatcher.enqueue(body);
    }

    private byte[] exchange(String element, String[] session) throws IOException {
        HttpRequest request = new HttpRequest(this);
        // Recorded under the current thread so code holding requests can find this exchange;
        // notifying startLock wakes one thread waiting on it.
        synchronized (requests) {
            requests.put(Thread.currentThread(), request);
        }
        synchronized (startLock) {
            startLock.notify();
        }
        try {
            // Content-Length below is this UTF-8 byte count, not the character count; a character
            // such as é takes two bytes.
            byte[] out = ("<req" + attr("sid", token == null ? "" : token) + ">" + element + "</req>").getBytes("UTF-8");
            HttpConnection c = (HttpConnection) Connector.open("http://" + host + ":" + port + "/");
            // connection and cancelled are read and set under the record's lock, so a cancellation
            // made before the connection existed is caught here.
            synchronized (request) {
                request.connection = c;
                if (request.cancelled) {
                    c.close();
                    throw new IOException("cancelled");
                }
            }
            OutputStream os = null;
            InputStream in = null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                c.setRequestProperty("Content-Length", String.valueOf(out.length));
                if (phoneNumber != null) {
                    c.setRequestProperty("X-Phone-Number", phoneNumber);
                }
                os = c.openOutputStream();
                os.write(out);
                os.close();
                // Nulled after closing, so the finally block does not close it a second time.
                os = null;
                request.statusCode = c.getResponseCode();
                // Status and session header are read before the body.
                session[0] = c.getHeaderField("X-Session");
                in = c.openInputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
                in = null;
            } finally {
                if (os != null) {
                    try { os.close(); } catch (IOException ignored) { }
                }
                if (in != null) {
                    try { in.close(); } catch (IOException ignored) { }
                }
                c.close();
            }
            // A non-200 status becomes an IOException such as "HTTP 500", which post retries like
            // a network failure.
            if (request.statusCode != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + request.statusCode);
            }
            request.body = new String(body.toByteArray(), "UTF-8");
            request.finished = true;
            lastError = false;
            return body.toByteArray();
        } catch (IOException e) {
            // Every failure, including cancellation and a bad status, marks the record as failed
            // and sets lastError.
            request.failed = true;
            lastError = true;
            throw e;
        } finally {
            // The record is removed whatever the outcome, and timeoutLock is notified to wake one
            // waiter.
            synchronized (requests) {
                requests.remove(Thread.currentThread());
            }
            synchronized (timeoutLock) {
                timeoutLock.notify();
            }
        }
    }

    /** " name='value'" with the value escaped, or "" for a null value. */
    private static String attr(String name, String value) {
        // A null value leaves out the whole attribute, so optional fields are omitted rather than
        // sent empty.
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(" ").append(name).append("='");
        appendEscaped(sb, value);
        return sb.append('\'').toString();
    }

    /**
     * Appends the value, a null one as "null", with the characters that would end or break an
     * attribute escaped.
     */
    static void appendEscaped(StringBuffer sb, String value) {
        // Example: it's a&b becomes it&apos;s a&amp;b.
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
    }
}
