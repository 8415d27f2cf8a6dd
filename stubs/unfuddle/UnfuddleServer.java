/*
 * Stand-in for the Unfuddle API v1 server (http://<subdomain>.unfuddle.com/api/v1/...). The real service can't be
 * reached here, so the tests and the start of the app talk to this one instead. It serves the
 * endpoints of the API the app uses: the 45 calls of utility/HttpManager and the three attachment downloads; anything else answers 404.
 *
 * Use: UnfuddleServer s = UnfuddleServer.start(); then set the JVM proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=s.getPort()) so the app's http://acme.unfuddle.com/... URLs arrive here; s.stop() at the end.
 * Every start() loads a fresh in-memory store from stubs/unfuddle/data.json (relative to the working directory,
 * which is the project root under Maven). Plain http only, so the account must have ssl off.
 *
 * Account subdomain "acme" (Host acme.unfuddle.com; any other host gets 404). Basic-auth logins from data.json:
 * admin/admin-pass (person 1, account administrator), tester/tester-pass (person 2, the usual test user),
 * carol/carol-pass (person 3). A bad login gets 401 with WWW-Authenticate: Basic realm="Unfuddle".
 *
 * App quirks it tolerates: the query-string builder's raw "," separators (?filter,query, ?limit=100,filter&query=x),
 * priority sent as a string, -1 meaning "no component/milestone/...", due_on in the display form "March 05, 2014",
 * tickets and messages looked up by global id whatever the project in the path (the app may pass a stale one after a
 * move), and pages looked up by project and page id whatever the notebook id (events pass 0).
 */
