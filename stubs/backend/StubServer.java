// Stand-in for the app's REST backend, which cannot be had: a small working server, with its data
// in memory, that serves every path APIWrapper builds under /v1/ (shared/api-spec.md is the
// contract), the images that Utils addresses, and, under /twitter/, a plain stand-in for the
// Twitter service that twitter4j signs in to. Start it with `main` (port from the first argument
// or the "stub.port" setting), or in-process with start(0) on a free port.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StubServer {
    static final int PAGE = 10;
    static final int QUESTION_DELETED = 1002, PERMISSION = 1001, BAD_REQUEST = 1003;

    public static class User {
        public int id, gender, accountType;
        public String fullname = "", location = "", birthday, email = "", apiKey;
        public String facebookId = "", twitterId = "", googleId = "";
        public String facebookLink = "", twitterLink = "", googleLink = "";
        public boolean notifyFollow = true, notifyExpire = true, notifyFlash = true;
        public final Set<Integer> following = new LinkedHashSet<Integer>();
    }

    public static class Feed {
        public int id, userId, numImages;
        public String question, location;
        public List<String> tags = new ArrayList<String>();
        public long createdAt, closedAt;
        public boolean isPublic, deleted, expiryNotified;
        public final Set<Integer> selectedUserIds = new LinkedHashSet<Integer>();
        public final Map<Integer, Integer> votes = new LinkedHashMap<Integer, Integer>();
        public final int[][] crops = new int[4][3];
    }

    public static class Comment {
        public int id, feedId, userId;
        public String content;
        public long createdAt;
        public boolean deleted;
    }

    public static class Notification {
        public int id, type, fromUserId, feedId;
        public boolean seen;
    }

    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    public final Map<Integer, Feed> feeds = new LinkedHashMap<Integer, Feed>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
    public final Map<Integer, List<Notification>> notifications = new HashMap<Integer, List<Notification>>();
    public final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /** Reports as "question|comment id reason", feedback as "user id: content", tweets as posted. */
    public final List<String> reports = new ArrayList<String>();
    public final List<String> feedback = new ArrayList<String>();
    public final List<String> tweets = new ArrayList<String>();
    private int nextId = 1;
    private HttpServer http;
    private final byte[] placeholder;

    public StubServer() {
        placeholder = png(0xbdbdbd);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
        StubServer server = start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port() + "/v1/");
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", exchange -> server.handle(exchange));
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Forgets every user, question and record, as a newly started server has none.
     */
    public synchronized void reset() {
        for (Map<?, ?> map : java.util.Arrays.asList(users, feeds, comments, notifications, images)) map.clear();
        for (List<?> list : java.util.Arrays.asList(reports, feedback, tweets)) list.clear();
    }

    // ---------------------------------------------------------------- plumbing

    static class Request {
        String method, path;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, String> form = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        User user;
    }

    static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        String location;

        static Reply json(JSONObject json) {
            Reply reply = new Reply();
            reply.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = parse(exchange);
            synchronized (this) {
                reply = route(request, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            reply = Reply.json(obj("error_code", BAD_REQUEST));
        }
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        decodeForm(exchange.getRequestURI().getRawQuery(), request.query);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), request);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), request.form);
        }
        return request;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void decodeForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * Splits a multipart body at its boundaries; a part with a filename is a file, the others are
     * UTF-8 text fields.
     */
    static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) request.files.put(name, content);
            else request.form.put(name, new String(content, StandardCharsets.UTF_8));
            start = next;
        }
    }

    static String attribute(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static JSONObject obj(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) json.put((String) keyValues[i], keyValues[i + 1]);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
        return json;
    }

    static JSONObject ok(Object... keyValues) {
        JSONObject json = obj(keyValues);
        try {
            json.put("error_code", 0);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
        return json;
    }

    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static byte[] png(int rgb) {
        try {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static int page(Request request) {
        return Integer.parseInt(request.query.getOrDefault("page", "0"));
    }

    static <T> List<T> slice(List<T> all, int page, int size) {
        int from = Math.min(all.size(), page * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    // ---------------------------------------------------------------- routes

    private Reply route(Request r, String auth) throws Exception {
        String[] p = r.path.replaceAll("^/+", "").split("/");
        if (p[0].equals("twitter")) return twitter(r, p);
        if (!p[0].equals("v1") || p.length < 2) return notFound();
        String[] s = java.util.Arrays.copyOfRange(p, 1, p.length);
        String head = s[0], second = s.length > 1 ? s[1] : "";

        if (head.equals("image")) return image(r, second);
        if (head.equals("user") && second.equals("signin") && s.length == 3) return Reply.json(signIn(r, s[2]));
        if (head.equals("user") && second.equals("logout")) {
            User user = auth == null ? null : byKey(auth);
            if (user != null) user.apiKey = null;
            return Reply.json(ok());
        }
        r.user = auth == null || auth.isEmpty() ? null : byKey(auth);
        if (r.user == null) {
            Reply reply = Reply.json(obj("error_code", 401));
            reply.status = 401;
            return reply;
        }
        User me = r.user;
        checkExpired(me);

        switch (head) {
            case "feeds":
                if (second.equals("search")) {
                    String keyword = s.length > 2 ? s[2].toLowerCase(Locale.ROOT) : "";
                    return feedPage(r, keyword.isEmpty() ? new ArrayList<Feed>() : filter(me, f -> matches(f, keyword)));
                }
                return Reply.json(ok("feeds", feedList(me, slice(list(me, second, r), page(r), perPage(r, PAGE)))));
            case "me":
                if (second.equals("posted")) return feedPage(r, filter(me, f -> f.userId == me.id));
                if (second.equals("update")) return Reply.json(updateProfile(me, r));
                break;
            case "feed":
                if (second.equals("create2")) return Reply.json(createFeed(me, r));
                return Reply.json(feedAction(r, me, Integer.parseInt(second), s.length > 2 ? s[2] : ""));
            case "comment":
                return Reply.json(commentAction(r, me, Integer.parseInt(second), s.length > 2 ? s[2] : ""));
            case "user":
                return Reply.json(userAction(r, me, s));
            case "users":
                return Reply.json(ok("users", shortUsers(me, mostActive(me))));
            case "notifications":
                return Reply.json(notificationAction(r, me, second));
            case "count": {
                int after = Integer.parseInt(s[2]);
                long now = System.currentTimeMillis();
                int count = 0;
                for (Feed f : list(me, second, r)) if (f.id > after && f.closedAt > now) count++;
                return Reply.json(ok("new_open_feeds", count));
            }
            case "feedback":
                feedback.add(me.id + ": " + r.form.get("content"));
                return Reply.json(ok());
        }
        return notFound();
    }

    static int perPage(Request r, int fallback) {
        return Integer.parseInt(r.query.getOrDefault("items_per_page", String.valueOf(fallback)));
    }

    private Reply notFound() {
        Reply reply = Reply.json(obj("error_code", 404));
        reply.status = 404;
        return reply;
    }

    private User byKey(String key) {
        for (User user : users.values()) if (key.equals(user.apiKey)) return user;
        return null;
    }

    // ---------------------------------------------------------------- sign-in and users

    private JSONObject signIn(Request r, String network) throws Exception {
        String socialId = r.form.getOrDefault(network + "_id", "");
        if (socialId.isEmpty()) return obj("error_code", BAD_REQUEST);
        User user = null;
        for (User u : users.values()) {
            String id = network.equals("facebook") ? u.facebookId : network.equals("twitter") ? u.twitterId : u.googleId;
            if (socialId.equals(id)) user = u;
        }
        if (user == null) {
            user = new User();
            user.id = nextId++;
            user.fullname = r.form.getOrDefault("fullname", "");
            user.email = r.form.getOrDefault("email", "");
            user.gender = Integer.parseInt(r.form.getOrDefault("gender", "0"));
            if (network.equals("facebook")) {
                user.facebookId = socialId;
                user.facebookLink = "https://www.facebook.com/" + socialId;
                user.accountType = 1;
            } else if (network.equals("twitter")) {
                user.twitterId = socialId;
                user.twitterLink = r.form.getOrDefault("twitter_link", "");
                user.accountType = 3;
            } else {
                user.googleId = socialId;
                user.googleLink = "https://plus.google.com/" + socialId;
                user.accountType = 2;
            }
            users.put(user.id, user);
        }
        user.apiKey = UUID.randomUUID().toString();
        JSONObject json = fullUser(user, user);
        return ok("api_key", user.apiKey, "user", json);
    }

    String avatarToken(User user) {
        return "avatar_" + user.id;
    }

    JSONObject shortUser(User me, User user) {
        return obj("user_id", user.id, "fullname", user.fullname, "avatar", avatarToken(user),
                "is_following", me.following.contains(user.id), "is_follower", user.following.contains(me.id));
    }

    JSONArray shortUsers(User me, List<User> list) {
        JSONArray array = new JSONArray();
        for (User user : list) array.put(shortUser(me, user));
        return array;
    }

    JSONObject fullUser(User me, User user) throws Exception {
        JSONObject json = shortUser(me, user);
        json.put("gender", user.gender);
        json.put("location", user.location);
        json.put("birthday", user.birthday == null || user.birthday.isEmpty() ? JSONObject.NULL : user.birthday);
        json.put("facebook_link", user.facebookLink);
        json.put("twitter_link", user.twitterLink);
        json.put("google_link", user.googleLink);
        json.put("notify_follow", user.notifyFollow ? 1 : 0);
        json.put("notify_expire", user.notifyExpire ? 1 : 0);
        json.put("notify_flash", user.notifyFlash ? 1 : 0);
        json.put("account_type", user.accountType);
        return json;
    }

    List<User> followers(User user) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) if (u.following.contains(user.id)) list.add(u);
        return list;
    }

    List<User> followings(User user) {
        List<User> list = new ArrayList<User>();
        for (int id : user.following) list.add(users.get(id));
        return list;
    }

    List<User> mostActive(User me) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) if (u.id != me.id) list.add(u);
        final Map<Integer, Integer> activity = new HashMap<Integer, Integer>();
        for (Feed f : feeds.values()) {
            if (f.deleted) continue;
            activity.merge(f.userId, 1, Integer::sum);
            for (int voter : f.votes.keySet()) activity.merge(voter, 1, Integer::sum);
        }
        for (Comment c : comments.values()) if (!c.deleted) activity.merge(c.userId, 1, Integer::sum);
        list.sort(Comparator.comparing((User u) -> -activity.getOrDefault(u.id, 0)));
        return slice(list, 0, PAGE);
    }

    private JSONObject userAction(Request r, User me, String[] s) throws Exception {
        String second = s[1];
        if (second.equals("search")) {
            String keyword = s.length > 2 ? s[2].toLowerCase(Locale.ROOT) : "";
            List<User> found = new ArrayList<User>();
            for (User u : users.values()) if (!keyword.isEmpty() && u.fullname.toLowerCase(Locale.ROOT).contains(keyword)) found.add(u);
            return ok("users", shortUsers(me, slice(found, page(r), PAGE)));
        }
        if (second.equals("sync")) {
            Set<String> ids = new LinkedHashSet<String>(java.util.Arrays.asList(r.form.getOrDefault("ids", "").split(",")));
            ids.remove("");
            List<User> found = new ArrayList<User>();
            for (User u : users.values()) {
                if (u.id == me.id) continue;
                String network = s[2];
                String id = network.equals("facebook") ? u.facebookId : network.equals("google") ? u.googleId : "";
                String link = network.equals("facebook") ? u.facebookLink : network.equals("google") ? u.googleLink : u.twitterLink;
                String linked = link.substring(link.lastIndexOf('/') + 1);
                if (ids.contains(id) || (!linked.isEmpty() && ids.contains(linked))) found.add(u);
            }
            return ok("users", shortUsers(me, found));
        }
        if (second.equals("me") && s.length > 2 && s[2].equals("friends")) {
            return ok("users", shortUsers(me, slice(followings(me), page(r), PAGE)));
        }
        User user = users.get(Integer.parseInt(second));
        if (user == null) return obj("error_code", BAD_REQUEST);
        String action = s.length > 2 ? s[2] : "";
        switch (action) {
            case "":
                JSONObject json = fullUser(me, user);
                List<Feed> posted = filter(me, f -> f.userId == user.id), voted = filter(me, f -> f.votes.containsKey(user.id));
                json.put("num_posted_feeds", posted.size());
                json.put("num_voted_feeds", voted.size());
                json.put("num_followings", user.following.size());
                json.put("num_followers", followers(user).size());
                json.put("posted_feeds", feedList(me, slice(posted, 0, PAGE)));
                json.put("voted_feeds", feedList(me, slice(voted, 0, PAGE)));
                json.put("followings", shortUsers(me, slice(followings(user), 0, PAGE)));
                json.put("followers", shortUsers(me, slice(followers(user), 0, PAGE)));
                return ok("user", json);
            case "posted":
                return ok("feeds", feedList(me, slice(filter(me, f -> f.userId == user.id), page(r), PAGE)));
            case "voted":
                return ok("feeds", feedList(me, slice(filter(me, f -> f.votes.containsKey(user.id)), page(r), PAGE)));
            case "following":
                return ok("users", shortUsers(me, slice(followings(user), page(r), PAGE)));
            case "follower":
                return ok("users", shortUsers(me, slice(followers(user), page(r), PAGE)));
            case "follow":
                if (user.id != me.id && me.following.add(user.id) && user.notifyFollow) notify(user, 1, me, 0);
                return ok("user", shortUser(me, user));
            case "unfollow":
                me.following.remove(user.id);
                return ok("user", shortUser(me, user));
        }
        return obj("error_code", BAD_REQUEST);
    }

    private JSONObject updateProfile(User me, Request r) {
        Map<String, String> f = r.form;
        if (f.containsKey("fullname")) {
            if (f.get("fullname").trim().isEmpty()) return obj("error_code", BAD_REQUEST);
            me.fullname = f.get("fullname").trim();
        }
        if (f.containsKey("location")) me.location = f.get("location");
        if (f.containsKey("gender")) me.gender = Integer.parseInt(f.get("gender"));
        if (f.containsKey("birthday")) me.birthday = f.get("birthday");
        if (f.containsKey("facebook_link")) me.facebookLink = f.get("facebook_link");
        if (f.containsKey("twitter_link")) me.twitterLink = f.get("twitter_link");
        if (f.containsKey("google_link")) me.googleLink = f.get("google_link");
        if (f.containsKey("notify_follow")) me.notifyFollow = f.get("notify_follow").equals("1");
        if (f.containsKey("notify_expire")) me.notifyExpire = f.get("notify_expire").equals("1");
        if (f.containsKey("notify_flash")) me.notifyFlash = f.get("notify_flash").equals("1");
        if (r.files.containsKey("avatar")) images.put(avatarToken(me), r.files.get("avatar"));
        return ok();
    }

    // ---------------------------------------------------------------- questions

    interface Test {
        boolean accept(Feed feed);
    }

    boolean visible(User me, Feed f) {
        return !f.deleted && (f.isPublic || f.userId == me.id || f.selectedUserIds.contains(me.id));
    }

    List<Feed> filter(User me, Test test) {
        List<Feed> list = new ArrayList<Feed>();
        for (Feed f : feeds.values()) if (visible(me, f) && test.accept(f)) list.add(f);
        Collections.reverse(list);
        return list;
    }

    static boolean matches(Feed f, String keyword) {
        for (String tag : f.tags) if (tag.toLowerCase(Locale.ROOT).contains(keyword)) return true;
        return f.question.toLowerCase(Locale.ROOT).contains(keyword);
    }

    /**
     * The list of a feeds/... or count/... path, newest first unless the list has its own order.
     */
    List<Feed> list(User me, String name, Request r) {
        final long now = System.currentTimeMillis();
        switch (name) {
            case "public":
                return filter(me, f -> f.isPublic);
            case "following":
                return filter(me, f -> me.following.contains(f.userId));
            case "trend": {
                List<Feed> list = filter(me, f -> f.isPublic && f.closedAt > now);
                list.sort(Comparator.comparing((Feed f) -> -f.votes.size()));
                return list;
            }
            case "most_active": {
                List<Feed> list = filter(me, f -> f.isPublic);
                list.sort(Comparator.comparing((Feed f) -> -(f.votes.size() + commentsOf(f).size())));
                return list;
            }
            case "ending_soon": {
                List<Feed> list = filter(me, f -> f.isPublic && f.closedAt > now);
                list.sort(Comparator.comparing((Feed f) -> f.closedAt));
                return list;
            }
            case "tag": {
                final String tag = r.query.getOrDefault("tag", "").toLowerCase(Locale.ROOT);
                // A tapped "#word" of a question's text comes here too, without its '#'.
                return filter(me, f -> f.tags.contains(tag) || f.question.toLowerCase(Locale.ROOT).contains("#" + tag));
            }
        }
        return new ArrayList<Feed>();
    }

    Reply feedPage(Request r, List<Feed> list) throws Exception {
        return Reply.json(ok("feeds", feedList(r.user, slice(list, page(r), perPage(r, PAGE)))));
    }

    JSONArray feedList(User me, List<Feed> list) throws Exception {
        JSONArray array = new JSONArray();
        for (Feed f : list) array.put(feedJson(me, f));
        return array;
    }

    int voteCount(Feed f, int index) {
        int count = 0;
        for (int v : f.votes.values()) if (v == index) count++;
        return count;
    }

    JSONObject feedJson(User me, Feed f) throws Exception {
        User author = users.get(f.userId);
        JSONObject json = obj("feed_id", f.id, "user_id", f.userId, "fullname", author.fullname, "avatar", avatarToken(author),
                "created_at", time(f.createdAt), "question", f.question, "tag_list", String.join("|", f.tags),
                "closed_at", time(f.closedAt), "total_votes", f.votes.size(), "total_comments", commentsOf(f).size(),
                "voted_index", f.votes.getOrDefault(me.id, -1), "num_images", f.numImages);
        for (int k = 1; k <= 4; k++) json.put("image" + k, k <= f.numImages ? "q" + f.id + "_" + k : "");
        for (int k = 1; k <= 4; k++) json.put("image" + k + "_vote", voteCount(f, k));
        json.put("is_public", f.isPublic ? 1 : 0);
        return json;
    }

    private JSONObject createFeed(User me, Request r) {
        Map<String, String> form = r.form;
        if (!r.files.containsKey("image1")) return obj("error_code", BAD_REQUEST);
        Feed f = new Feed();
        f.id = nextId++;
        f.userId = me.id;
        f.question = form.getOrDefault("question", "");
        for (String tag : form.getOrDefault("tag_list", "").split("[|,#\\s]+")) {
            if (!tag.isEmpty() && f.tags.size() < 3) f.tags.add(tag.toLowerCase(Locale.ROOT));
        }
        f.createdAt = System.currentTimeMillis();
        f.closedAt = f.createdAt + Long.parseLong(form.getOrDefault("duration", "1440")) * 60000L;
        f.isPublic = !"0".equals(form.get("is_public"));
        f.location = form.getOrDefault("location_info", "");
        for (String id : form.getOrDefault("selected_user_ids", "").split(",")) {
            if (!id.trim().isEmpty()) f.selectedUserIds.add(Integer.parseInt(id.trim()));
        }
        for (int k = 1; k <= 4 && r.files.containsKey("image" + k); k++) {
            images.put("q" + f.id + "_" + k, r.files.get("image" + k));
            f.numImages = k;
            for (int c = 0; c < 3; c++) f.crops[k - 1][c] = Integer.parseInt(form.getOrDefault(new String[]{"x", "y", "size"}[c] + k, "0"));
        }
        feeds.put(f.id, f);
        for (User follower : followers(me)) if (visible(follower, f)) notify(follower, 4, me, f.id);
        return ok("feed_id", f.id);
    }

    List<Comment> commentsOf(Feed f) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values()) if (c.feedId == f.id && !c.deleted) list.add(c);
        Collections.reverse(list);
        return list;
    }

    JSONArray commentList(List<Comment> list) {
        JSONArray array = new JSONArray();
        for (Comment c : list) {
            User author = users.get(c.userId);
            array.put(obj("comment_id", c.id, "user_id", c.userId, "fullname", author.fullname, "avatar", avatarToken(author),
                    "content", c.content, "created_at", time(c.createdAt)));
        }
        return array;
    }

    private JSONObject feedAction(Request r, User me, int id, String action) throws Exception {
        Feed f = feeds.get(id);
        if (f == null || f.deleted) return obj("error_code", QUESTION_DELETED);
        if (!visible(me, f)) return obj("error_code", PERMISSION);
        boolean open = f.closedAt > System.currentTimeMillis();
        switch (action) {
            case "single": {
                JSONObject json = feedJson(me, f);
                List<Comment> newest = new ArrayList<Comment>(slice(commentsOf(f), 0, 3));
                Collections.reverse(newest);
                json.put("comments", commentList(newest));
                JSONArray array = new JSONArray();
                array.put(json);
                return ok("feeds", array);
            }
            case "voters": {
                List<User> voters = new ArrayList<User>();
                for (int voter : f.votes.keySet()) voters.add(users.get(voter));
                return ok("users", shortUsers(me, slice(voters, page(r), PAGE)));
            }
            case "comments":
                return ok("comments", commentList(slice(commentsOf(f), page(r), PAGE)));
            case "vote": {
                int index = Integer.parseInt(r.form.getOrDefault("image_index", "0"));
                if (!open) return obj("error_code", PERMISSION);
                if (index < 1 || index > Math.max(2, f.numImages)) return obj("error_code", BAD_REQUEST);
                boolean first = !f.votes.containsKey(me.id);
                f.votes.put(me.id, index);
                if (first && f.userId != me.id) notify(users.get(f.userId), 6, me, f.id);
                return ok();
            }
            case "unvote":
                if (!open) return obj("error_code", PERMISSION);
                f.votes.remove(me.id);
                return ok();
            case "comment": {
                String content = r.form.getOrDefault("content", "");
                if (content.trim().isEmpty()) return obj("error_code", BAD_REQUEST);
                Comment c = new Comment();
                c.id = nextId++;
                c.feedId = f.id;
                c.userId = me.id;
                c.content = content;
                c.createdAt = System.currentTimeMillis();
                comments.put(c.id, c);
                if (f.userId != me.id) notify(users.get(f.userId), 2, me, f.id);
                return ok("comments", commentList(slice(commentsOf(f), 0, PAGE)));
            }
            case "delete":
                if (f.userId != me.id) return obj("error_code", PERMISSION);
                f.deleted = true;
                return ok();
            case "report":
                reports.add("question " + f.id + " " + r.form.getOrDefault("reason", ""));
                return ok();
        }
        return obj("error_code", BAD_REQUEST);
    }

    private JSONObject commentAction(Request r, User me, int id, String action) {
        Comment c = comments.get(id);
        if (c == null || c.deleted) return obj("error_code", BAD_REQUEST);
        Feed f = feeds.get(c.feedId);
        if (action.equals("report")) {
            reports.add("comment " + c.id + " " + r.form.getOrDefault("reason", ""));
            return ok();
        }
        if (action.equals("delete")) {
            if (c.userId != me.id) return obj("error_code", PERMISSION);
            c.deleted = true;
            return ok("comments", commentList(slice(commentsOf(f), 0, PAGE)));
        }
        return obj("error_code", BAD_REQUEST);
    }

    // ---------------------------------------------------------------- notifications

    void notify(User to, int type, User from, int feedId) {
        Notification n = new Notification();
        n.id = nextId++;
        n.type = type;
        n.fromUserId = from == null ? 0 : from.id;
        n.feedId = feedId;
        notifications.computeIfAbsent(to.id, k -> new ArrayList<Notification>()).add(0, n);
    }

    /**
     * Tells the author of each question that has ended since, once, as their settings allow.
     */
    void checkExpired(User me) {
        long now = System.currentTimeMillis();
        for (Feed f : feeds.values()) {
            if (f.userId == me.id && !f.deleted && !f.expiryNotified && f.closedAt <= now) {
                f.expiryNotified = true;
                if (me.notifyExpire) notify(me, 5, null, f.id);
            }
        }
    }

    private JSONObject notificationAction(Request r, User me, String action) throws Exception {
        List<Notification> mine = notifications.computeIfAbsent(me.id, k -> new ArrayList<Notification>());
        switch (action) {
            case "count": {
                int unseen = 0;
                for (Notification n : mine) if (!n.seen) unseen++;
                return ok("total_notifications", unseen);
            }
            case "update":
                for (Notification n : mine) n.seen = true;
                return ok();
            case "delete":
                mine.clear();
                return ok();
            case "get": {
                JSONArray array = new JSONArray();
                for (Notification n : slice(mine, page(r), perPage(r, 20))) {
                    JSONObject json = obj("id", n.id, "notification_type", n.type, "feed_id", n.feedId);
                    User from = users.get(n.fromUserId);
                    if (from != null) {
                        JSONObject user = shortUser(me, from);
                        for (String key : new String[]{"user_id", "fullname", "avatar", "is_following", "is_follower"}) json.put(key, user.get(key));
                    }
                    Feed f = feeds.get(n.feedId);
                    if (f != null) json.put("question", f.question);
                    array.put(json);
                }
                return ok("notifications", array);
            }
        }
        return obj("error_code", BAD_REQUEST);
    }

    // ---------------------------------------------------------------- images

    private Reply image(Request r, String kind) {
        String name = r.query.getOrDefault("name", "");
        if (kind.equals("thumb")) name = "q" + r.query.getOrDefault("feed_id", "0") + "_1";
        byte[] data = images.get(name);
        if (data == null && !kind.equals("avatar")) return notFound();
        Reply reply = new Reply();
        reply.body = data == null ? placeholder : data;
        reply.contentType = data == null ? "image/png" : "image/jpeg";
        return reply;
    }

    // ---------------------------------------------------------------- Twitter stand-in

    /**
     * The Twitter account that signs in is the JSON object of the "twitter.account" setting (id,
     * screen_name, name, profile_image_url); its friends are the JSON array of "twitter.friends".
     * The authorize page sends the browser straight back with a verifier.
     */
    private Reply twitter(Request r, String[] p) throws Exception {
        String path = String.join("/", java.util.Arrays.copyOfRange(p, 1, p.length));
        Reply reply = new Reply();
        JSONObject account = new JSONObject(System.getProperty("twitter.account", "{\"id\":1,\"screen_name\":\"someone\",\"name\":\"Someone\"}"));
        switch (path) {
            case "oauth/request_token":
                // Every request gets a fresh request token with a fixed secret, and no OAuth
                // signature or consumer key is ever checked. Twitter rejects requests it cannot
                // verify.
                return text(reply, "oauth_token=request-" + UUID.randomUUID() + "&oauth_token_secret=secret&oauth_callback_confirmed=true");
            case "oauth/authorize":
                // Any callback URL the app supplied is ignored: the browser is always sent to this
                // server's own /twitter/callback. Twitter returns the browser to the callback the
                // app gave.
                reply.status = 302;
                reply.location = "http://127.0.0.1:" + port() + "/twitter/callback?oauth_token="
                        + r.query.getOrDefault("oauth_token", "") + "&oauth_verifier=" + UUID.randomUUID();
                return reply;
            case "callback":
                return text(reply, "Signed in.");
            case "oauth/access_token":
                // Neither the request token nor the verifier is checked, so any exchange yields an
                // access token for the configured account. Twitter grants one only for an
                // authorized request token with its matching verifier.
                return text(reply, "oauth_token=" + account.optLong("id") + "-access&oauth_token_secret=secret&user_id="
                        + account.optLong("id") + "&screen_name=" + account.optString("screen_name"));
            case "1.1/account/verify_credentials.json":
                // Returns the configured account whatever access token accompanies the request.
                reply.body = twitterUser(account).toString().getBytes(StandardCharsets.UTF_8);
                return reply;
            case "1.1/friends/list.json": {
                // All configured friends come back in one response with next_cursor 0, and any
                // cursor or count parameter is ignored. Twitter hands friends out a page at a
                // time.
                JSONArray friends = new JSONArray(System.getProperty("twitter.friends", "[]"));
                JSONArray list = new JSONArray();
                for (int i = 0; i < friends.length(); i++) list.put(twitterUser(friends.getJSONObject(i)));
                reply.body = obj("users", list, "next_cursor", 0, "previous_cursor", 0).toString().getBytes(StandardCharsets.UTF_8);
                return reply;
            }
            case "1.1/statuses/update.json": {
                String status = r.form.getOrDefault("status", "");
                tweets.add(status);
                // Every status is accepted, repeats included, and is numbered by its place in
                // tweets (1, 2, ...). Twitter issues its own ids and refuses a duplicate status.
                JSONObject tweet = obj("id", tweets.size(), "text", status, "created_at", twitterTime(), "user", twitterUser(account));
                reply.body = tweet.toString().getBytes(StandardCharsets.UTF_8);
                return reply;
            }
        }
        return notFound();
    }

    static Reply text(Reply reply, String text) {
        reply.contentType = "text/plain";
        reply.body = text.getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    static String twitterTime() {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static JSONObject twitterUser(JSONObject user) throws Exception {
        JSONObject json = new JSONObject(user.toString());
        json.put("created_at", twitterTime());
        if (!json.has("profile_image_url")) json.put("profile_image_url", "");
        return json;
    }
}
