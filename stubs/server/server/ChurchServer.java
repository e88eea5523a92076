// Stand-in for the church's web server: started by the README's command
// (mvn exec:java) and by the tests. Content comes from stubs/server/data.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ChurchServer {
    private static final Path DATA = Path.of("stubs/server/data.json");
    private static final Path WWW = Path.of("stubs/server/www");
    private static final Set<String> MEMBER_ONLY = Set.of("member_profile", "member_update_profile",
            "group_list", "worship_list", "worship_detail", "group_member_info", "worship_add_attendance",
            "group_add_attendance", "cancel_attendance", "group_detail_add_frd");
    private static final String NOT_FOUND = "找不到資料";

    /** One attendance record: for a worship service, or for a group on a date. */
    private record Attendance(String pkey, String member, String service, String group, String date) {}

    /** The form fields of one request plus the logged-in member (null for guests). */
    private record Req(Map<String, List<String>> params, String member) {
        String p(String key) {
            return first(params, key);
        }

        List<String> all(String key) {
            return params.getOrDefault(key, List.of());
        }

        /** Who replies to notices: the member, else the device. */
        String caller() {
            return member != null ? "m" + member : "d" + p("device_id");
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final String base;
    private final SecureRandom random = new SecureRandom();

    // In-memory state, rebuilt by reset()
    private JSONObject data;
    private final Map<String, String> sessions = new HashMap<>();        // PHPSESSID -> member pkey
    private final Map<String, Set<String>> reads = new HashMap<>();      // system_id -> "news:1", "res:4"
    private final Map<String, JSONObject> replies = new HashMap<>();     // "notice|caller" -> reply
    private final List<Attendance> attendance = new ArrayList<>();
    private final Map<String, Map<String, List<String>>> lastPosts = new HashMap<>();
    private int nextAttendance;

    private ChurchServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + http.getAddress().getPort() + "/";
        http.createContext("/api/", ex -> guard(ex, this::api));
        http.createContext("/page/", ex -> guard(ex, this::page));
        http.createContext("/files/", ex -> guard(ex, this::file));
        http.setExecutor(pool);
        http.start();
    }

    public static ChurchServer start(int port) throws IOException {
        return new ChurchServer(port);
    }

    public synchronized void reset() {
        try {
            data = new JSONObject(Files.readString(DATA, UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sessions.clear();
        reads.clear();
        replies.clear();
        attendance.clear();
        lastPosts.clear();
        nextAttendance = 1;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized Map<String, List<String>> lastParams(String endpoint) {
        return lastPosts.get(endpoint);
    }

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("npac.server", "http://localhost:8080/");
        int port = URI.create(url).getPort();
        start(port < 0 ? 80 : port);
        System.out.println("Church server on " + url);
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private void guard(HttpExchange ex, Handler h) throws IOException {
        try {
            h.handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", e.toString());
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] b ? b : body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not Found");
    }

    /** Parses a form / query string into a multi-map; "key" without "=" gives "". */
    private static Map<String, List<String>> parseForm(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return into;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8);
            String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return into;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> v = params.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.endsWith(".php")) {
            notFound(ex);
            return;
        }
        String name = path.substring("/api/".length(), path.length() - ".php".length());
        Map<String, List<String>> params = parseForm(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
        parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), params);
        JSONObject reply;
        synchronized (this) {
            if ("POST".equals(ex.getRequestMethod())) lastPosts.put(name, params);
            Req r = new Req(params, sessions.get(first(params, "PHPSESSID")));
            boolean needsMember = MEMBER_ONLY.contains(name)
                    || (name.equals("member_cat_info") && r.p("get_member_cat").equals("1"));
            reply = needsMember && r.member() == null ? envelope("401", "", true, new JSONArray()) : endpoint(name, r);
        }
        if (reply == null) notFound(ex);
        else send(ex, 200, "application/json; charset=utf-8", reply);
    }

    // ---- JSON helpers ----

    /** Builds an object from key/value pairs. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void set(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject envelope(String code, String message, boolean toLogin, Object data) {
        return obj("error", obj("code", code, "message", message, "tologin", toLogin), "data", data);
    }

    private static JSONObject ok(Object data) {
        return envelope("0", "", false, data);
    }

    private static JSONObject fail(String message, Object data) {
        return envelope("0", message, false, data);
    }

    private static List<JSONObject> items(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private List<JSONObject> list(String key) {
        return items(data.optJSONArray(key));
    }

    /** The list sorted newest first by post_date. */
    private List<JSONObject> newest(String key) {
        List<JSONObject> l = list(key);
        l.sort(Comparator.comparing((JSONObject o) -> o.optString("post_date")).reversed());
        return l;
    }

    private JSONObject find(String key, String pkey) {
        for (JSONObject o : list(key)) if (o.optString("pkey").equals(pkey)) return o;
        return null;
    }

    /** Copies the named fields (as strings) into a new object. */
    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject();
        for (String k : keys) set(o, k, from.optString(k));
        return o;
    }

    private String fileUrl(String name) {
        return name.isEmpty() ? "" : base + "files/" + name;
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private boolean isRead(String sid, String key) {
        return reads.getOrDefault(sid, Set.of()).contains(key);
    }

    private void markRead(String sid, String key) {
        reads.computeIfAbsent(sid, k -> new HashSet<>()).add(key);
    }

    private boolean hasReplied(String notice, String caller) {
        return replies.containsKey(notice + "|" + caller);
    }

    // ---- endpoints ----

    /** Returns the full reply, or null for an unknown endpoint. */
    private JSONObject endpoint(String name, Req r) {
        return switch (name) {
            case "main_setting" -> ok(mainSetting(r));
            case "news_cat_list" -> ok(cats("news_cats"));
            case "news_list" -> ok(newsList(r));
            case "news_details" -> newsDetails(r);
            case "notice_cat_list" -> ok(cats("notice_cats"));
            case "notice_list" -> ok(noticeList(r));
            case "notice_details" -> noticeDetails(r);
            case "notice_submit" -> noticeSubmit(r);
            case "sermons_category" -> ok(cats("sermon_cats"));
            case "sermons_list" -> ok(sermonsList(r));
            case "resource_list" -> ok(resourceList(r, "resources", r.p("res_type")));
            case "more_list" -> ok(resourceList(r, "more", null));
            case "resource_detail" -> resourceDetail(r, "resources");
            case "more_detail" -> resourceDetail(r, "more");
            case "serve" -> ok(pages("serve", "serve"));
            case "serve_details" -> pageDetail("serve", r.p("pkey"));
            case "church_info" -> ok(pages("church", "church"));
            case "church_info_details" -> pageDetail("church", r.p("pkey"));
            case "calendar" -> ok(new JSONArray().put(obj("title", data.optJSONObject("calendar").optString("title"),
                    "url", base + "page/calendar/" + data.optJSONObject("calendar").optString("pkey"))));
            case "member_login" -> ok(login(r));
            case "member_forget_pwd" -> ok(forgetPwd(r));
            case "member_cat_info" -> ok(memberCats(r));
            case "member_reg" -> ok(register(r));
            case "member_profile" -> ok(profile(r));
            case "member_update_profile" -> ok(updateProfile(r));
            case "group_list" -> ok(groupList(r));
            case "worship_list" -> ok(worshipList());
            case "worship_detail" -> worshipDetail(r);
            case "group_member_info" -> ok(groupMembers(r));
            case "worship_add_attendance" -> addAttendance(r.p("pkey"), r.p("worship_pkey"), "", "");
            case "group_add_attendance" -> addAttendance(r.p("pkey"), "", r.p("group_pkey"), datePart(r.p("date")));
            case "cancel_attendance" -> cancelAttendance(r);
            case "group_detail_add_frd" -> addFriend(r);
            default -> null;
        };
    }

    private JSONArray cats(String key) {
        JSONArray out = new JSONArray();
        for (JSONObject c : list(key)) out.put(pick(c, "pkey", "catname"));
        return out;
    }

    private JSONObject mainSetting(Req r) {
        String sid = r.p("system_id");
        int news = 0, notices = 0, res1 = 0, res3 = 0;
        for (JSONObject n : list("news")) {
            if (!n.optString("cat").equals("popup") && !isRead(sid, "news:" + n.optString("pkey"))) news++;
        }
        for (JSONObject n : list("notices")) if (!hasReplied(n.optString("pkey"), r.caller())) notices++;
        for (JSONObject res : list("resources")) {
            if (isRead(sid, "res:" + res.optString("pkey"))) continue;
            if (res.optString("type").equals("1")) res1++;
            if (res.optString("type").equals("3")) res3++;
        }
        JSONObject s = data.optJSONObject("settings");
        return obj("num_news", "" + news, "num_notice", "" + notices, "num_res_1", "" + res1,
                "num_res_3", "" + res3, "allow_edit_member_profile", s.optString("allow_edit_member_profile"),
                "banner_img", base + "files/banner.png", "banner_update_time", s.optString("banner_update_time"));
    }

    private String newsUrl(String pkey, String sid) {
        return base + "page/news/" + pkey + "?system_id=" + URLEncoder.encode(sid, UTF_8);
    }

    private JSONArray newsList(Req r) {
        String cat = r.p("news_cat"), sid = r.p("system_id");
        JSONArray out = new JSONArray();
        for (JSONObject n : newest("news")) {
            String c = n.optString("cat");
            if (cat.isEmpty() ? c.equals("popup") : !c.equals(cat)) continue;
            JSONObject o = pick(n, "pkey", "title", "post_date");
            set(o, "content_url", newsUrl(n.optString("pkey"), sid));
            set(o, "has_read", isRead(sid, "news:" + n.optString("pkey")) ? 1 : 0);
            out.put(o);
        }
        return out;
    }

    private JSONObject newsDetails(Req r) {
        JSONObject n = find("news", r.p("pkey"));
        if (n == null) return fail(NOT_FOUND, new JSONArray());
        markRead(r.p("system_id"), "news:" + n.optString("pkey"));
        JSONObject o = pick(n, "pkey", "title");
        set(o, "url", newsUrl(n.optString("pkey"), r.p("system_id")));
        return ok(new JSONArray().put(o));
    }

    private JSONArray noticeList(Req r) {
        String cat = r.p("notice_cat");
        JSONArray out = new JSONArray();
        for (JSONObject n : newest("notices")) {
            if (!cat.isEmpty() && !n.optString("cat").equals(cat)) continue;
            JSONObject o = pick(n, "pkey", "title", "post_date");
            set(o, "content_url", base + "page/notice/" + n.optString("pkey"));
            set(o, "has_response", hasReplied(n.optString("pkey"), r.caller()) ? 1 : 0);
            out.put(o);
        }
        return out;
    }

    private JSONObject noticeDetails(Req r) {
        JSONObject n = find("notices", r.p("pkey"));
        if (n == null) return fail(NOT_FOUND, new JSONArray());
        String pkey = n.optString("pkey");
        JSONArray options = new JSONArray();
        for (JSONObject opt : items(n.optJSONArray("options"))) options.put(pick(opt, "pkey", "text"));
        JSONObject o = pick(n, "pkey", "title", "post_date");
        set(o, "url", base + "page/notice/" + pkey);
        set(o, "has_remark", n.optInt("has_remark"));
        set(o, "allow_multi", n.optInt("allow_multi"));
        set(o, "has_response", hasReplied(pkey, r.caller()) ? 1 : 0);
        set(o, "options", options);
        set(o, "response_url", base + "page/notice_response/" + pkey + "?responder="
                + URLEncoder.encode(r.caller(), UTF_8));
        return ok(new JSONArray().put(o));
    }

    private JSONObject noticeSubmit(Req r) {
        JSONObject n = find("notices", r.p("pkey"));
        if (n == null) return fail(NOT_FOUND, new JSONObject());
        if (r.member() == null && (r.p("first_name").isBlank() || r.p("last_name").isBlank()
                || r.p("phone").isBlank())) {
            return fail("請填寫姓名及電話", new JSONObject());
        }
        List<String> ids = r.all("option_pkey[]"), values = r.all("option_values[]");
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < ids.size() && i < values.size(); i++) {
            if (values.get(i).equals("1")) chosen.put(ids.get(i));
        }
        replies.put(n.optString("pkey") + "|" + r.caller(), obj("options", chosen, "remark", r.p("remark"),
                "first_name", r.p("first_name"), "last_name", r.p("last_name"),
                "phone", r.p("phone"), "group", r.p("group")));
        return ok(obj("result", "success", "message", "已收到你的回覆"));
    }

    private JSONArray sermonsList(Req r) {
        String cat = r.p("sermons_cat");
        JSONArray out = new JSONArray();
        for (JSONObject s : newest("sermons")) {
            if (!cat.isEmpty() && !s.optString("cat").equals(cat)) continue;
            JSONObject o = pick(s, "pkey", "title", "content", "post_date");
            JSONObject c = find("sermon_cats", s.optString("cat"));
            set(o, "catname", c == null ? "" : c.optString("catname"));
            set(o, "img", fileUrl(s.optString("img")));
            set(o, "media_link", fileUrl(s.optString("media_link")));
            set(o, "audio_media_link", fileUrl(s.optString("audio_media_link")));
            set(o, "youtube_id", s.optString("youtube_id"));
            set(o, "extra_text", s.optString("extra_text"));
            set(o, "content_url", base + "page/sermon/" + s.optString("pkey"));
            if (out.length() == 0) set(o, "sentence", data.optJSONObject("settings").optString("sentence"));
            out.put(o);
        }
        return out;
    }

    /** Resources of one type (type null = every item of the list). */
    private JSONArray resourceList(Req r, String key, String type) {
        JSONArray out = new JSONArray();
        for (JSONObject res : newest(key)) {
            if (type != null && !res.optString("type").equals(type)) continue;
            JSONObject o = pick(res, "pkey", "title", "post_date");
            set(o, "content_url", base + "page/resource/" + res.optString("pkey"));
            set(o, "has_read", isRead(r.p("system_id"), "res:" + res.optString("pkey")) ? 1 : 0);
            if (type != null) set(o, "res_type", type);
            out.put(o);
        }
        return out;
    }

    private JSONObject resourceDetail(Req r, String key) {
        JSONObject res = find(key, r.p("pkey"));
        if (res == null) return fail(NOT_FOUND, new JSONArray());
        String pkey = res.optString("pkey");
        markRead(r.p("system_id"), "res:" + pkey);
        JSONObject o = pick(res, "pkey", "title", "post_date");
        String file = res.optString("file");
        set(o, "url", file.isEmpty() ? base + "page/resource/" + pkey : fileUrl(file));
        return ok(new JSONArray().put(o));
    }

    /** Plain page lists (serve items, church information). */
    private JSONArray pages(String key, String kind) {
        JSONArray out = new JSONArray();
        for (JSONObject p : list(key)) {
            JSONObject o = pick(p, "pkey", "title");
            set(o, "content_url", base + "page/" + kind + "/" + p.optString("pkey"));
            out.put(o);
        }
        return out;
    }

    private JSONObject pageDetail(String kind, String pkey) {
        JSONObject p = kind.equals("church") ? churchPage(pkey) : find(kind, pkey);
        if (p == null) return fail(NOT_FOUND, new JSONArray());
        return ok(new JSONArray().put(obj("pkey", pkey, "title", p.optString("title"),
                "url", base + "page/" + kind + "/" + pkey)));
    }

    private JSONObject churchPage(String pkey) {
        return pkey.equals("privacy") ? data.optJSONObject("privacy") : find("church", pkey);
    }

    // ---- members ----

    private JSONObject memberByEmail(String email) {
        for (JSONObject m : list("members")) if (m.optString("email").equalsIgnoreCase(email)) return m;
        return null;
    }

    private JSONObject login(Req r) {
        JSONObject m = memberByEmail(r.p("login_id"));
        String pwd = r.p("login_pwd"), ini = r.p("login_ini");
        boolean good = m != null && !m.optString("pwd").isEmpty()
                && (!pwd.isEmpty() ? pwd.equals(m.optString("pwd"))
                        : !ini.isEmpty() && ini.equals(m.optString("login_ini")));
        if (!good) return obj("result", "fail", "msg", "帳戶或密碼錯誤");
        boolean auto = r.p("is_allow_auto_login").equals("1");
        // One token per member, made at the first login and kept, so every phone's auto login holds.
        String token = m.optString("login_ini");
        if (token.isEmpty()) {
            token = randomHex(16);
            set(m, "login_ini", token);
        }
        String sid = randomHex(13);
        sessions.put(sid, m.optString("pkey"));
        return obj("result", "success", "login_ini", token, "auto_login", auto ? 1 : 0,
                "receive_notification", m.optInt("receive_notification"), "PHPSESSID", sid);
    }

    private JSONObject forgetPwd(Req r) {
        JSONObject m = memberByEmail(r.p("rlogin_id"));
        if (m == null || m.optString("pwd").isEmpty()) return obj("msg", "找不到此帳戶");
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 8; i++) pwd.append(chars.charAt(random.nextInt(chars.length())));
        set(m, "pwd", pwd.toString());
        System.out.println("Mail to " + m.optString("email") + ": your new password is " + pwd);
        return obj("msg", "新密碼已寄往 " + m.optString("email"));
    }

    private JSONArray memberCats(Req r) {
        List<String> mine = r.p("get_member_cat").equals("1")
                ? strings(find("members", r.member()).optJSONArray("cats")) : List.of();
        JSONArray out = new JSONArray();
        for (JSONObject main : list("member_cats")) {
            JSONArray subs = new JSONArray();
            for (JSONObject c : items(main.optJSONArray("cats"))) {
                JSONObject o = pick(c, "cat_pkey", "cat_name");
                set(o, "selected", mine.contains(c.optString("cat_pkey")) ? 1 : 0);
                subs.put(o);
            }
            out.put(obj("main_cat_name", main.optString("main_cat_name"), "count", subs.length(), "cat_data", subs));
        }
        return out;
    }

    /** Adds a member (a friend when pwd is "") and returns it. */
    private JSONObject newMember(String email, String pwd, String last, String first, String lastChi,
                                 String firstChi, String gender, int notify, List<String> cats) {
        int max = 0;
        for (JSONObject m : list("members")) max = Math.max(max, Integer.parseInt(m.optString("pkey")));
        JSONObject m = obj("pkey", "" + (max + 1), "email", email, "pwd", pwd, "last_name", last,
                "first_name", first, "last_name_chi", lastChi, "first_name_chi", firstChi, "gender", gender,
                "phone", "", "receive_notification", notify, "student_id", "", "cats", new JSONArray(cats));
        data.optJSONArray("members").put(m);
        return m;
    }

    private JSONObject register(Req r) {
        if (memberByEmail(r.p("email")) != null) return obj("result", "fail", "message", "此電郵已被登記");
        newMember(r.p("email"), r.p("pwd"), r.p("last_name"), r.p("first_name"), r.p("last_name_chi"),
                r.p("first_name_chi"), r.p("gender"), r.p("receive_notification").equals("1") ? 1 : 0,
                r.all("member_cat[]"));
        return obj("result", "success", "message", "登記成功，請登入");
    }

    private JSONObject profile(Req r) {
        JSONObject m = find("members", r.member());
        JSONObject p = pick(m, "last_name", "first_name", "gender", "phone");
        set(p, "receive_notification", m.optInt("receive_notification"));
        return obj("result", "success", "profile", p);
    }

    private JSONObject updateProfile(Req r) {
        JSONObject m = find("members", r.member());
        if (!r.p("pwd").isEmpty()) set(m, "pwd", r.p("pwd"));
        if (r.params().containsKey("phone")) set(m, "phone", r.p("phone"));
        if (r.params().containsKey("receive_notification")) {
            set(m, "receive_notification", r.p("receive_notification").equals("1") ? 1 : 0);
        }
        if (r.params().containsKey("member_cat[]")) set(m, "cats", new JSONArray(r.all("member_cat[]")));
        return obj("result", "success", "message", "資料已更新");
    }

    // ---- groups, worships and attendance ----

    private static boolean inGroup(JSONObject g, String member) {
        return g.optString("leader").equals(member) || strings(g.optJSONArray("members")).contains(member);
    }

    private JSONArray groupList(Req r) {
        boolean all = r.p("type").equals("worship");
        JSONArray out = new JSONArray();
        for (JSONObject g : list("groups")) {
            if (!all && !inGroup(g, r.member())) continue;
            boolean leader = g.optString("leader").equals(r.member());
            JSONObject o = pick(g, "pkey", "group_name", "house_pkey", "house_name");
            set(o, "position_val", leader ? "1" : "0");
            set(o, "position_name", leader ? "組長" : inGroup(g, r.member()) ? "組員" : "");
            set(o, "with_leader_auth", leader ? "1" : "0");
            out.put(o);
        }
        return out;
    }

    private static final String[] WORSHIP_FIELDS = {"pkey", "id", "name", "time_mode", "week_day", "start_date",
            "start_time", "end_time", "attend_start_time", "attend_end_time"};

    private JSONArray worshipList() {
        JSONArray out = new JSONArray();
        for (JSONObject w : list("worships")) out.put(pick(w, WORSHIP_FIELDS));
        return out;
    }

    private JSONObject worshipDetail(Req r) {
        JSONObject w = find("worships", r.p("pkey"));
        if (w == null) return fail(NOT_FOUND, new JSONArray());
        LocalDate today = LocalDate.now();
        List<JSONObject> services = items(w.optJSONArray("services"));
        // the 10 services closest to today, then in date order
        services.sort(Comparator.comparingLong((JSONObject s) ->
                Math.abs(ChronoUnit.DAYS.between(today, LocalDate.parse(s.optString("date"))))));
        services = new ArrayList<>(services.subList(0, Math.min(10, services.size())));
        services.sort(Comparator.comparing((JSONObject s) -> s.optString("date")));
        JSONArray out = new JSONArray();
        for (JSONObject s : services) {
            String id = s.optString("pkey");
            out.put(obj("pkey", id, "worship_pkey", id, "ppkey", w.optString("pkey"), "id", id,
                    "worship_id", w.optString("id"), "name", w.optString("name"),
                    "start_date", s.optString("date") + " " + w.optString("start_time"),
                    "start_time", w.optString("start_time"), "end_time", w.optString("end_time"),
                    "attend_start_time", w.optString("attend_start_time"),
                    "attend_end_time", w.optString("attend_end_time"), "allow_take_attendance", "1"));
        }
        return ok(out);
    }

    private static String datePart(String date) {
        return date.length() > 10 ? date.substring(0, 10) : date;
    }

    private JSONArray groupMembers(Req r) {
        boolean worship = r.p("type").equals("worship");
        String date = datePart(r.p("date")), search = r.p("search").trim().toLowerCase();
        JSONObject g = find("groups", r.p("group_pkey"));
        // the group's leader and members first, then (if asked) members of no group
        List<String> ids = new ArrayList<>();
        if (g != null) {
            ids.add(g.optString("leader"));
            ids.addAll(strings(g.optJSONArray("members")));
        }
        int inGroupCount = ids.size();
        if (r.p("without_group").equals("1")) {
            for (JSONObject m : list("members")) {
                String pkey = m.optString("pkey");
                boolean grouped = false;
                for (JSONObject other : list("groups")) grouped |= inGroup(other, pkey);
                if (!grouped) ids.add(pkey);
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            JSONObject m = find("members", ids.get(i));
            if (m == null) continue;
            String nameCht = m.optString("last_name_chi") + m.optString("first_name_chi");
            String nameEng = m.optString("first_name") + " " + m.optString("last_name");
            if (!search.isEmpty() && !(nameCht + "\n" + nameEng + "\n" + m.optString("email"))
                    .toLowerCase().contains(search)) continue;
            String pkey = m.optString("pkey");
            JSONObject grp = i < inGroupCount ? g : null;
            boolean leader = grp != null && grp.optString("leader").equals(pkey);
            Attendance a = null;
            for (Attendance x : attendance) {
                if (x.member().equals(pkey) && (worship ? x.service().equals(r.p("worship_pkey"))
                        : grp != null && x.group().equals(grp.optString("pkey")) && x.date().equals(date))) a = x;
            }
            out.put(obj("member_pkey", pkey, "name_cht", nameCht, "name_eng", nameEng,
                    "student_id", m.optString("student_id"),
                    "house_pkey", grp == null ? "" : grp.optString("house_pkey"),
                    "group_pkey", grp == null ? "" : grp.optString("pkey"),
                    "position_val", leader ? "1" : "0",
                    "position_name", grp == null ? "" : leader ? "組長" : "組員",
                    "house_name", grp == null ? "" : grp.optString("house_name"),
                    "group_name", grp == null ? "" : grp.optString("group_name"),
                    "myself", pkey.equals(r.member()) ? "1" : "0",
                    "attendance", obj("has_attendance", a == null ? 0 : 1,
                            "attendance_pkey", a == null ? "" : a.pkey())));
        }
        return out;
    }

    /** Records attendance for a service, or for a group on a date; no duplicates. */
    private JSONObject addAttendance(String member, String service, String group, String date) {
        for (Attendance x : attendance) {
            if (x.member().equals(member) && x.service().equals(service) && x.group().equals(group)
                    && x.date().equals(date)) return ok(obj("result", "success"));
        }
        attendance.add(new Attendance("" + nextAttendance++, member, service, group, date));
        return ok(obj("result", "success"));
    }

    private JSONObject cancelAttendance(Req r) {
        boolean removed = attendance.removeIf(a -> a.pkey().equals(r.p("attendance_pkey")));
        return removed ? ok(obj("result", "success")) : fail("找不到出席記錄", new JSONObject());
    }

    private JSONObject addFriend(Req r) {
        String last = r.p("last_name"), first = r.p("first_name"), email = r.p("email");
        if (last.isBlank() || first.isBlank() || email.isBlank()) {
            return fail("請填寫所有資料", new JSONObject());
        }
        JSONObject m = newMember(email, "", last, first, last, first, "", 0, List.of());
        JSONObject g = find("groups", r.p("member_cat[]"));
        if (g != null) g.optJSONArray("members").put(m.optString("pkey"));
        return ok(obj("result", "success"));
    }

    // ---- pages and files ----

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "<br>");
    }

    private void page(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");   // "", "page", kind, pkey
        Map<String, List<String>> query = parseForm(ex.getRequestURI().getRawQuery(), new HashMap<>());
        Req q = new Req(query, null);
        String title = null, body = null;
        synchronized (this) {
            if (parts.length == 4) {
                String kind = parts[2], pkey = parts[3];
                JSONObject p = switch (kind) {
                    case "news" -> find("news", pkey);
                    case "notice", "notice_response" -> find("notices", pkey);
                    case "sermon" -> find("sermons", pkey);
                    case "serve" -> find("serve", pkey);
                    case "resource" -> find("resources", pkey) != null ? find("resources", pkey) : find("more", pkey);
                    case "church" -> churchPage(pkey);
                    case "calendar" -> data.optJSONObject("calendar").optString("pkey").equals(pkey)
                            ? data.optJSONObject("calendar") : null;
                    default -> null;
                };
                if (p != null) {
                    title = p.optString("title");
                    body = p.optString("content");
                    if (kind.equals("news") && !q.p("system_id").isEmpty()) markRead(q.p("system_id"), "news:" + pkey);
                    if (kind.equals("sermon") && !p.optString("extra_text").isEmpty()) {
                        body += "\n\n" + p.optString("extra_text");
                    }
                    if (kind.equals("notice_response")) {
                        title += " - 回覆";
                        body = responseText(p, replies.get(pkey + "|" + q.p("responder")));
                    }
                }
            }
        }
        if (title == null) {
            notFound(ex);
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(body) + "</p></body></html>");
    }

    private static String responseText(JSONObject notice, JSONObject reply) {
        if (reply == null) return "未有回覆";
        List<String> chosen = strings(reply.optJSONArray("options")), texts = new ArrayList<>();
        for (JSONObject opt : items(notice.optJSONArray("options"))) {
            if (chosen.contains(opt.optString("pkey"))) texts.add(opt.optString("text"));
        }
        return "選擇：" + String.join("、", texts) + "\n備註：" + reply.optString("remark");
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path f = WWW.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(f)) {
            notFound(ex);
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
    }
}
