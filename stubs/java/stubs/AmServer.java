// A plain stand-in for the account-management (AM) server, used by the tests and by the start command the README names.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP server on 127.0.0.1 speaking the AM wire format of AMManager/AMTransaction: the POST body is
 * Base64 of "name=value\r\n" lines; a batch wraps each transaction as "<lines>\r\n". The reply is
 * HTTP 200 in the same form: plain lines for a single request, one "<...>" group per transaction
 * for a batch. Accounts live in memory, keyed by the phone number (field "number").
 */
public final class AmServer {

    /** Result codes of the "result" field (the app's AMTransaction.RESULT_*). */
    static final int OK = 0;
    static final int FAILED = 1;
    static final int WRONG_PIN = 3;
    static final int NOT_ALLOWED = 4;
    static final int UNKNOWN_OPERATION = 8;
    static final int INVALID_ACCOUNT = 12;

    /** One account as the server keeps it. getAccount hands out copies. */
    public static final class Account {
        public String user;
        public String pin;
        public String device;
        public String rule;
        /** Whether the PIN may be sent back by a request PIN (field "pinsms" at create/reuse). */
        public boolean pinSms = true;

        Account copy() {
            Account a = new Account();
            a.user = user;
            a.pin = pin;
            a.device = device;
            a.rule = rule;
            a.pinSms = pinSms;
            return a;
        }
    }

    /** One entry of the long codes answer: name, long code, dialing code, SMS prefix. */
    private static final String[][] COUNTRIES = {
        {"United States", "15555550100", "1", "+1"},
    };

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1;
    private int updateStatus = 0;
    private String updateUrl;
    private volatile long delayMillis;
    private final java.util.concurrent.atomic.AtomicInteger received = new java.util.concurrent.atomic.AtomicInteger();

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public AmServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "am-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The answer of the updates check: status 0 none, 1 optional, 2 mandatory; url may be null. */
    public synchronized void setUpdate(int status, String url) {
        updateStatus = status;
        updateUrl = url;
    }

    /** A copy of the account of this number, or null. */
    public synchronized Account getAccount(String mdn) {
        Account a = accounts.get(mdn);
        return a == null ? null : a.copy();
    }

    /** The fields of the last request of this operation, in the order sent, or null. */
    public synchronized Map<String, String> lastRequest(int operation) {
        Map<String, String> m = lastRequests.get(String.valueOf(operation));
        return m == null ? null : new LinkedHashMap<>(m);
    }

    /** The number of POST requests received so far, counted before the delay. */
    public int received() {
        return received.get();
    }

