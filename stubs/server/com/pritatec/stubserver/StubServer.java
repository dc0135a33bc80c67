/*
 * Stub server: a stand-in for the app's own server (api/index.php, avatar upload and download,
 * images, APK files), which can't be had. It listens on 127.0.0.1 with the JDK's HttpServer and
 * keeps its state in memory, seeded afresh from stubs/server/seed.json at every start. Every
 * answer is computed from that state and the request, in the JSON shapes the app's callers read.
 * Tests and the start command run it in the same JVM as the app; the setters at the end are for tests.
 * Verification codes are printed to System.out, standing in for the SMS / mail service.
 */
package com.pritatec.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class StubServer {

    private static final Path DIR = Paths.get("stubs/server");        // seed.json and img/
    private static final Path APK_DIR = Paths.get("target/server-apk"); // APKs packed by scripts/aapt.sh
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long FREE_REPEAT_SECONDS = 15L * 24 * 3600; // 15天内重复下载不扣分

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final JSONObject state;
    private final Map<String, String> tokens = new HashMap<>();   // token -> user id
    private final Map<String, String> codes = new HashMap<>();    // contact|event -> code
    private final Map<String, byte[]> uploads = new HashMap<>();  // file name -> bytes
    private final Random random = new Random();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String seed = new String(Files.readAllBytes(DIR.resolve("seed.json")), StandardCharsets.UTF_8);
        try {
            state = new JSONObject(seed.replace("{base}", base));
        } catch (Exception e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("[StubServer] listening on " + s.base);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/api/index.php")) {
                JSONObject in = new JSONObject();
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) in = new JSONObject(text);
                sendJson(ex, api(new Req(ex, q, in)));
            } else if (path.equals("/avatars/image_api/index.php")) {
                sendJson(ex, upload(ex, body));
            } else if (path.equals("/avatars/get.php")) {
                String name = q.getOrDefault("filename", "");
                byte[] data;
                synchronized (this) { data = uploads.get(name); }
                if (data != null) send(ex, 200, type(name), data);
                else sendFile(ex, safe(name) ? DIR.resolve("img").resolve(name) : null, type(name));
            } else if (path.startsWith("/img/")) {
                String name = path.substring(5);
                sendFile(ex, safe(name) ? DIR.resolve("img").resolve(name) : null, type(name));
            } else if (path.startsWith("/apk/")) {
                String name = path.substring(5);
                sendFile(ex, safe(name) ? APK_DIR.resolve(name) : null, "application/vnd.android.package-archive");
            } else if (path.startsWith("/web/")) {
                String name = path.substring(5);
                String html = "<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>"
                        + name + "</h1><p>本地测试服务器的网页</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static boolean safe(String name) {
        return !name.isEmpty() && !name.startsWith(".") && !name.contains("/") && !name.contains("\\");
    }

    private static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A file, with "Range: bytes=N-" answered 206 so that FileDownloader can resume. */
    private static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] part = new byte[data.length - from];
            System.arraycopy(data, from, part, 0, part.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, data);
    }

    /** One API request: query parameters, the JSON body and the token (Bearer or Cookie). */
    private final class Req {
        final HttpExchange ex;
        final Map<String, String> q;
        final JSONObject in;

        Req(HttpExchange ex, Map<String, String> q, JSONObject in) {
            this.ex = ex;
            this.q = q;
            this.in = in;
        }

        /** A field of the JSON body, else of the query, else "". */
        String p(String name) {
            if (in.has(name) && !in.isNull(name)) return in.optString(name);
            return q.getOrDefault(name, "");
        }

        int page() {
            try {
                return Math.max(1, Integer.parseInt(p("page")));
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        JSONObject user() {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                JSONObject u = byId("users", tokens.get(auth.substring(7).trim()));
                if (u != null) return u;
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    c = c.trim();
                    if (c.startsWith("token=")) return byId("users", tokens.get(c.substring(6)));
                }
            }
            return null;
        }
    }

    // ---- state helpers ----

    private List<JSONObject> list(String key) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = state.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    private List<JSONObject> where(String key, Predicate<JSONObject> p) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : list(key)) if (p.test(o)) l.add(o);
        return l;
    }

    private JSONObject byId(String key, String id) {
        if (id == null) return null;
        for (JSONObject o : list(key)) if (id.equals(o.optString("id"))) return o;
        return null;
    }

    private void removeWhere(String key, Predicate<JSONObject> p) throws Exception {
        JSONArray kept = new JSONArray();
        for (JSONObject o : list(key)) if (!p.test(o)) kept.put(o);
        state.put(key, kept);
    }

    private JSONObject add(String key, JSONObject o) throws Exception {
        int max = 0;
        for (JSONObject x : list(key)) max = Math.max(max, x.optInt("id"));
        o.put("id", String.valueOf(max + 1));
        if (state.optJSONArray(key) == null) state.put(key, new JSONArray());
        state.getJSONArray(key).put(o);
        return o;
    }

    /** The account that an identifier names: its user name, email or phone. */
    private JSONObject account(String identifier) {
        if (identifier.isEmpty()) return null;
        for (JSONObject u : list("users")) {
            if (identifier.equals(u.optString("username")) || identifier.equals(u.optString("email"))
                    || identifier.equals(u.optString("phone"))) return u;
        }
        return null;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static long epoch(String time) {
        try {
            return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Newest first by the given time field, then by id. */
    private static Comparator<JSONObject> newest(String field) {
        return Comparator.comparing((JSONObject o) -> o.optString(field))
                .thenComparingInt(o -> o.optInt("id")).reversed();
    }

    private static int totalPages(int n, int size) {
        return Math.max(1, (n + size - 1) / size);
    }

    private static List<JSONObject> page(List<JSONObject> rows, int page, int size) {
        int from = Math.min(rows.size(), (page - 1) * size);
        return rows.subList(from, Math.min(rows.size(), from + size));
    }

    private static JSONObject pick(JSONObject o, String... keys) throws Exception {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, o.opt(k));
        return r;
    }

    private static JSONObject res(int code, String message, Object data) throws Exception {
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("message", message);
        if (code != 200) r.put("error", message); // CommentActivity and NewDetailsActivity read "error"
        r.put("data", data == null ? JSONObject.NULL : data);
        return r;
    }

    /** The user module's shape: the outcome is in data.code / data.message. */
    private static JSONObject userRes(int code, String message, JSONObject data) throws Exception {
        JSONObject d = data == null ? new JSONObject() : data;
        d.put("code", code);
        d.put("message", message);
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("message", message);
        r.put("data", d);
        return r;
    }

    // ---- API ----

    private synchronized JSONObject api(Req r) throws Exception {
        String module = r.q.getOrDefault("module", "").toLowerCase(Locale.ROOT);
        String action = r.q.getOrDefault("action", "").toLowerCase(Locale.ROOT);
        switch (module + "/" + action) {
            case "version/getversioninfo": return versionInfo(r);
            case "publicapp/gettopapps": return appList(a -> "1".equals(a.optString("top")));
            case "publicapp/getfeaturedapps": return appList(a -> "1".equals(a.optString("featured")));
            case "publicapp/getapps": return getApps(r);
            case "publicapp/getcategories": return getCategories();
            case "publicapp/getappdetails": return appDetails(r);
            case "publicapp/getenabledcategories": return boards(r);
            case "download/downloadfile": return download(r);
            case "comment/getcomments": return getComments(r);
            case "comment/addcomment": return addComment(r);
            case "post/getposts": return getPosts(r);
            case "post/addpost": return addPost(r);
            case "post/getuserposts": return userPosts(r, false);
            case "post/getuserlinkposts": return userPosts(r, true);
            case "post/deletepost": return deletePost(r);
            case "post/getpostdetails": return postDetails(r);
            case "post/likepost": return likePost(r);
            case "post/getpostcomments": return postComments(r);
            case "post/addpostcomment": return addPostComment(r);
            case "user/login": return login(r);
            case "user/getverificationcode": return sendCode(r);
            case "user/resetpassword": return resetPassword(r);
            case "user/register": return register(r);
            case "profile/getuserprofile": return getProfile(r);
            case "profile/usecard": return useCard(r);
            case "profile/updateprofile": return updateProfile(r);
            case "profile/changecontact": return changeContact(r);
            case "profile/changepassword": return changePassword(r);
            case "report/submitreport": return submitReport(r);
            default: return res(404, "未知接口: " + module + "/" + action, null);
        }
    }

    private JSONObject versionInfo(Req r) throws Exception {
        String v = r.p("version");
        JSONObject requested = null, latest = null;
        for (JSONObject o : list("versions")) {
            if (o.optString("version").equals(v)) requested = o;
            if (latest == null || compareVersions(o.optString("version"), latest.optString("version")) > 0) latest = o;
        }
        JSONObject d = new JSONObject();
        d.put("requested_version", requested == null ? JSONObject.NULL
                : pick(requested, "version", "notice", "is_disabled", "can_login", "can_download", "can_register"));
        d.put("latest_version", latest == null ? JSONObject.NULL : pick(latest, "version", "download_url", "content"));
        d.put("open_ad", state.opt("open_ad"));
        d.put("pop_ad", state.opt("pop_ad"));
        return res(200, "ok", d);
    }

    private static JSONObject appRow(JSONObject a) throws Exception {
        return pick(a, "id", "name", "icon_url", "topimg", "short_description", "size", "version", "pack", "activity");
    }

    private JSONObject appList(Predicate<JSONObject> p) throws Exception {
        JSONArray apps = new JSONArray();
        for (JSONObject a : where("apps", p)) apps.put(appRow(a));
        return res(200, "ok", new JSONObject().put("apps", apps));
    }

    private JSONObject getApps(Req r) throws Exception {
        String keyword = r.p("keyword").toLowerCase(Locale.ROOT);
        String category = r.p("category_id");
        List<JSONObject> found = where("apps", a -> (category.isEmpty() || category.equals(a.optString("category_id")))
                && (keyword.isEmpty() || (a.optString("name") + " " + a.optString("short_description") + " "
                + a.optString("tags") + " " + a.optString("developer_id")).toLowerCase(Locale.ROOT).contains(keyword)));
        int size = 5;
        JSONArray apps = new JSONArray();
        for (JSONObject a : page(found, r.page(), size)) apps.put(appRow(a));
        return res(200, "ok", new JSONObject().put("apps", apps).put("page", r.page())
                .put("total_pages", totalPages(found.size(), size)));
    }

    private JSONObject getCategories() throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject c : list("categories")) a.put(pick(c, "id", "name"));
        JSONObject r = res(200, "ok", a);
        r.put("code", 0); // getCategories answers 0 on success, as DashboardFragment reads
        return r;
    }

    private JSONObject appDetails(Req r) throws Exception {
        JSONObject a = byId("apps", r.p("app_id"));
        if (a == null) return res(404, "应用不存在", null);
        JSONObject d = pick(a, "id", "name", "icon_url", "version", "updated_at", "size", "screenshots", "description",
                "short_description", "fen", "tags", "developer_id", "rank", "download_count", "record_number", "price",
                "is_copy", "pack", "activity");
        JSONObject c = byId("categories", a.optString("category_id"));
        d.put("category_name", c == null ? "" : c.optString("name"));
        return res(200, "ok", d);
    }

    private JSONObject boards(Req r) throws Exception {
        long since;
        try {
            since = Long.parseLong(r.p("time"));
        } catch (NumberFormatException e) {
            since = 0;
        }
        JSONArray out = new JSONArray();
        for (JSONObject b : list("boards")) {
            String latest = "2000-01-01 00:00:00";
            boolean unread = false;
            for (JSONObject p : list("posts")) {
                if (!b.optString("id").equals(p.optString("category_id")) || !"approved".equals(p.optString("status"))) continue;
                if (p.optString("posted_at").compareTo(latest) > 0) latest = p.optString("posted_at");
                if (epoch(p.optString("posted_at")) > since) unread = true;
            }
            JSONObject o = pick(b, "id", "ico_url", "name", "info", "url", "is_token");
            o.put("has_unread_messages", unread);
            o.put("posts_posted_at", latest);
            out.put(o);
        }
        return res(200, "ok", out);
    }

    private JSONObject download(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        JSONObject a = byId("apps", r.p("app_id"));
        if (a == null) return res(404, "应用不存在", null);
        int price = a.optInt("price");
        if (price > 0) {
            long now = System.currentTimeMillis() / 1000;
            boolean paid = false;
            for (JSONObject p : list("purchases")) {
                if (p.optString("user_id").equals(u.optString("id")) && p.optString("app_id").equals(a.optString("id"))
                        && now - p.optLong("time") < FREE_REPEAT_SECONDS) paid = true;
            }
            if (!paid) {
                int points = u.optInt("points");
                if (points < price) return res(402, "积分不足，下载需要 " + price + " 积分，当前 " + points + " 积分", null);
                u.put("points", points - price);
                add("purchases", new JSONObject().put("user_id", u.optString("id")).put("app_id", a.optString("id"))
                        .put("price", price).put("time", now));
            }
        }
        a.put("download_count", a.optInt("download_count") + 1);
        JSONObject out = res(200, "ok", null);
        out.put("url", base + "/apk/" + a.optString("file") + ".apk");
        if (a.optJSONObject("ad") != null) out.put("ad", a.optJSONObject("ad"));
        return out;
    }

    private JSONObject getComments(Req r) throws Exception {
        String appId = r.p("app_id");
        List<JSONObject> all = where("comments", c -> appId.equals(c.optString("app_id")));
        all.sort(newest("time"));
        JSONArray out = new JSONArray();
        for (JSONObject c : page(all, r.page(), 30)) {
            JSONObject u = byId("users", c.optString("user_id"));
            out.put(new JSONObject().put("id", c.optString("id"))
                    .put("nickname", u == null ? "匿名用户" : u.optString("nickname"))
                    .put("avatar_url", u == null ? "" : u.optString("avatar_url"))
                    .put("comment_time", c.optString("time"))
                    .put("comment_rating", c.optInt("rating"))
                    .put("comment_content", c.optString("content")));
        }
        return res(200, "ok", out);
    }

    private JSONObject addComment(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        if (byId("apps", r.p("app_id")) == null) return res(404, "应用不存在", null);
        String content = r.p("content").trim();
        if (content.isEmpty()) return res(400, "评论内容不能为空", null);
        int rating = Math.max(1, Math.min(5, num(r.p("rating"))));
        JSONObject c = add("comments", new JSONObject().put("app_id", r.p("app_id")).put("user_id", u.optString("id"))
                .put("content", content).put("rating", rating).put("time", now()));
        return res(200, "评论成功", c);
    }

    private JSONObject postRow(JSONObject p) throws Exception {
        JSONObject u = byId("users", p.optString("user_id"));
        JSONObject o = pick(p, "id", "user_id", "category_id", "title", "content", "posted_at", "is_recommend");
        o.put("view_count", p.optInt("view_count"));
        o.put("nickname", u == null ? "已注销用户" : u.optString("nickname"));
        o.put("avatar_url", u == null ? "" : u.optString("avatar_url"));
        o.put("is_admin", u == null ? "0" : u.optString("is_admin"));
        o.put("is_developer", u == null ? "0" : u.optString("is_developer"));
        o.put("comment_count", String.valueOf(where("post_comments", c -> c.optString("post_id").equals(p.optString("id"))).size()));
        return o;
    }

    private JSONArray postPage(List<JSONObject> posts, int page) throws Exception {
        posts.sort(newest("posted_at"));
        JSONArray out = new JSONArray();
        for (JSONObject p : page(posts, page, 20)) out.put(postRow(p));
        return out;
    }

    private JSONObject getPosts(Req r) throws Exception {
        JSONObject b = byId("boards", r.p("id"));
        if (b == null) return res(404, "板块不存在", null);
        if ("1".equals(b.optString("closed"))) return res(403, "该板块已关闭", null);
        if ("1".equals(b.optString("is_token")) && r.user() == null) return res(401, "请先登录", null);
        String id = b.optString("id");
        return res(200, "ok", postPage(where("posts", p -> id.equals(p.optString("category_id"))
                && "approved".equals(p.optString("status"))), r.page()));
    }

    private JSONObject addPost(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        String title = r.p("title").trim(), content = r.p("content").trim();
        if (title.isEmpty() || content.isEmpty()) return res(400, "标题和内容不能为空", null);
        JSONObject b = byId("boards", r.p("category_id"));
        if (b == null || "1".equals(b.optString("closed"))) return res(400, "板块不存在或已关闭", null);
        JSONObject p = add("posts", new JSONObject().put("category_id", b.optString("id")).put("user_id", u.optString("id"))
                .put("title", title).put("content", content).put("posted_at", now()).put("view_count", 0)
                .put("is_recommend", "0").put("status", "pending")); // 审核通过前只在作者的帖子里出现
        return res(200, "帖子已提交，等待审核", new JSONObject().put("id", p.optString("id")));
    }

    private JSONObject userPosts(Req r, boolean liked) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        String uid = u.optString("id");
        List<JSONObject> posts;
        if (liked) {
            posts = new ArrayList<>();
            for (JSONObject l : where("likes", l -> uid.equals(l.optString("user_id")))) {
                JSONObject p = byId("posts", l.optString("post_id"));
                if (p != null && "approved".equals(p.optString("status"))) posts.add(p);
            }
        } else {
            posts = where("posts", p -> uid.equals(p.optString("user_id")));
        }
        return res(200, "ok", postPage(posts, r.page()));
    }

    private JSONObject deletePost(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        JSONObject p = byId("posts", r.p("id"));
        if (p == null) return res(404, "帖子不存在", null);
        if (!p.optString("user_id").equals(u.optString("id"))) return res(403, "只能删除自己的帖子", null);
        String id = p.optString("id");
        removeWhere("posts", o -> id.equals(o.optString("id")));
        removeWhere("post_comments", o -> id.equals(o.optString("post_id")));
        removeWhere("likes", o -> id.equals(o.optString("post_id")));
        return res(200, "帖子已删除", null);
    }

    /** A post the viewer may see: approved, or their own while it awaits review. */
    private JSONObject visiblePost(String id, JSONObject viewer) {
        JSONObject p = byId("posts", id);
        if (p == null) return null;
        if ("approved".equals(p.optString("status"))) return p;
        return viewer != null && viewer.optString("id").equals(p.optString("user_id")) ? p : null;
    }

    private boolean liked(String postId, String userId) {
        return !where("likes", l -> postId.equals(l.optString("post_id")) && userId.equals(l.optString("user_id"))).isEmpty();
    }

    private int likes(String postId) {
        return where("likes", l -> postId.equals(l.optString("post_id"))).size();
    }

    private JSONObject postDetails(Req r) throws Exception {
        JSONObject u = r.user();
        JSONObject p = visiblePost(r.p("id"), u);
        if (p == null) return res(404, "帖子不存在", null);
        p.put("view_count", p.optInt("view_count") + 1);
        String id = p.optString("id");
        JSONObject d = postRow(p);
        JSONObject author = byId("users", p.optString("user_id"));
        d.put("likes", likes(id));
        d.put("is_liked", u != null && liked(id, u.optString("id")));
        d.put("signature", author == null ? "" : author.optString("signature"));
        return res(200, "ok", d);
    }

    private JSONObject likePost(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        JSONObject p = visiblePost(r.p("id"), u);
        if (p == null) return res(404, "帖子不存在", null);
        String id = p.optString("id"), uid = u.optString("id");
        boolean now = !liked(id, uid);
        if (now) state.getJSONArray("likes").put(new JSONObject().put("post_id", id).put("user_id", uid));
        else removeWhere("likes", l -> id.equals(l.optString("post_id")) && uid.equals(l.optString("user_id")));
        return res(200, now ? "已点赞" : "已取消点赞", new JSONObject().put("likes", likes(id)).put("is_liked", now));
    }

    private JSONObject postComments(Req r) throws Exception {
        JSONObject p = visiblePost(r.p("id"), r.user());
        if (p == null) return res(404, "帖子不存在", null);
        String id = p.optString("id");
        List<JSONObject> all = where("post_comments", c -> id.equals(c.optString("post_id")));
        all.sort(newest("time").reversed()); // 楼层顺序：先发的在前
        JSONArray out = new JSONArray();
        for (JSONObject c : page(all, r.page(), 20)) {
            JSONObject u = byId("users", c.optString("user_id"));
            out.put(pick(c, "id", "user_id", "content", "image_url", "time")
                    .put("nickname", u == null ? "已注销用户" : u.optString("nickname"))
                    .put("avatar_url", u == null ? "" : u.optString("avatar_url")));
        }
        return res(200, "ok", new JSONObject().put("list", out).put("total_pages", totalPages(all.size(), 20)));
    }

    private JSONObject addPostComment(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        JSONObject p = visiblePost(r.p("id"), u);
        if (p == null) return res(404, "帖子不存在", null);
        String content = r.p("content").trim(), image = r.p("image_url").trim();
        if (content.isEmpty() && image.isEmpty()) return res(400, "评论内容不能为空", null);
        JSONObject c = add("post_comments", new JSONObject().put("post_id", p.optString("id")).put("user_id", u.optString("id"))
                .put("content", content).put("image_url", image).put("time", now()));
        return res(200, "评论成功", pick(c, "id", "user_id", "content", "image_url", "time")
                .put("nickname", u.optString("nickname")).put("avatar_url", u.optString("avatar_url")));
    }

    // ---- user / profile ----

    private boolean checkCode(String contact, String event, String code) {
        String c = codes.get(contact + "|" + event);
        return c != null && c.equals(code);
    }

    private JSONObject login(Req r) throws Exception {
        JSONObject u = account(r.p("identifier"));
        if (u == null || !u.optString("password").equals(r.p("password"))) return userRes(400, "账号或密码错误", null);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.optString("id"));
        return userRes(200, "登录成功", new JSONObject().put("token", token));
    }

    private JSONObject sendCode(Req r) throws Exception {
        String contact = r.p("contact").trim(), event = r.p("event");
        if (contact.isEmpty()) return userRes(400, "请输入手机号或邮箱", null);
        if ("resetpassword".equals(event) && account(contact) == null) return userRes(400, "账号不存在", null);
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(contact + "|" + event, code);
        System.out.println("[StubServer] 验证码 " + code + " -> " + contact + " (" + event + ")"); // stands in for SMS / mail
        return userRes(200, "验证码已发送", null);
    }

    private JSONObject resetPassword(Req r) throws Exception {
        String id = r.p("identifier").trim();
        JSONObject u = account(id);
        if (u == null) return userRes(400, "账号不存在", null);
        if (!checkCode(id, "resetpassword", r.p("verification_code"))) return userRes(400, "验证码错误", null);
        if (r.p("new_password").isEmpty()) return userRes(400, "新密码不能为空", null);
        u.put("password", r.p("new_password"));
        codes.remove(id + "|resetpassword");
        return userRes(200, "密码重置成功", null);
    }

    private JSONObject register(Req r) throws Exception {
        String id = r.p("identifier").trim();
        if (id.isEmpty()) return userRes(400, "请输入账号", null);
        if (account(id) != null) return userRes(400, "账号已存在", null);
        if (!checkCode(id, "register", r.p("verification_code"))) return userRes(400, "验证码错误", null);
        if (r.p("password").isEmpty()) return userRes(400, "密码不能为空", null);
        boolean mail = id.contains("@");
        add("users", new JSONObject().put("username", id).put("password", r.p("password")).put("nickname", id)
                .put("email", mail ? id : "").put("phone", mail ? "" : id).put("role", "user").put("signature", "")
                .put("points", 0).put("is_admin", "0").put("is_developer", "0").put("membership_expires", "")
                .put("avatar_url", ""));
        codes.remove(id + "|register");
        return userRes(200, "注册成功", null);
    }

    private static JSONObject profile(JSONObject u) throws Exception {
        return pick(u, "id", "username", "nickname", "email", "phone", "role", "signature", "points", "is_admin",
                "is_developer", "membership_expires", "avatar_url");
    }

    private JSONObject getProfile(Req r) throws Exception {
        JSONObject u = r.user();
        return u == null ? res(401, "请先登录", null) : res(200, "ok", profile(u));
    }

    private JSONObject useCard(Req r) throws Exception {
        if (r.user() == null) return res(401, "请先登录", null);
        return res(400, "卡密无效", null); // a card key is a purchase: no key is valid here
    }

    private JSONObject updateProfile(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        if (r.in.has("nickname")) {
            if (r.p("nickname").trim().isEmpty()) return res(400, "昵称不能为空", null);
            u.put("nickname", r.p("nickname").trim());
        }
        if (r.in.has("signature")) u.put("signature", r.p("signature"));
        if (r.in.has("avatar_url")) u.put("avatar_url", r.p("avatar_url"));
        return res(200, "资料已更新", profile(u));
    }

    private JSONObject changeContact(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        String type = r.p("type"), value = r.p("new_value").trim();
        if (!type.equals("email") && !type.equals("phone")) return res(400, "类型错误", null);
        if (value.isEmpty()) return res(400, "新的" + (type.equals("email") ? "邮箱" : "手机号") + "不能为空", null);
        String old = u.optString(type);
        if (!old.isEmpty() && !checkCode(old, "change_contact", r.p("old_code"))) return res(400, "原验证码错误", null);
        if (!checkCode(value, "change_contact", r.p("new_code"))) return res(400, "新验证码错误", null);
        u.put(type, value);
        codes.remove(old + "|change_contact");
        codes.remove(value + "|change_contact");
        return res(200, "修改成功", profile(u));
    }

    private JSONObject changePassword(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        if (!u.optString("password").equals(r.p("old_password"))) return res(400, "当前密码错误", null);
        if (r.p("new_password").isEmpty()) return res(400, "新密码不能为空", null);
        u.put("password", r.p("new_password"));
        return res(200, "密码已修改", null);
    }

    private JSONObject submitReport(Req r) throws Exception {
        JSONObject u = r.user();
        if (u == null) return res(401, "请先登录", null);
        if (r.p("description").trim().isEmpty()) return res(400, "请填写举报描述", null);
        add("reports", new JSONObject().put("user_id", u.optString("id")).put("app_id", r.p("app_id"))
                .put("type", r.p("type")).put("description", r.p("description")).put("contact", r.p("contact"))
                .put("time", now()));
        return res(200, "举报已提交", null);
    }

    // ---- avatar / image upload ----

    private synchronized JSONObject upload(HttpExchange ex, byte[] body) throws Exception {
        if (new Req(ex, new HashMap<>(), new JSONObject()).user() == null) return res(401, "请先登录", null);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = ct.indexOf("boundary=");
        if (b < 0) return res(400, "没有上传文件", null);
        String boundary = ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1); // byte for byte
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"file\"")) continue;
            String head = part.substring(0, end);
            String data = part.substring(end + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            int f = head.indexOf("filename=\"");
            String original = f < 0 ? "" : head.substring(f + 10, head.indexOf('"', f + 10));
            String ext = original.contains(".") ? original.substring(original.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".png";
            String name = "upload" + (uploads.size() + 1) + ext;
            uploads.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
            return res(200, "上传成功", null).put("url", base + "/avatars/get.php?filename=" + name).put("filename", name);
        }
        return res(400, "没有上传文件", null);
    }

    // ---- for tests ----

    public String baseUrl() {
        return base;
    }

    /** The live state (the seed plus every change); edit it inside synchronized (server). */
    public JSONObject state() {
        return state;
    }

    public synchronized void setPoints(String username, int points) {
        try {
            account(username).put("points", points);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets one field of a version record, e.g. ("1.0", "can_login", "0") or ("1.0", "is_disabled", "0"). */
    public synchronized void setVersionField(String version, String field, String value) {
        try {
            for (JSONObject v : list("versions")) if (v.optString("version").equals(version)) v.put(field, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last code sent to a contact for an event ("register", "resetpassword", "change_contact"), or null. */
    public synchronized String verificationCode(String contact, String event) {
        return codes.get(contact + "|" + event);
    }
}
