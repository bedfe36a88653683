// Stand-in for the video-visit broker server: serves every api/ path the app calls over HTTP/JSON on 127.0.0.1, from stubs/broker-data.json, with in-memory state.
package broker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Usage: {@code java -cp gson.jar:classes broker.BrokerServer PORT DATA_FILE MEDIA_ADDRESS MEDIA_PORT}.
 * In-process: {@code BrokerServer.start(0, "stubs/broker-data.json", "10.77.0.2", 5004)}, then
 * {@code port()}, {@code sessions()}, {@code state()}, {@code stop()}.
 *
 * Times in the data file are seconds from the server's start. Dates go out as ISO-8601 with
 * milliseconds and offset ("2025-06-01T14:00:00.000+02:00", "Z" for UTC), as the app's JsonService
 * reads and writes them. A refusal is HTTP 200 with a stopInformation message, which is how the
 * app shows it; 4xx is only for unknown paths, wrong methods and unreadable JSON.
 */
public final class BrokerServer {

    // ---- data file ----
    static class Data {
        String newestVersion = "1.0.0.0", updateLocation, authSecret = "broker", disclaimerMessage;
        Boolean upgradeMandatory = false;
        JsonObject applicationConfiguration;
        SessionPlan session = new SessionPlan();
        SpeedPlan speedTest = new SpeedPlan();
        Identity identity = new Identity();
        List<Account> accounts = new ArrayList<>();
    }
    static class SessionPlan { int mtu = 1200; Integer punchIntervalInSeconds; ControlPlan controlChannel; }
    static class ControlPlan { int portOffset = 2, mPortOffset = 3; Integer receiveTimeOutInSeconds, connectTimeOutInSeconds; }
    static class SpeedPlan { Download download; Upload upload; Latency latency; }
    static class Download { Integer goodBelowBytesPerSecond, timeboxInSeconds; List<Long> sizesInBytes = new ArrayList<>(); }
    static class Upload { Integer goodBelowBytesPerSecond, timeboxInSeconds, uploadFileSize; int count = 1; }
    static class Latency { Integer goodBelowMs, timeboxInSeconds, pingTimeOutMs; List<String> sitesToPing = new ArrayList<>(); }
    static class Identity { List<IssuerType> issuerTypes = new ArrayList<>(); }
    static class IssuerType { Integer key, defaultType, defaultIssuedBy; String name; List<Choice> types = new ArrayList<>(), issuedBy = new ArrayList<>(); }
    static class Choice { Integer key; String name; Boolean descriptionNeeded; }
    static class Account {
        int accountId; String emailAddress, password, locationCode, infoHtml;
        List<Upcoming> upcomingVisits = new ArrayList<>(); List<Future> futureVisits = new ArrayList<>();
    }
    static class Upcoming { int visitId; String token, description; long joinStartsInSecs, endsInSecs; }
    static class Future {
        int visitId; long startsInSecs; String inmateName, inmateNumber, status, acceptConfirmationMessage;
        List<Integer> actions = new ArrayList<>();
        String outcome;            // null while listed; "Rejected" or "Cancelled" once gone
        JsonObject identityInfo;   // kept from Accept
    }

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final int ACCEPT = 1, REJECT = 2, CANCEL = 3;   // FutureSessionAction values
    private static final byte[] FILL = new byte[64 * 1024];
    static { new java.util.Random(7).nextBytes(FILL); }