    /** Each request waits this long before it is handled, so that a test can cancel it. */
    public void setDelayMillis(long millis) {
        delayMillis = millis;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String request;
            try {
                request = new String(Base64.getMimeDecoder().decode(readAll(ex.getRequestBody())),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            received.incrementAndGet();
            long delay = delayMillis;
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
            }
            String reply = answer(request);
            byte[] body = Base64.getEncoder().encode(reply.getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (IOException e) {
            // the client went away, for example after a cancel
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A batch (text starting with '<') gets one group per transaction, a single request plain lines. */
    String answer(String request) {
        if (!request.startsWith("<")) {
            return format(process(parse(request)));
        }
        StringBuilder sb = new StringBuilder();
        int m = 0;
        int n;
        while ((n = request.indexOf('<', m)) != -1 && (m = request.indexOf('>', n)) != -1) {
            String lines = format(process(parse(request.substring(n + 1, m))));
            // as the app writes its batches: '>' just before the group's last line break
            sb.append('<').append(lines, 0, lines.length() - 2).append(">\r\n");
        }
        return sb.toString();
    }

    /** "name=value" lines split at '\n', one trailing '\r' dropped; the first of a repeated name wins. */
    private static Map<String, String> parse(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.putIfAbsent(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return fields;
    }

    private static String format(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String v = e.getValue() == null ? "" : e.getValue().replace("\r", "").replace("\n", "");
            sb.append(e.getKey()).append('=').append(v).append("\r\n");
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- operations

    private synchronized Map<String, String> process(Map<String, String> rq) {
        String op = rq.getOrDefault("operation", "");
        lastRequests.put(op, rq);
        Map<String, String> rs = new LinkedHashMap<>();
        rs.put("result", String.valueOf(OK));
        int result;
        switch (op) {
            case "22": result = longCodes(rs); break;
            case "1": result = checkUser(rq, rs); break;
            case "2": result = register(rq, rs, false); break;
            case "3": result = register(rq, rs, true); break;
            case "15": result = updateDevice(rq, rs); break;
            case "5": result = requestPin(rq, rs); break;
            case "4": result = changePin(rq); break;
            case "28": result = updatePhoneNumber(rq); break;
            case "7": result = storeSchedule(rq); break;
            case "8": result = restoreSchedule(rq, rs); break;
            case "6": result = updatesCheck(rs); break;
            default: result = UNKNOWN_OPERATION; break;
        }
        if (result != OK) {
            rs.clear();
            rs.put("result", String.valueOf(result));
        }
        return rs;
    }

    private int longCodes(Map<String, String> rs) {
        StringBuilder names = new StringBuilder();
        StringBuilder dialing = new StringBuilder();
        StringBuilder prefixes = new StringBuilder();
        for (String[] c : COUNTRIES) {
            String sep = names.length() == 0 ? "" : ";";
            names.append(sep).append(c[0]).append(':').append(c[1]);
            dialing.append(sep).append(c[2]);
            prefixes.append(sep).append(c[3]);
        }
        rs.put("resultstring", names.toString());
        rs.put("resultstring2", dialing.toString());
        rs.put("sms_prefixes", prefixes.toString());
        return OK;
    }

    private int checkUser(Map<String, String> rq, Map<String, String> rs) {
        String number = rq.get("number");
        if (number == null) {
            return FAILED;
        }
        Account a = accounts.get(number);
        rs.put("status", a == null ? "0" : "1");
        if (a != null) {
            rs.put("username", a.user);
        }
        return OK;
    }

    /** Create (2) fails for a number that has an account; reuse (3) keeps it when the PIN matches, else makes one. */
    private int register(Map<String, String> rq, Map<String, String> rs, boolean reuse) {
        String number = rq.get("number");
        if (number == null) {
            return FAILED;
        }
        String pin = rq.get("pin");
        if (pin != null && !isPin(pin)) {
            return FAILED;
        }
        Account a = accounts.get(number);
        if (a != null) {
            if (!reuse) {
                return NOT_ALLOWED;
            }
            if (!pinMatches(a, pin, null)) {
                return WRONG_PIN;
            }
        } else {
            a = new Account();
            a.user = newUserName();
            a.pin = pin != null ? pin : newPin();
            accounts.put(number, a);
        }
        if (rq.get("device_id") != null) {
            a.device = rq.get("device_id");
        }
        if (rq.get("pinsms") != null) {
            a.pinSms = !"0".equals(rq.get("pinsms"));
        }
        rs.put("username", a.user);
        rs.put("expire_dt", "0");
        rs.put("pin", a.pin);
        return OK;
    }

    private int updateDevice(Map<String, String> rq, Map<String, String> rs) {
        Account a = accounts.get(rq.get("number"));
        int check = authenticate(a, rq);
        if (check != OK) {
            return check;
        }
        if (rq.get("device_id") != null) {
            a.device = rq.get("device_id");
        }
        rs.put("pin", a.pin);
        return OK;
    }

    private int requestPin(Map<String, String> rq, Map<String, String> rs) {
        Account a = accounts.get(rq.get("number"));
        if (a == null || !userMatches(a, rq.get("username"))) {
            return INVALID_ACCOUNT;
        }
        if (!a.pinSms) {
            return NOT_ALLOWED;
        }
        rs.put("status", "1"); // sent by SMS
        rs.put("pin", a.pin);
        return OK;
    }

    private int changePin(Map<String, String> rq) {
        Account a = accounts.get(rq.get("number"));
        int check = authenticate(a, rq);
        if (check != OK) {
            return check;
        }
        String newPin = rq.get("newpin");
        if (newPin == null || !isPin(newPin)) {
            return FAILED;
        }
        a.pin = newPin;
        return OK;
    }

    private int updatePhoneNumber(Map<String, String> rq) {
        String number = rq.get("number");
        Account a = accounts.get(number);
        int check = authenticate(a, rq);
        if (check != OK) {
            return check;
        }
        String newNumber = rq.get("new_number");
        if (newNumber == null) {
            return FAILED;
        }
        if (!newNumber.equals(number)) {
            if (accounts.containsKey(newNumber)) {
                return NOT_ALLOWED;
            }
            accounts.remove(number);
            accounts.put(newNumber, a);
        }
        if (rq.get("device_id") != null) {
            a.device = rq.get("device_id");
        }
        return OK;
    }

    private int storeSchedule(Map<String, String> rq) {
        Account a = accounts.get(rq.get("number"));
        int check = authenticate(a, rq);
        if (check != OK) {
            return check;
        }
        String rule = rq.get("rule");
        if (rule == null) {
            return FAILED;
        }
        a.rule = rule;
        return OK;
    }

    private int restoreSchedule(Map<String, String> rq, Map<String, String> rs) {
        Account a = accounts.get(rq.get("number"));
        int check = authenticate(a, rq);
        if (check != OK) {
            return check;
        }
        rs.put("rule", a.rule != null ? a.rule : ""); // empty: no rule stored
        return OK;
    }

    private int updatesCheck(Map<String, String> rs) {
        rs.put("status", String.valueOf(updateStatus));
        if (updateUrl != null && !updateUrl.isEmpty()) {
            rs.put("url", updateUrl);
        }
        return OK;
    }

    // ---------------------------------------------------------------- accounts

    private static int authenticate(Account a, Map<String, String> rq) {
        if (a == null || !userMatches(a, rq.get("username"))) {
            return INVALID_ACCOUNT;
        }
        return pinMatches(a, rq.get("pin"), rq.get("username")) ? OK : WRONG_PIN;
    }

    /** The user name may come plain or as "user;device"; absent means not checked. */
    private static boolean userMatches(Account a, String username) {
        if (username == null) {
            return true;
        }
        int semi = username.indexOf(';');
        return a.user.equals(semi < 0 ? username : username.substring(0, semi));
    }

    /**
     * The PIN may come plain or hashed as the app stores it: Base64(MD5("user:device:pin")), the
     * device taken from "user;device" or else the account's.
     */
    private static boolean pinMatches(Account a, String pin, String username) {
        if (pin == null) {
            return false;
        }
        if (pin.equals(a.pin)) {
            return true;
        }
        List<String> devices = new ArrayList<>();
        if (username != null && username.indexOf(';') >= 0) {
            devices.add(username.substring(username.indexOf(';') + 1));
        }
        if (a.device != null) {
            devices.add(a.device);
        }
        for (String device : devices) {
            if (pin.equals(authHash(a.pin, a.user, device))) {
                return true;
            }
        }
        return false;
    }

    private static String authHash(String pin, String user, String device) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest((user + ":" + device + ":" + pin).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPin(String pin) {
        return pin.matches("[0-9]{4,8}");
    }

    private String newUserName() {
        String user;
        do {
            user = "user" + nextUser++;
        } while (userTaken(user));
        return user;
    }

    private boolean userTaken(String user) {
        for (Account a : accounts.values()) {
            if (a.user.equals(user)) {
                return true;
            }
        }
        return false;
    }

    private String newPin() {
        return String.format("%04d", random.nextInt(10000));
    }
}