package unfuddle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class UnfuddleServer implements HttpHandler {
    static final String DATA_FILE = "stubs/unfuddle/data.json";
    private static final String[] INITIALIZER = {"people", "projects", "involvements", "milestones", "severities",
            "components", "versions", "custom_field_values", "repositories"};
    private static final String[] TABLES = {"changesets", "ticket_reports", "tickets", "ticket_associations",
            "time_entries", "messages", "comments", "attachments", "notebooks", "pages", "events"};
    /** Ticket keys that point at other records, and the table they point into. */
    private static final String[][] REFS = {{"assignee_id", "people"}, {"reporter_id", "people"},
            {"milestone_id", "milestones"}, {"component_id", "components"}, {"severity_id", "severities"},
            {"version_id", "versions"}, {"field1_value_id", "custom_field_values"},
            {"field2_value_id", "custom_field_values"}, {"field3_value_id", "custom_field_values"},
            {"project_id", "projects"}};
    private static final String[] PRIORITIES = {"", "Lowest", "Low", "Normal", "High", "Highest"};
    /** Search kinds in result order. A filter names some of them; singular forms and the aliases work too. */
    private static final String[] KINDS = {"tickets", "messages", "comments", "pages", "changesets", "milestones",
            "time_entries"};
    private static final String[][] KIND_ALIASES = {{"notebook", "pages"}, {"commit", "changesets"},
            {"time", "time_entries"}};
    /** Query keys the app sends: a bare word after a raw ',' is one of these; any other word continues a value. */
    private static final Set<String> QUERY_KEYS = new HashSet<>(Arrays.asList("query", "filter", "limit",
            "formatted", "attachments", "comments"));
    private static final Map<String, String> NO_QUERY = Collections.emptyMap();
    private static final String JSON = "application/json; charset=utf-8";

    private final Map<String, List<JSONObject>> db = new HashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();   // attachment id -> content
    private final Map<String, byte[]> uploads = new HashMap<>();  // upload key -> bytes not attached yet
    private final Map<String, Integer> seq = new HashMap<>();     // last id / ticket number handed out
    private final String subdomain;
    private final HttpServer server;
    private final ExecutorService pool;

    /** Loads a fresh store from {@link #DATA_FILE}, binds 127.0.0.1 on a free port and starts serving. */
    public static UnfuddleServer start() throws IOException {
        UnfuddleServer s = new UnfuddleServer(new String(Files.readAllBytes(Paths.get(DATA_FILE)),
                StandardCharsets.UTF_8));
        s.server.start();
        return s;
    }

    private UnfuddleServer(String json) throws IOException {
        try {
            JSONObject data = new JSONObject(json);
            subdomain = data.getJSONObject("account").getString("subdomain").toLowerCase(Locale.ROOT);
            List<String> tables = new ArrayList<>(Arrays.asList(INITIALIZER));
            tables.addAll(Arrays.asList(TABLES));
            for (String t : tables) {
                List<JSONObject> rows = new ArrayList<>();
                JSONArray a = data.optJSONArray(t);
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    rows.add(o.has("updated_at") ? o : o.putOpt("updated_at", o.opt("created_at")));
                }
                db.put(t, rows);
            }
            for (JSONObject p : rows("projects")) {   // inactive custom fields may be left out of the data
                for (int n = 1; n <= 3; n++) {
                    String f = "ticket_field" + n + "_";
                    p.put(f + "active", p.optBoolean(f + "active"));
                    p.put(f + "title", p.optString(f + "title", "Field " + n));
                    p.put(f + "disposition", p.optString(f + "disposition", "text"));
                }
            }
            for (JSONObject a : rows("attachments")) {   // seeded content -> bytes
                byte[] content = a.optString("content").getBytes(StandardCharsets.UTF_8);
                a.remove("content");
                files.put(a.put("size", content.length).getInt("id"), content);
            }
        } catch (JSONException e) {
            throw new IOException("Bad " + DATA_FILE + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "unfuddle-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------------------------------------------- HTTP

    /** An HTTP error answer: thrown anywhere, sent as {"error": message}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: path segments after /api/v1/, decoded query, body, and what the matched route captured. */
    private static final class Req {
        final String method;
        final String[] segs;
        final Map<String, String> q;
        final byte[] body;
        final int[] n = new int[4];   // the numbers matched by '#', in order
        int pid;                      // P of a "P/..." route, 0 for account-wide ones
        String rest;                  // what a final '*' matched
        JSONObject me;                // the authenticated person
        JSONObject download;          // the attachment whose bytes are the result
        int status = 200;

        Req(String method, String path, Map<String, String> q, byte[] body) {
            this.method = method;
            this.segs = path.replaceAll("/+$", "").split("/");
            this.q = q;
            this.body = body;
        }

        /** Matches e.g. "P/tickets/#/comments/#": P/ = projects/#/, # = a number, a final * = the rest. */
        boolean is(String m, String pattern) {
            String[] p = pattern.replace("P/", "projects/#/").split("/");
            boolean star = p[p.length - 1].equals("*");
            if (!method.equals(m) || (star ? segs.length < p.length : segs.length != p.length)) {
                return false;
            }
            for (int i = 0, k = 0; i < p.length; i++) {
                if (p[i].equals("#") && segs[i].matches("\\d{1,9}")) {
                    n[k++] = Integer.parseInt(segs[i]);
                } else if (!p[i].equals("*") && !p[i].equals(segs[i])) {
                    return false;
                }
            }
            rest = star ? String.join("/", Arrays.copyOfRange(segs, p.length - 1, segs.length)) : null;
            pid = pattern.startsWith("P/") ? n[0] : 0;
            return true;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();   // absolute when it comes through the proxy settings
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = String.valueOf(host).replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (!host.equals(subdomain + ".unfuddle.com") || !path.startsWith("/api/v1/")) {
                throw new Fail(404, "Not found");
            }
            Req r = new Req(ex.getRequestMethod(), path.substring(8), parseQuery(uri.getRawQuery()), body);
            Object result;
            synchronized (this) {
                r.me = login(ex.getRequestHeaders().getFirst("Authorization"));
                if (r.me == null) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Unfuddle\"");
                    throw new Fail(401, "Unauthorized");
                }
                result = route(r);
            }
            if (r.download != null) {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\""
                        + r.download.optString("filename").replace("\"", "'") + "\"");
            }
            send(ex, r.status, result, r.download == null ? JSON : r.download.optString("content_type"));
        } catch (Fail f) {
            send(ex, f.code, error(f.getMessage()), JSON);
        } catch (Exception e) {
            send(ex, 500, error(String.valueOf(e)), JSON);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, Object body, String type) throws IOException {
        byte[] b = body == null ? new byte[0]
                : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int len; (len = in.read(buf)) > 0; ) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    /** Form-decodes the query, splitting on '&' and on the raw ',' the app puts before a bare key (doc §0). */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String last = null;
            for (String part : pair.split(",", -1)) {
                int eq = part.indexOf('=');
                String key = decode(eq < 0 ? part : part.substring(0, eq));
                if (last != null && eq < 0 && !QUERY_KEYS.contains(key)) {
                    q.put(last, q.get(last) + "," + key);   // a plain comma inside a value
                } else if (!key.isEmpty()) {
                    q.put(key, eq < 0 ? "" : decode(part.substring(eq + 1)));
                    last = key;
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private JSONObject login(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String cred;
        try {
            cred = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        List<JSONObject> match = rows("people", p -> cred.equals(p.optString("username") + ":"
                + p.optString("password")));
        return match.isEmpty() ? null : match.get(0);
    }

    // ----------------------------------------------------------------------------------------------------- routes

    private Object route(Req r) throws JSONException {
        if (r.is("GET", "initializer")) {
            JSONObject o = new JSONObject();
            for (String t : INITIALIZER) {
                o.put(t, out(rows(t)));
            }
            return o;
        }
        if (r.is("GET", "people/current")) return out(r.me);
        if (r.is("GET", "people") || r.is("GET", "P/people")) {
            int pid = scope(r);
            return out(rows("people", p -> pid == 0 || !rows("involvements",
                    i -> i.optInt("person_id") == p.optInt("id") && i.optInt("project_id") == pid).isEmpty()));
        }
        for (String t : new String[]{"messages", "milestones", "notebooks"}) {
            if (r.is("GET", t) || r.is("GET", "P/" + t)) {
                int pid = scope(r);
                return out(rows(t, o -> pid == 0 || projectOf(t, o) == pid));
            }
        }
        if (r.is("GET", "ticket_reports") || r.is("GET", "P/ticket_reports")) {
            int pid = scope(r);
            return out(rows("ticket_reports", o -> pid == 0 || o.optInt("project_id", pid) == pid));
        }
        if (r.is("GET", "ticket_reports/#/generate")) return generate(0, r.n[0]);
        if (r.is("GET", "P/ticket_reports/#/generate")) return generate(scope(r), r.n[1]);
        if (r.is("GET", "account/activity") || r.is("GET", "P/activity")) return activity(scope(r), limit(r));
        if (r.is("GET", "account/search") || r.is("GET", "P/search")) {
            return search(scope(r), r.q.containsKey("query") ? r.q.get("query") : "", r.q.get("filter"), limit(r));
        }
        if (r.is("GET", "repositories/#/changesets/#")) {
            JSONObject cs = find("changesets", r.n[1]);
            if (cs.optInt("repository_id") != find("repositories", r.n[0]).optInt("id")) {
                throw new Fail(404, "No changeset " + r.n[1] + " in repository " + r.n[0]);
            }
            return out(cs);
        }
        if (r.is("GET", "repositories/#/commit/*")) return commit(find("repositories", r.n[0]).optInt("id"), r.rest);
        if (r.is("POST", "P/tickets")) return saveTicket(r, null);
        if (r.is("PUT", "P/tickets/#")) return saveTicket(r, record(r, "tickets", r.n[1]));
        if (r.is("GET", "P/tickets/#")) return ticketJson(record(r, "tickets", r.n[1]), r.q);
        if (r.is("GET", "P/tickets/#/ticket_associations")) {
            int id = record(r, "tickets", r.n[1]).optInt("id");
            return out(rows("ticket_associations", a -> a.optInt("ticket1_id") == id || a.optInt("ticket2_id") == id));
        }
        if (r.is("GET", "P/tickets/#/time_entries")) {
            return out(where("time_entries", "ticket_id", record(r, "tickets", r.n[1]).optInt("id")));
        }
        if (r.is("GET", "P/tickets/#/associated_changesets")) {
            String id = String.valueOf(record(r, "tickets", r.n[1]).optInt("id"));
            return out(rows("changesets",
                    c -> String.valueOf(c.optJSONArray("ticket_ids")).matches(".*\\b" + id + "\\b.*")));
        }
        if (r.is("POST", "P/messages")) return saveMessage(r, null);
        if (r.is("PUT", "P/messages/#")) return saveMessage(r, record(r, "messages", r.n[1]));
        if (r.is("GET", "P/messages/#")) return messageJson(record(r, "messages", r.n[1]), r.q);
        for (String type : new String[]{"Ticket", "Message"}) {   // the same for both: delete, comments, attachments
            String table = table(type), base = "P/" + table + "/#";
            if (r.is("DELETE", base)) return delete(r, type, record(r, table, r.n[1]));
            if (r.is("POST", base + "/comments")) return saveComment(r, type, record(r, table, r.n[1]), null);
            if (r.is("PUT", base + "/comments/#")) {
                JSONObject parent = record(r, table, r.n[1]);
                return saveComment(r, type, parent, childOf("comments", r.n[2], type, parent));
            }
            if (r.is("DELETE", base + "/comments/#")) {
                return delete(r, "Comment", childOf("comments", r.n[2], type, record(r, table, r.n[1])));
            }
            if (r.is("POST", base + "/attachments/upload")) {
                record(r, table, r.n[1]);
                String key = UUID.randomUUID().toString();
                uploads.put(key, r.body);
                return new JSONObject().put("upload", new JSONObject().put("key", key));
            }
            if (r.is("POST", base + "/attachments")) return attach(r, type, record(r, table, r.n[1]));
            if (r.is("GET", base + "/attachments/#/download")) {
                return download(r, childOf("attachments", r.n[2], type, record(r, table, r.n[1])));
            }
        }
        if (r.is("GET", "P/milestones/#/tickets")) {
            JSONArray a = new JSONArray();
            for (JSONObject t : where("tickets", "milestone_id", record(r, "milestones", r.n[1]).optInt("id"))) {
                a.put(ticketJson(t, NO_QUERY));
            }
            return a;
        }
        if (r.is("GET", "P/notebooks/#/pages/unique")) {
            return out(where("pages", "notebook_id", record(r, "notebooks", r.n[1]).optInt("id")));
        }
        if (r.is("GET", "P/notebooks/#/pages/#")) {
            JSONObject page = record(r, "pages", r.n[2]);
            return formatted(out(page), page, r.q);
        }
        if (r.is("GET", "P/notebooks/#/attachments")) {
            int id = record(r, "notebooks", r.n[1]).optInt("id");
            return out(rows("attachments", a -> isChild(a, "Notebook", id)));
        }
        if (r.is("GET", "P/notebooks/#/attachments/#/download")) {
            return download(r, childOf("attachments", r.n[2], "Notebook", record(r, "notebooks", r.n[1])));
        }
        throw new Fail(404, "No such endpoint: " + r.method + " /api/v1/" + String.join("/", r.segs));
    }

    // ------------------------------------------------------------------------------------------------------ reads

    private List<JSONObject> rows(String table) {
        return db.get(table);
    }

    private List<JSONObject> rows(String table, Predicate<JSONObject> test) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : rows(table)) {
            if (test.test(o)) {
                list.add(o);
            }
        }
        return list;
    }

    private List<JSONObject> where(String table, String key, int value) {
        return rows(table, o -> o.optInt(key) == value);
    }

    private static boolean isChild(JSONObject o, String parentType, int parentId) {
        return o.optString("parent_type").equals(parentType) && o.optInt("parent_id") == parentId;
    }

    private JSONObject findOpt(String table, int id) {
        List<JSONObject> match = where(table, "id", id);
        return match.isEmpty() ? null : match.get(0);
    }

    private JSONObject find(String table, int id) {
        JSONObject o = findOpt(table, id);
        if (o == null) {
            throw new Fail(404, "No " + table + " record " + id);
        }
        return o;
    }

    /** The P of the matched path (0 for account-wide paths), after checking that the project exists. */
    private int scope(Req r) {
        // Any logged-in person can read and write every project here, because this only checks
        // that the project exists. Unfuddle itself limits each person to the projects they are
        // involved in, according to their permissions there.
        return r.pid > 0 ? find("projects", r.pid).optInt("id") : 0;
    }

    /** The record the path names. Tickets and messages are found by global id whatever P is; others must be in P. */
    private JSONObject record(Req r, String table, int id) {
        int pid = scope(r);
        JSONObject o = find(table, id);
        if (!table.equals("tickets") && !table.equals("messages") && projectOf(table, o) != pid) {
            throw new Fail(404, "No " + table + " record " + id + " in project " + pid);
        }
        return o;
    }

    /** A comment or attachment that must belong to the given parent record. */
    private JSONObject childOf(String table, int id, String parentType, JSONObject parent) {
        JSONObject o = find(table, id);
        if (!isChild(o, parentType, parent.optInt("id"))) {
            throw new Fail(404, "No " + table + " record " + id + " on " + parentType + " " + parent.optInt("id"));
        }
        return o;
    }

    /** The project a row belongs to, following parents for the tables that have no project_id of their own. */
    private int projectOf(String table, JSONObject o) {
        String[] up = table.equals("comments") || table.equals("attachments")
                ? new String[]{table(o.optString("parent_type")), "parent_id"}
                : table.equals("pages") ? new String[]{"notebooks", "notebook_id"}
                : table.equals("time_entries") ? new String[]{"tickets", "ticket_id"}
                : table.equals("changesets") ? new String[]{"repositories", "repository_id"} : null;
        if (up == null) {
            return o.optInt("project_id");
        }
        JSONObject parent = db.containsKey(up[0]) ? findOpt(up[0], o.optInt(up[1])) : null;
        return parent == null ? 0 : projectOf(up[0], parent);
    }

    /** "Ticket" -> "ticket", "TimeEntry" -> "time_entry" */
    private static String snake(String type) {
        return type.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /** "Ticket" -> "tickets", "TimeEntry" -> "time_entries" */
    private static String table(String type) {
        String s = snake(type);
        return s.endsWith("y") ? s.substring(0, s.length() - 1) + "ies" : s + "s";
    }

    private static String title(JSONObject o) {
        return o.optString("summary", o.optString("title"));
    }

    private static String name(JSONObject o) {
        return o.has("title") ? o.optString("title") : o.has("name") ? o.optString("name")
                : o.has("value") ? o.optString("value") : o.optString("first_name") + " " + o.optString("last_name");
    }

    /** A copy for output, without the password. */
    private static JSONObject out(JSONObject o) throws JSONException {
        JSONObject c = new JSONObject(o.toString());
        c.remove("password");
        return c;
    }

    private static JSONArray out(List<JSONObject> rows) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) {
            a.put(out(o));
        }
        return a;
    }

    private JSONObject ticketJson(JSONObject t, Map<String, String> q) throws JSONException {
        JSONObject o = out(t);
        for (String k : new String[]{"description", "due_on", "resolution"}) {   // getString'd: never leave out
            if (!o.has(k)) {
                o.put(k, JSONObject.NULL);
            }
        }
        return children(o, "Ticket", q);
    }

    private JSONObject messageJson(JSONObject m, Map<String, String> q) throws JSONException {
        return children(formatted(out(m), m, q), "Message", q);
    }

    /** Adds comments / attachments when the query asks for them (?comments=true&attachments=true). */
    private JSONObject children(JSONObject o, String type, Map<String, String> q) throws JSONException {
        for (String t : new String[]{"comments", "attachments"}) {
            if ("true".equals(q.get(t))) {
                o.put(t, out(rows(t, c -> isChild(c, type, o.optInt("id")))));
            }
        }
        return o;
    }

    /** Adds body_formatted (body as HTML) when the query says ?formatted=true. */
    private static JSONObject formatted(JSONObject o, JSONObject src, Map<String, String> q) throws JSONException {
        if ("true".equals(q.get("formatted"))) {
            String body = src.isNull("body") ? null : src.optString("body");
            // This stub only escapes HTML and turns newlines into line breaks. Unfuddle renders
            // the body's text formatting markup into HTML for body_formatted.
            o.put("body_formatted", body == null ? JSONObject.NULL : "<p>" + body.replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />") + "</p>");
        }
        return o;
    }

    /** Events newest first, of one project or all, at most limit of them (0 = no limit). */
    private JSONArray activity(int pid, int limit) throws JSONException {
        List<JSONObject> events = rows("events", e -> pid == 0 || e.optInt("project_id") == pid);
        events.sort((a, b) -> {
            int c = b.optString("created_at").compareTo(a.optString("created_at"));
            return c != 0 ? c : b.optInt("id") - a.optInt("id");
        });
        return out(limit > 0 && events.size() > limit ? events.subList(0, limit) : events);
    }

    /** The leading digits of ?limit= ("100,filter" gives 100); 0 when there are none. */
    private static int limit(Req r) {
        String s = String.valueOf(r.q.get("limit")).replaceFirst("^\\s*(\\d{0,9}).*$", "$1");
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** A commit by its revision (or a prefix of 7+ characters); author/committer keys only when known. */
    private JSONObject commit(int repo, String rev) throws JSONException {
        for (JSONObject cs : where("changesets", "repository_id", repo)) {
            String revision = cs.optString("revision");
            if (revision.equals(rev) || (rev.length() >= 7 && revision.startsWith(rev))) {
                JSONObject o = new JSONObject().put("commit", revision).put("message", cs.optString("message"))
                        .put("repository_id", repo);
                JSONObject author = findOpt("people", cs.optInt("author_id"));
                if (author != null) {
                    o.put("author", name(author)).put("committer", name(author));
                    o.put("author_email", author.optString("email")).put("committer_email", author.optString("email"));
                }
                return o.put("author_date", cs.opt("created_at")).put("committer_date", cs.opt("created_at"));
            }
        }
        throw new Fail(404, "No commit " + rev + " in repository " + repo);
    }

    /** Applies a report's conditions (all must hold) and group_by to the tickets as they are now. */
    private JSONObject generate(int pid, int reportId) throws JSONException {
        JSONObject rp = find("ticket_reports", reportId);
        int scope = rp.optInt("project_id");
        if (pid > 0 && scope > 0 && scope != pid) {
            throw new Fail(404, "No ticket report " + reportId + " in project " + pid);
        }
        String by = rp.optString("group_by", "");
        Map<String, JSONArray> groups = new TreeMap<>();
        JSONArray all = new JSONArray(), none = new JSONArray();
        for (JSONObject t : rows("tickets")) {
            int p = t.optInt("project_id");
            if ((pid == 0 || p == pid) && (scope == 0 || p == scope) && matches(t, rp.optJSONArray("conditions"))) {
                String title = by.isEmpty() ? null : label(by, t);
                (by.isEmpty() ? all : title == null ? none : groups.computeIfAbsent(title, k -> new JSONArray()))
                        .put(ticketJson(t, NO_QUERY));
            }
        }
        JSONArray result = new JSONArray();
        if (by.isEmpty()) {
            result.put(new JSONObject().put("title", JSONObject.NULL).put("tickets", all));
        }
        for (Map.Entry<String, JSONArray> g : groups.entrySet()) {
            result.put(new JSONObject().put("title", g.getKey()).put("tickets", g.getValue()));
        }
        if (none.length() > 0) {
            result.put(new JSONObject().put("title", "<none>").put("tickets", none));
        }
        return new JSONObject().put("title", rp.optString("title")).put("groups", result);
    }

    /** Conditions: {field, operator eq|neq|contains, value: [strings]}; a missing field compares as "". */
    private static boolean matches(JSONObject t, JSONArray conditions) throws JSONException {
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            String v = t.isNull(c.optString("field")) ? "" : t.optString(c.optString("field")).toLowerCase(Locale.ROOT);
            String op = c.optString("operator", "eq");
            JSONArray values = c.optJSONArray("value") != null ? c.optJSONArray("value")
                    : new JSONArray().put(c.optString("value"));
            boolean hit = false;
            for (int j = 0; j < values.length(); j++) {
                String w = values.optString(j).toLowerCase(Locale.ROOT);
                hit |= op.equals("contains") ? v.contains(w) : v.equals(w);
            }
            if (hit == op.equals("neq")) {
                return false;
            }
        }
        return true;
    }

    /** A ticket's group title: the name of what the key points at, the priority name, or the value; null if none. */
    private String label(String key, JSONObject t) {
        if (t.isNull(key) || t.optString(key).isEmpty() || (key.endsWith("_id") && t.optInt(key) <= 0)) {
            return null;
        }
        if (key.equals("priority")) {
            return PRIORITIES[Math.max(1, Math.min(5, t.optInt(key)))];
        }
        for (String[] ref : REFS) {
            if (ref[0].equals(key)) {
                JSONObject o = findOpt(ref[1], t.optInt(key));
                return o == null ? null : name(o);
            }
        }
        return t.optString(key);
    }

    /** Case-insensitive search in titles and bodies (§2.7 shape and locations). Empty query = everything. */
    private JSONArray search(int pid, String query, String filter, int limit) throws JSONException {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        Set<String> kinds = kinds(filter);
        JSONArray res = new JSONArray();
        for (String kind : KINDS) {
            for (JSONObject o : kinds.contains(kind) ? rows(kind) : Collections.<JSONObject>emptyList()) {
                int p = projectOf(kind, o), id = o.optInt("id");
                if (p == 0 || (pid > 0 && p != pid)) {
                    continue;
                }
                String at = "/projects/" + p + "/", parentType = null;
                String[] f;   // type, title, description, location
                switch (kind) {
                    case "tickets":
                        f = new String[]{"Ticket", title(o), text(o, "description"), at + "tickets/" + id};
                        break;
                    case "messages":
                        f = new String[]{"Message", title(o), text(o, "body"), at + "messages/" + id};
                        break;
                    case "comments":
                        parentType = o.optString("parent_type");
                        JSONObject parent = find(table(parentType), o.optInt("parent_id"));
                        f = new String[]{"Comment", "Re: " + title(parent), text(o, "body"),
                                at + table(parentType) + "/" + parent.optInt("id") + "/comments/" + id};
                        break;
                    case "pages":
                        f = new String[]{"Page", title(o), text(o, "body"),
                                at + "notebooks/" + o.optInt("notebook_id") + "/pages/" + id};
                        break;
                    case "changesets":
                        f = new String[]{"Changeset", o.optString("message"), "Revision " + o.optString("revision"),
                                "/repositories/" + o.optInt("repository_id") + "/commit/" + o.optString("revision")};
                        break;
                    case "milestones":
                        f = new String[]{"Milestone", title(o), text(o, "description"), at + "milestones/" + id};
                        break;
                    default:
                        f = new String[]{"TimeEntry", o.optString("description"), o.optString("hours") + " hours on "
                                + o.optString("date"), at + "tickets/" + o.optInt("ticket_id") + "/time_entries/" + id};
                }
                if ((f[1] + "\n" + f[2]).toLowerCase(Locale.ROOT).contains(needle)) {
                    res.put(new JSONObject().put("type", f[0]).put("project_id", p).put("title", f[1])
                            .put("description", f[2] == null ? JSONObject.NULL : f[2]).put("location", f[3])
                            .put("updated_at", o.optString("updated_at", o.optString("created_at")))
                            .putOpt("parent_type", parentType));
                }
                if (limit > 0 && res.length() >= limit) {
                    return res;
                }
            }
        }
        return res;
    }

    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    /** The kinds a filter names, e.g. "tickets,messages", "ticket", "notebooks", "time_entries" or "all". */
    static Set<String> kinds(String filter) {
        Set<String> set = new HashSet<>();
        for (String f : filter == null ? new String[0] : filter.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
            f = f.replaceAll("[^a-z]", "").replaceFirst("ies$", "y").replaceFirst("s$", "");
            for (String k : KINDS) {
                if (f.equals("all") || k.replace("_", "").replaceFirst("ies$", "y").replaceFirst("s$", "").equals(f)) {
                    set.add(k);
                }
            }
            for (String[] alias : KIND_ALIASES) {
                if (alias[0].equals(f)) {
                    set.add(alias[1]);
                }
            }
        }
        return filter == null || filter.trim().isEmpty() ? new HashSet<>(Arrays.asList(KINDS)) : set;
    }

    // ----------------------------------------------------------------------------------------------------- writes

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** due_on as yyyy-MM-dd from "yyyy-MM-dd" or the app's "MMMM dd, yyyy"; JSON null when empty or unparseable. */
    static Object dueOn(String s) {
        s = s == null ? "" : s.trim();
        for (Locale locale : new Locale[]{Locale.ENGLISH, Locale.getDefault()}) {
            for (String form : new String[]{"yyyy-MM-dd", "MMMM dd, yyyy"}) {
                SimpleDateFormat in = new SimpleDateFormat(form, locale);
                in.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = in.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) {
                    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
                }
            }
        }
        return JSONObject.NULL;
    }

    /** An int from a number or numeric string ("3", 3, 3.0); null otherwise. */
    private static Integer parseInt(Object v) {
        try {
            return v == null || v == JSONObject.NULL ? null : (int) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The next id of a table, or ticket number in a project; never reuses one, even after a delete. */
    private int next(String table, String field, int pid) {
        String key = table + "/" + field + "/" + pid;
        int max = seq.containsKey(key) ? seq.get(key) : 0;
        for (JSONObject o : rows(table, o -> pid == 0 || o.optInt("project_id") == pid)) {
            max = Math.max(max, o.optInt(field));
        }
        seq.put(key, max + 1);
        return max + 1;
    }

    /** The request body's object under key; 400 when the body is not JSON or lacks it. */
    private static JSONObject body(Req r, String key) {
        try {
            JSONObject o = new JSONObject(new String(r.body, StandardCharsets.UTF_8)).optJSONObject(key);
            if (o != null) {
                return o;
            }
        } catch (JSONException e) {
            throw new Fail(400, "Malformed JSON body: " + e.getMessage());
        }
        throw new Fail(400, "The body needs a \"" + key + "\" object");
    }

    /** Stores a new row, or a changed copy in place of the old one; records the event; 201 for a new row. */
    private void save(Req r, String type, JSONObject old, JSONObject row, String summary) throws JSONException {
        List<JSONObject> rows = rows(table(type));
        if (old == null) {
            rows.add(row);
            r.status = 201;
        } else {
            rows.set(rows.indexOf(old), row);
        }
        event(r, old == null ? "create" : "update", type, row, summary);
    }

    private void event(Req r, String event, String type, JSONObject record, String summary) throws JSONException {
        rows("events").add(0, new JSONObject().put("id", next("events", "id", 0)).put("created_at", now())
                .put("event", event).put("person_id", r.me.optInt("id"))
                .put("project_id", projectOf(table(type), record)).put("record_id", record.optInt("id"))
                .put("record_type", type).put("summary", summary)
                .put("record", new JSONObject().put(snake(type), out(record))));
    }

    private JSONObject saveTicket(Req r, JSONObject old) throws JSONException {
        int pid = scope(r);
        JSONObject in = body(r, "ticket"), t = old == null ? new JSONObject() : new JSONObject(old.toString());
        if (old == null) {
            t.put("id", next("tickets", "id", 0)).put("reporter_id", r.me.optInt("id")).put("status", "new")
                    .put("priority", 3).put("created_at", now());
        }
        if (t.optInt("project_id") != pid) {   // new, or moved to the path's project: next number there
            t.put("project_id", pid).put("number", next("tickets", "number", pid));
        }
        for (String k : new String[]{"summary", "description", "resolution"}) {
            if (in.has(k)) {
                t.put(k, in.isNull(k) ? JSONObject.NULL : in.optString(k));
            }
        }
        String status = in.isNull("status") ? "" : in.optString("status").trim().toLowerCase(Locale.ROOT);
        if (!status.isEmpty()) {
            t.put("status", status);
        }
        if (in.has("priority")) {
            Integer p = parseInt(in.opt("priority"));
            if (p == null || p < 1 || p > 5) {
                throw new Fail(400, "priority must be 1..5, not " + in.opt("priority"));
            }
            t.put("priority", p);
        }
        if (in.has("due_on")) {
            t.put("due_on", dueOn(in.isNull("due_on") ? "" : in.optString("due_on")));
        }
        for (String[] ref : REFS) {
            String k = ref[0];
            if (in.has(k) && !k.equals("reporter_id") && !k.equals("project_id")) {
                Integer v = parseInt(in.opt(k));
                t.put(k, v == null || v <= 0 ? null : v);   // -1 means none: no key
            }
            JSONObject target = t.has(k) ? findOpt(ref[1], t.optInt(k)) : null;
            boolean inProject = ref[1].equals("people") || ref[1].equals("projects")
                    || (target != null && target.optInt("project_id") == pid);
            if (t.has(k) && (target == null || !inProject
                    || (k.startsWith("field") && target.optInt("field_number") != k.charAt(5) - '0'))) {
                t.remove(k);   // points at nothing, or at another project's record
            }
        }
        if (t.optString("summary").trim().isEmpty()) {
            throw new Fail(400, "summary is required");
        }
        save(r, "Ticket", old, t.put("updated_at", now()), title(t));
        return ticketJson(t, NO_QUERY);
    }

    private JSONObject saveMessage(Req r, JSONObject old) throws JSONException {
        int pid = scope(r);
        JSONObject in = body(r, "message"), m = old == null ? new JSONObject() : new JSONObject(old.toString());
        if (old == null) {
            m.put("id", next("messages", "id", 0)).put("author_id", r.me.optInt("id")).put("created_at", now());
        }
        for (String k : new String[]{"title", "body"}) {
            if (in.has(k)) {
                m.put(k, in.isNull(k) ? JSONObject.NULL : in.optString(k));
            }
        }
        if (m.optString("title").trim().isEmpty()) {
            throw new Fail(400, "title is required");
        }
        save(r, "Message", old, m.put("project_id", pid).put("updated_at", now()), title(m));
        return messageJson(m, NO_QUERY);
    }

    private JSONObject saveComment(Req r, String type, JSONObject parent, JSONObject old) throws JSONException {
        JSONObject in = body(r, "comment"), c = old == null ? new JSONObject() : new JSONObject(old.toString());
        if (in.isNull("body") || in.optString("body").trim().isEmpty()) {
            throw new Fail(400, "body is required");
        }
        if (old == null) {
            c.put("id", next("comments", "id", 0)).put("parent_type", type).put("parent_id", parent.optInt("id"))
                    .put("author_id", r.me.optInt("id")).put("created_at", now());
        }
        c.put("body", in.optString("body")).put("updated_at", now());
        save(r, "Comment", old, c, "Comment on " + snake(type) + ": " + title(parent));
        return out(c);
    }

    private JSONObject attach(Req r, String type, JSONObject parent) throws JSONException {
        JSONObject in = body(r, "attachment"), upload = in.optJSONObject("upload");
        byte[] bytes = upload == null ? null : uploads.remove(upload.optString("key"));
        if (bytes == null) {
            throw new Fail(400, "Unknown or missing upload key");
        }
        String filename = in.optString("filename").trim(), contentType = in.optString("content_type").trim();
        JSONObject a = new JSONObject().put("id", next("attachments", "id", 0)).put("parent_type", type)
                .put("parent_id", parent.optInt("id")).put("filename", filename.isEmpty() ? "attachment" : filename)
                .put("content_type", contentType.isEmpty() ? "application/octet-stream" : contentType)
                .put("size", bytes.length).put("created_at", now()).put("updated_at", now());
        rows("attachments").add(a);
        files.put(a.optInt("id"), bytes);
        event(r, "update", type, parent, "Attachment " + a.optString("filename") + " added to " + title(parent));
        r.status = 201;
        return out(a);
    }

    private byte[] download(Req r, JSONObject attachment) {
        r.download = attachment;
        return files.get(attachment.optInt("id"));
    }

    /** Deletes a ticket or message (with its comments, attachments, ...) or a comment; the reply has no body. */
    private Object delete(Req r, String type, JSONObject o) throws JSONException {
        int id = o.optInt("id");
        event(r, "delete", type, o, type.equals("Comment") ? "Comment deleted" : title(o) + " deleted");
        rows(table(type)).remove(o);
        for (String t : new String[]{"comments", "attachments"}) {
            rows(t).removeAll(rows(t, c -> isChild(c, type, id)));
        }
        if (type.equals("Ticket")) {
            rows("time_entries").removeAll(where("time_entries", "ticket_id", id));
            rows("ticket_associations").removeAll(rows("ticket_associations",
                    a -> a.optInt("ticket1_id") == id || a.optInt("ticket2_id") == id));
        }
        return null;
    }
}