    private final Data data;
    private final String mediaAddress;
    private final int mediaPort;
    private final long startMillis = System.currentTimeMillis();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<JsonObject> sessions = new ArrayList<>(), testResults = new ArrayList<>(), speedTestResults = new ArrayList<>();
    private long uploadedBytes, downloadedBytes;
    private int nextTestSessionId = 900001;
    private volatile Consumer<JsonObject> sessionListener;

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: broker.BrokerServer PORT DATA_FILE MEDIA_ADDRESS MEDIA_PORT");
            System.exit(2);
        }
        BrokerServer s = start(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
        System.out.println("broker: listening on http://127.0.0.1:" + s.port() + "/, media at " + args[2] + ":" + args[3]);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); stop it with stop(). */
    public static BrokerServer start(int port, String dataFile, String mediaAddress, int mediaPort) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            return new BrokerServer(GSON.fromJson(r, Data.class), port, mediaAddress, mediaPort);
        }
    }

    private BrokerServer(Data data, int port, String mediaAddress, int mediaPort) throws IOException {
        this.data = data;
        this.mediaAddress = mediaAddress;
        this.mediaPort = mediaPort;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Sessions started so far (oldest first), the same records GET /stub/state lists. */
    public synchronized List<JsonObject> sessions() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject s : sessions) copy.add(s.deepCopy());
        return copy;
    }

    /** Called (on the request thread) with each started session's record. */
    public void onSessionStart(Consumer<JsonObject> listener) { sessionListener = listener; }

    /** Changes the newest app version and whether moving to it is mandatory. */
    public synchronized void setUpgrade(String newestVersion, boolean mandatory) {
        data.newestVersion = newestVersion;
        data.upgradeMandatory = mandatory;
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        int status = 200;
        try {
            if (path.equals("/speedtest/download")) { download(ex, method); return; }
            if (path.equals("/speedtest/upload")) { status = 201; upload(ex, method); return; }
            if (path.startsWith("/doc/")) { page(ex, path.substring(5)); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject req = new JsonObject();
            if (body.length > 0) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) req = e.getAsJsonObject();
            }
            JsonElement res;
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) { res = route(method, path, req, host != null ? host : "127.0.0.1:" + port()); }
            send(ex, 200, res);
        } catch (HttpError e) {
            status = e.status;
            send(ex, status, error(e.getMessage()));
        } catch (JsonParseException e) {
            status = 400;
            send(ex, status, error("unreadable JSON: " + e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            e.printStackTrace();
            send(ex, status, error(e.toString()));
        } finally {
            ex.close();
            System.out.println("broker: " + method + " " + ex.getRequestURI() + " -> " + status);
        }
    }

    private JsonElement route(String method, String path, JsonObject req, String host) {
        switch (path) {
            case "/api/login": post(method); return login(req, "http://" + host);
            case "/api/futuresession": post(method); return futureSession(req);
            case "/api/futuresession/identityinfo":   // IdentityFragment GETs it, FutureSessionService POSTs
                if (!method.equals("GET") && !method.equals("POST")) throw new HttpError(405, "GET or POST");
                return GSON.toJsonTree(data.identity);
            case "/api/upgrade": post(method); return upgrade(req);
            case "/api/testresult": post(method); return testResult(req);
            case "/api/speedtest": post(method); return speedTest(req, "http://" + host);
            case "/api/speedtest/results": post(method); return speedTestResults(req);
            case "/api/session": post(method); return session(req);
            case "/stub/state": if (!method.equals("GET")) throw new HttpError(405, "GET"); return state();
            default: throw new HttpError(404, "no such path: " + path);
        }
    }

    private static void post(String method) { if (!method.equals("POST")) throw new HttpError(405, "POST"); }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private void download(HttpExchange ex, String method) throws IOException {
        if (!method.equals("GET")) throw new HttpError(405, "GET");
        String b = query(ex).getOrDefault("bytes", "1048576");
        long n;
        try { n = Long.parseLong(b); } catch (NumberFormatException e) { throw new HttpError(400, "bytes must be a number"); }
        if (n < 1 || n > 64L * 1024 * 1024) throw new HttpError(400, "bytes must be 1 to 67108864");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, n);   // fixed length: the app sizes its buffer from Content-Length
        try (OutputStream os = ex.getResponseBody()) {
            for (long left = n; left > 0; left -= FILL.length) os.write(FILL, 0, (int) Math.min(left, FILL.length));
        }
        synchronized (this) { downloadedBytes += n; }
    }

    private void upload(HttpExchange ex, String method) throws IOException {
        if (!method.equals("PUT") && !method.equals("POST")) throw new HttpError(405, "PUT");
        long n = 0;
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = ex.getRequestBody()) {
            for (int k; (k = in.read(buf)) > 0; ) n += k;
        }
        synchronized (this) { uploadedBytes += n; }
        JsonObject o = new JsonObject();
        o.addProperty("received", n);
        send(ex, 201, o);
    }

    /** Help and terms pages named in applicationConfiguration ("{broker}/doc/NAME"). */
    private static void page(HttpExchange ex, String name) throws IOException {
        String html = "<html><body><h1>" + name.replaceAll("[^a-z0-9.-]", "") + "</h1>"
                + "<p>Stand-in page served by the stand-in broker.</p></body></html>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), p.substring(i + 1));
        }
        return m;
    }

    // ---- api/Login ----
    private JsonObject login(JsonObject req, String base) {
        Account a = byEmail(str(req, "emailAddress"));
        if (a == null || a.password == null || !a.password.equals(str(req, "password")))
            return stopResponse("The e-mail address or password is not correct.");
        JsonObject res = new JsonObject();
        JsonObject upgrade = upgradeFor(str(req, "version"));
        if (upgrade != null) {
            res.add("optionalUpgradeInformation", upgrade);
            if (upgrade.get("isMandatory").getAsBoolean()) return res;   // no login until upgraded
        }
        res.add("loginResult", loginResult(a, base));
        return res;
    }

    private JsonObject loginResult(Account a, String base) {
        long now = System.currentTimeMillis();
        JsonObject r = new JsonObject();
        JsonArray upcoming = new JsonArray();
        for (Upcoming u : a.upcomingVisits) {
            long start = at(u.joinStartsInSecs), end = at(u.endsInSecs);
            if (end <= now) continue;
            JsonObject o = new JsonObject();
            o.addProperty("canJoinSessionInSecs", Math.max(0, (start - now) / 1000));
            o.addProperty("sessionEndsInSecs", (end - now) / 1000);
            o.addProperty("token", u.token);
            o.addProperty("sessionDescription", u.description);
            o.addProperty("locationCode", a.locationCode);
            o.addProperty("visitId", u.visitId);
            upcoming.add(o);
        }
        if (upcoming.size() > 0) r.add("sessionInformation", with("upcomingVideoSessions", upcoming));
        else r.add("noSessionInformation", reason("You have no visits to join right now."));

        JsonArray future = new JsonArray();
        Long next = null;
        List<Future> byDate = new ArrayList<>(a.futureVisits);
        byDate.sort((x, y) -> Long.compare(x.startsInSecs, y.startsInSecs));
        for (Future f : byDate) {
            long start = at(f.startsInSecs);
            if (f.outcome != null || start <= now) continue;
            next = next == null ? start - now : Math.min(next, start - now);
            JsonObject o = new JsonObject();
            o.addProperty("visitDate", date(start));
            o.addProperty("visitId", f.visitId);
            o.addProperty("inmateNumber", f.inmateNumber);
            o.addProperty("inmateName", f.inmateName);
            o.add("actions", GSON.toJsonTree(f.actions));
            o.addProperty("acceptConfirmationMessage", f.acceptConfirmationMessage);
            o.addProperty("statusMessage", f.status);
            future.add(o);
        }
        if (future.size() > 0) {
            JsonObject fi = with("futureSessions", future);
            fi.addProperty("disclaimerMessage", data.disclaimerMessage);
            fi.addProperty("nextSessionInSecs", next / 1000);
            r.add("futureSessionInformation", fi);
        } else {
            r.add("noFutureSessionInformation", reason("You have no future visits."));
        }
        r.addProperty("infoHtml", a.infoHtml);
        if (data.applicationConfiguration != null)   // "{broker}" in its URLs becomes this server's address
            r.add("applicationConfiguration", JsonParser.parseString(GSON.toJson(data.applicationConfiguration).replace("{broker}", base)));
        r.addProperty("validateLocationCode", a.locationCode);
        r.add("accountDetails", accountDetails(a));
        return r;
    }

    // ---- api/FutureSession ----
    private JsonObject futureSession(JsonObject req) {
        Account a = account(obj(req, "accountDetails"));
        if (a == null) return stopResponse("Your sign-in is no longer valid. Please sign in again.");
        Integer visitId = integer(req, "visitId");
        Future f = null;
        for (Future x : a.futureVisits) if (visitId != null && x.visitId == visitId && x.outcome == null) f = x;
        if (f == null) return stopResponse("This visit is no longer available. Please refresh.");
        int action = action(req.get("action"));
        if (action == 0) return stopResponse("Unknown action.");
        if (!f.actions.contains(action)) return stopResponse("This action is not allowed for this visit.");
        if (action == ACCEPT) {
            JsonObject identity = obj(req, "identityInfo");
            String problem = identityProblem(identity);
            if (problem != null) return stopResponse(problem);
            f.identityInfo = identity;
            f.status = "Scheduled";
            f.actions = new ArrayList<>(List.of(CANCEL));
            f.acceptConfirmationMessage = null;
        } else {
            f.outcome = action == REJECT ? "Rejected" : "Cancelled";
        }
        JsonObject res = new JsonObject();
        res.addProperty("description", action == ACCEPT ? "Accepted" : f.outcome);
        return res;
    }

    /** Gson writes FutureSessionAction by name ("Accept"); a number (1, 2, 3) is taken too. */
    private static int action(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return 0;
        String s = e.getAsString();
        switch (s.toLowerCase(Locale.ROOT)) {
            case "accept": case "1": return ACCEPT;
            case "reject": case "2": return REJECT;
            case "cancel": case "3": return CANCEL;
            default: return 0;
        }
    }

    private String identityProblem(JsonObject id) {
        if (id == null) return "Identity information is required to accept a visit.";
        IssuerType it = null;
        for (IssuerType x : data.identity.issuerTypes) if (x.key != null && x.key.equals(integer(id, "issuerType"))) it = x;
        if (it == null) return "Please choose an identity issuer type.";
        List<String> problems = new ArrayList<>();
        if (find(it.issuedBy, integer(id, "issuedBy")) == null) problems.add("Please choose who issued the identity.");
        Choice type = find(it.types, integer(id, "type"));
        if (type == null) problems.add("Please choose an identity type.");
        else if (Boolean.TRUE.equals(type.descriptionNeeded) && blank(str(id, "description")))
            problems.add("Please describe the identity.");
        if (blank(str(id, "number"))) problems.add("Please enter the identity number.");
        return problems.isEmpty() ? null : String.join("\n", problems);
    }

    private static Choice find(List<Choice> list, Integer key) {
        for (Choice c : list) if (key != null && key.equals(c.key)) return c;
        return null;
    }

    // ---- api/Upgrade ----
    private JsonObject upgrade(JsonObject req) {
        JsonObject res = new JsonObject();
        JsonObject upgrade = upgradeFor(str(req, "installedVersion"));
        if (upgrade != null) res.add("optionalUpgradeInformation", upgrade);
        return res;
    }

    private JsonObject upgradeFor(String clientVersion) {
        if (compareVersions(clientVersion, data.newestVersion) >= 0) return null;
        JsonObject o = new JsonObject();
        o.addProperty("updateLocation", data.updateLocation);
        o.addProperty("version", data.newestVersion);
        o.addProperty("isMandatory", Boolean.TRUE.equals(data.upgradeMandatory));
        return o;
    }

    /** Up to four dot-separated numbers, a "+suffix" ignored, missing or bad parts count as 0. */
    static int compareVersions(String a, String b) {
        int[] x = version(a), y = version(b);
        for (int i = 0; i < 4; i++) if (x[i] != y[i]) return Integer.compare(x[i], y[i]);
        return 0;
    }

    private static int[] version(String v) {
        int[] r = new int[4];
        if (v == null) return r;
        String[] parts = v.split("\\+")[0].trim().split("\\.");
        for (int i = 0; i < Math.min(4, parts.length); i++) {
            try { r[i] = Integer.parseInt(parts[i].trim()); } catch (NumberFormatException e) { r[i] = 0; }
        }
        return r;
    }

    // ---- api/TestResult, api/SpeedTest, api/SpeedTest/Results ----
    private JsonObject testResult(JsonObject req) {
        testResults.add(stored(req, obj(req, "accountDetails")));
        JsonObject res = new JsonObject();
        res.addProperty("description", "Stored test result " + testResults.size());
        return res;
    }

    private JsonObject speedTest(JsonObject req, String base) {
        JsonObject details = obj(req, "optionalAccountDetails");
        if (details != null && account(details) == null)
            return stopResponse("Your sign-in is no longer valid. Please sign in again.");
        SpeedPlan p = data.speedTest;
        JsonObject res = new JsonObject();
        if (p.download != null) {
            JsonObject d = new JsonObject();
            d.addProperty("goodBelowBytesPerSecond", p.download.goodBelowBytesPerSecond);
            d.addProperty("timeboxInSeconds", p.download.timeboxInSeconds);
            JsonArray urls = new JsonArray();
            for (int i = 0; i < p.download.sizesInBytes.size(); i++)
                urls.add(base + "/speedtest/download?bytes=" + p.download.sizesInBytes.get(i) + "&n=" + (i + 1));
            d.add("downloadUrls", urls);
            res.add("download", d);
        }
        if (p.upload != null) {
            JsonObject u = new JsonObject();
            u.addProperty("goodBelowBytesPerSecond", p.upload.goodBelowBytesPerSecond);
            u.addProperty("timeboxInSeconds", p.upload.timeboxInSeconds);
            u.addProperty("uploadFileSize", p.upload.uploadFileSize);
            JsonArray urls = new JsonArray();
            for (int i = 0; i < p.upload.count; i++) urls.add(base + "/speedtest/upload?n=" + (i + 1));
            u.add("uploadUrls", urls);
            res.add("upload", u);
        }
        if (p.latency != null) {
            JsonObject l = new JsonObject();
            l.addProperty("goodBelowMs", p.latency.goodBelowMs);
            l.addProperty("timeboxInSeconds", p.latency.timeboxInSeconds);
            l.addProperty("pingTimeOutMs", p.latency.pingTimeOutMs);
            l.add("sitesToPing", GSON.toJsonTree(p.latency.sitesToPing));
            res.add("latency", l);
        }
        return res;
    }

    private JsonObject speedTestResults(JsonObject req) {
        speedTestResults.add(stored(req, obj(req, "optionalAccountDetails")));
        JsonObject res = new JsonObject();
        res.addProperty("stored", true);
        res.addProperty("message", "Your network test results were stored.");
        return res;
    }

    private JsonObject stored(JsonObject req, JsonObject details) {
        Account a = account(details);
        JsonObject o = new JsonObject();
        o.addProperty("receivedAt", date(System.currentTimeMillis()));
        o.addProperty("accountEmailAddress", a != null ? a.emailAddress : null);
        o.add("request", req);
        return o;
    }

    // ---- api/Session ----
    private JsonObject session(JsonObject req) {
        Account a = account(obj(req, "optionalAccountDetails"));
        if (a == null) return stopResponse("Your sign-in is no longer valid. Please sign in again.");
        boolean testMode = Boolean.TRUE.equals(bool(req, "testMode"));
        boolean recordingComplete = Boolean.TRUE.equals(bool(req, "testRecordingComplete"));
        boolean control = !Boolean.TRUE.equals(bool(req, "skipControlChannel"));
        String token = str(req, "token"), location = str(req, "locationCode");
        Integer visitId = integer(req, "visitId");
        if (location != null && !location.equalsIgnoreCase(a.locationCode))
            return stopResponse("This visit is not for your location.");
        JsonObject res = new JsonObject();
        int sessionId;
        String kind;
        if (!testMode) {
            Upcoming u = null;
            for (Upcoming x : a.upcomingVisits)
                if (x.token != null && x.token.equals(token) && (visitId == null || visitId == x.visitId)) u = x;
            if (u == null) return stopResponse("This visit could not be found.");
            long now = System.currentTimeMillis();
            if (now < at(u.joinStartsInSecs) - 5000) return stopResponse("This visit cannot be joined yet.");
            if (now >= at(u.endsInSecs)) return stopResponse("This visit has ended.");
            sessionId = u.visitId;
            kind = "visit";
        } else if (blank(token)) {
            return stopResponse("A test token is required.");
        } else if (recordingComplete) {
            JsonObject recorded = null;
            for (JsonObject s : sessions)
                if (s.get("kind").getAsString().equals("test") && token.equals(str(s, "token"))) recorded = s;
            if (recorded == null) {
                res.addProperty("noRecordingFound", true);
                res.add("stopInformation", stop("No test recording was found. Please run the video test again."));
                return res;
            }
            sessionId = recorded.get("sessionId").getAsInt();
            kind = "playback";
            res.addProperty("noRecordingFound", false);
        } else {
            sessionId = nextTestSessionId++;
            kind = "test";
        }
        JsonObject info = new JsonObject();
        info.addProperty("sessionId", sessionId);
        info.addProperty("port", mediaPort);
        info.addProperty("mPort", mediaPort + 1);
        info.addProperty("mtu", data.session.mtu);
        info.addProperty("destinationIpAddress", mediaAddress);
        info.addProperty("punchIntervalInSeconds", data.session.punchIntervalInSeconds);
        ControlPlan cp = data.session.controlChannel;
        if (control && cp != null) {
            JsonObject c = new JsonObject();
            c.addProperty("port", mediaPort + cp.portOffset);
            c.addProperty("mPort", mediaPort + cp.mPortOffset);
            c.addProperty("receiveTimeOutInSeconds", cp.receiveTimeOutInSeconds);
            c.addProperty("connectTimeOutInSeconds", cp.connectTimeOutInSeconds);
            info.add("controlChannel", c);
        }
        res.add("sessionInformation", info);

        JsonObject rec = new JsonObject();
        rec.addProperty("sessionId", sessionId);
        rec.addProperty("kind", kind);
        rec.addProperty("accountEmailAddress", a.emailAddress);
        rec.addProperty("token", token);
        rec.addProperty("visitId", kind.equals("visit") ? Integer.valueOf(sessionId) : visitId);
        rec.addProperty("testMode", testMode);
        rec.addProperty("testRecordingComplete", recordingComplete);
        rec.addProperty("controlChannel", info.has("controlChannel"));
        rec.addProperty("mediaAddress", mediaAddress);
        rec.addProperty("mediaPort", mediaPort);
        rec.addProperty("mtu", data.session.mtu);
        rec.addProperty("startedAt", date(System.currentTimeMillis()));
        sessions.add(rec);
        System.out.println("broker: session started " + rec);
        Consumer<JsonObject> l = sessionListener;
        if (l != null) l.accept(rec.deepCopy());
        return res;
    }

    // ---- GET /stub/state (for tests and the media stand-in) ----
    /** Future-visit states, started sessions, stored results and transfer counts (a copy). */
    public synchronized JsonObject state() {
        JsonObject s = new JsonObject();
        JsonArray visits = new JsonArray();
        for (Account a : data.accounts)
            for (Future f : a.futureVisits) {
                JsonObject o = new JsonObject();
                o.addProperty("accountEmailAddress", a.emailAddress);
                o.addProperty("visitId", f.visitId);
                o.addProperty("status", f.status);
                o.addProperty("outcome", f.outcome);
                o.add("actions", GSON.toJsonTree(f.actions));
                o.add("identityInfo", f.identityInfo);
                visits.add(o);
            }
        s.add("futureVisits", visits);
        s.add("sessions", GSON.toJsonTree(sessions));
        s.add("testResults", GSON.toJsonTree(testResults));
        s.add("speedTestResults", GSON.toJsonTree(speedTestResults));
        s.addProperty("downloadedBytes", downloadedBytes);
        s.addProperty("uploadedBytes", uploadedBytes);
        s.addProperty("newestVersion", data.newestVersion);
        s.addProperty("upgradeMandatory", data.upgradeMandatory);
        return s.deepCopy();   // the live records stay private
    }

    // ---- accounts and signed account details ----
    private Account byEmail(String email) {
        if (email == null) return null;
        for (Account a : data.accounts) if (a.emailAddress.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private JsonObject accountDetails(Account a) {
        String date = date(System.currentTimeMillis());
        JsonObject o = new JsonObject();
        o.addProperty("accountId", a.accountId);
        o.addProperty("accountEmailAddress", a.emailAddress);
        o.addProperty("authHmac", sign(a, date));
        o.addProperty("authDate", date);
        return o;
    }

    /** The account the details name, or null when they are missing or not signed by this server. */
    private Account account(JsonObject details) {
        if (details == null) return null;
        Account a = byEmail(str(details, "accountEmailAddress"));
        String date = str(details, "authDate"), hmac = str(details, "authHmac");
        if (a == null || date == null || hmac == null || !Integer.valueOf(a.accountId).equals(integer(details, "accountId"))) return null;
        return hmac.equals(sign(a, date)) ? a : null;
    }

    private String sign(Account a, String date) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(data.authSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String text = a.accountId + "|" + a.emailAddress.toLowerCase(Locale.ROOT) + "|" + date;
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small helpers ----
    private long at(long secsFromStart) { return startMillis + secsFromStart * 1000; }

    private static String date(long millis) { return ISO.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())); }

    private static JsonObject stop(String message) { return with("message", message); }

    private static JsonObject stopResponse(String message) { return with("stopInformation", stop(message)); }

    private static JsonObject reason(String reason) { return with("reason", reason); }

    private static JsonObject error(String message) { return with("error", message); }

    private static JsonObject with(String name, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(name, (JsonElement) value);
        else o.addProperty(name, (String) value);
        return o;
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private static JsonElement field(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = field(o, name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Integer integer(JsonObject o, String name) {
        try { JsonElement e = field(o, name); return e != null && e.isJsonPrimitive() ? e.getAsInt() : null; }
        catch (NumberFormatException e) { return null; }
    }

    private static Boolean bool(JsonObject o, String name) {
        JsonElement e = field(o, name);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : null;
    }

    private static JsonObject obj(JsonObject o, String name) {
        JsonElement e = field(o, name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
