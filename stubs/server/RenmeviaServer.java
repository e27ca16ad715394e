/*
 * Stands in for the Renmevia server, which can't be had here: the API at https://service.example/oauth/api?method=...,
 * the logins at https://links.example/oauth/authorize?grant_type=..., the registration at
 * https://www.links.example/oauth/api?method=register, the avatar upload, the social "connect" pages and the images
 * (thumbnails, avatars, image pages) under https://service.example/img/.
 * State lives in memory; seed data (categories, countries, users, sites, activity) is read from the text files beside
 * this one.
 *
 * Run: java stubs/server/RenmeviaServer.java <pkcs12 keystore> <password> [data dir, default stubs/server]
 * It listens on 127.0.0.1:443 and prints "listening" when ready. Map the hosts with -Djdk.net.hosts.file=stubs/server/hosts.
 *
 * The app sends many query values raw (JSON with quotes and braces, Cyrillic), which the JDK's HttpServer refuses
 * ("Bad request URI"). So TLS ends in a small front on port 443 that percent-encodes such bytes of the request target and
 * passes the connection on to a com.sun.net.httpserver.HttpServer on a loopback port (one request per connection).
 * A raw space, though, splits the request line, and the front answers 400 as any HTTP server does.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RenmeviaServer {

    static final String BASE = "https://service.example";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final int PAGE = 10;
    static final int MULTI = 5;
    static final String NO_MORE_SHORT_URL = "bcTZ3957D";
    static final int RATING = 1, FAVOURITES = 2, ADDED = 3, COLLECTIONS = 5, FOLLOW = 6, COMMENT_ADDED = 7;

    static class User {
        int id;
        String login, password, email, fullName = "", city = "", countryCode = "", pushToken;
        boolean male, seedAvatar;
        LocalDate birthdate;
        byte[] avatar;
        int avatarVersion;
        Set<String> categories = new LinkedHashSet<>();
        Set<String> follows = new LinkedHashSet<>(); // user logins and collection logins "owner/slug"
        Set<String> seen = new HashSet<>(); // short urls
        Map<String, Map<String, Object>> socials = new LinkedHashMap<>();
        Map<String, Integer> subscriptions = new LinkedHashMap<>(Map.of("edited", 1, "service", 1, "project", 1, "personal", 1));
    }

    static class Coll {
        int id;
        User owner;
        String slug, fullName;
        List<String> categories;
        boolean isPrivate;
        Set<Site> sites = new LinkedHashSet<>();

        String login() {
            return owner.login + "/" + slug;
        }
    }

    static class Site {
        String shortUrl, type, url, title, descr, parsedContent;
        List<String> tags;
        User addedBy;
        LocalDateTime date;
        Map<User, Integer> votes = new HashMap<>();
        Set<User> favs = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        int id;
        User author, parentAuthor;
        String text;
        LocalDateTime date;
    }

    /** One line of the activity log the feeds are made of; removed again when the action is undone. */
    static class Event {
        int id, type;
        User actor;
        Site site;
        Coll coll;
        Comment comment;
        String target; // FOLLOW: the followed login
        LocalDateTime time;
    }

    static class ApiError extends RuntimeException {
        final String error, description;

        ApiError(String error, String description) {
            super(description);
            this.error = error;
            this.description = description;
        }
    }

    record Resp(int status, String type, byte[] body, String location) {
    }

    final Map<String, String[]> categories = new LinkedHashMap<>(); // id -> name, male sorting, female sorting
    final Map<String, String> countries = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>(); // by lower-case login
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, Site> sites = new LinkedHashMap<>();
    final List<Coll> colls = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    int lastId, lastCommentId;
    LocalDateTime clock; // set while the seed is replayed

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        RenmeviaServer server = new RenmeviaServer();
        server.load(Path.of(args.length > 2 ? args[2] : "stubs/server"));

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket front = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        int port = http.getAddress().getPort();
        System.out.println("listening");
        System.out.flush();
        while (true) {
            Socket client = front.accept();
            new Thread(() -> relay(client, port)).start();
        }
    }

    // ---------------------------------------------------------------- front: TLS, request line, relay

    static void relay(Socket client, int port) {
        try (client; Socket back = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                line.write(c);
            }
            if (c == -1) {
                return;
            }
            if (new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim().split(" ").length > 3) {
                // a raw space in the target breaks the request line: any HTTP server answers 400 (an encoded one is fine)
                client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            OutputStream out = back.getOutputStream();
            out.write(fixRequestLine(line.toByteArray()));
            out.write("\r\nConnection: close\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(out);
                } catch (IOException ignored) {
                }
            });
            up.start();
            back.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /** "GET target HTTP/1.1": percent-encodes what java.net.URI refuses in the target (spaces, quotes, braces, non-ASCII...). */
    static byte[] fixRequestLine(byte[] line) {
        int end = line.length;
        if (end > 0 && line[end - 1] == '\r') {
            end--;
        }
        String text = new String(line, 0, end, StandardCharsets.ISO_8859_1);
        int first = text.indexOf(' '), last = text.lastIndexOf(' ');
        if (first < 0 || last <= first) {
            return Arrays.copyOf(line, end);
        }
        StringBuilder sb = new StringBuilder(text.substring(0, first + 1));
        String target = text.substring(first + 1, last);
        for (int i = 0; i < target.length(); i++) {
            char ch = target.charAt(i);
            boolean escape = ch == '%' && isHex(target, i + 1) && isHex(target, i + 2);
            if (ch > 0x20 && ch < 0x7f && "\"<>\\^`{|}".indexOf(ch) < 0 && (ch != '%' || escape)) {
                sb.append(ch);
            } else {
                sb.append(String.format("%%%02X", (int) ch));
            }
        }
        sb.append(text.substring(last));
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static boolean isHex(String s, int i) {
        return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                resp = route(ex, body);
            }
        } catch (ApiError e) {
            resp = json(404, map("error", e.error, "error_description", e.description));
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = new Resp(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type());
        ex.getResponseHeaders().set("Connection", "close");
        if (resp.location() != null) {
            ex.getResponseHeaders().set("Location", resp.location());
        }
        ex.sendResponseHeaders(resp.status(), resp.body().length == 0 ? -1 : resp.body().length);
        ex.getResponseBody().write(resp.body());
        ex.close();
    }

    Resp route(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (path.equals("/oauth/authorize")) {
            Map<String, Object> answer = authorize(q.getOrDefault("grant_type", ""), params(new String(body, StandardCharsets.UTF_8)));
            return json(answer.containsKey("access_token") ? 200 : 400, answer);
        }
        if (path.equals("/oauth/api")) {
            String method = q.getOrDefault("method", "");
            if (method.equals("register")) {
                q.putAll(params(new String(body, StandardCharsets.UTF_8)));
                Map<String, Object> answer = register(q);
                return json(answer.containsKey("access_token") ? 200 : 400, answer);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            User me = tokens.get(token);
            if (me == null) {
                throw new ApiError("invalid_token", "token is wrong");
            }
            markSeen(me, q.get("mark_seen"));
            if (method.equals("user.uploadPhoto") && ex.getRequestMethod().equals("POST")) {
                return json(200, uploadPhoto(me, ex.getRequestHeaders().getFirst("Content-Type"), body));
            }
            if (method.equals("user.getSocialConnectLink")) {
                String link = BASE + "/connect?service=" + enc(q.getOrDefault("service", "")) + "&token=" + enc(token);
                return new Resp(200, "text/plain; charset=utf-8", link.getBytes(StandardCharsets.UTF_8), null);
            }
            return json(200, api(me, method, q));
        }
        if (path.startsWith("/img/")) {
            return image(path.substring(5));
        }
        if (path.equals("/connect")) {
            return connectPage(q);
        }
        if (path.equals("/connect/done")) {
            return html(200, "<p>Аккаунт подключён.</p>", null);
        }
        throw new ApiError("not_found", "Не найдено");
    }

    static Resp json(int status, Object value) {
        return new Resp(status, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8), null);
    }

    static Resp html(int status, String body, String location) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Renmevia</title></head><body>" + body + "</body></html>";
        return new Resp(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), location);
    }

    /** Splits on & and the first =, then URL-decodes each value as UTF-8 (a raw value without % or + stays as it is). */
    static Map<String, String> params(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
            result.put(key, value);
        }
        return result;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- logins and registration

    Map<String, Object> authorize(String grantType, Map<String, String> form) {
        switch (grantType) {
            case "password": {
                String name = form.getOrDefault("username", "");
                User user = users.get(name.toLowerCase());
                if (user == null) {
                    user = users.values().stream().filter(u -> u.email.equalsIgnoreCase(name)).findFirst().orElse(null);
                }
                if (user == null || user.password == null || !user.password.equals(form.get("password"))) {
                    return map("error", "invalid_grant", "error_description", "Неверный логин или пароль");
                }
                return map("access_token", newToken(user), "new_user", 0);
            }
            case "urn:ietf:params:oauth:grant-type:fb_token": {
                String fbToken = form.getOrDefault("fb_token", "");
                // In this stub the Facebook id is read straight off the token, so "fb-4711" signs
                // in as the user whose fb uid is 4711; a Facebook access token carries no readable
                // user id, which has to be asked of Facebook with the token.
                String fbId = fbToken.startsWith("fb-") ? fbToken.substring(3) : fbToken;
                User user = bySocial("fb", fbId);
                if (user != null) {
                    return map("access_token", newToken(user), "new_user", 0);
                }
                // Any unknown Facebook id gets the same made-up profile here, only the username
                // and email changing with the id; Facebook itself returns the account's own name,
                // gender and birthday.
                return map("error", map("error", "not_registered", "error_description", "Пользователь не зарегистрирован"),
                        "fb_profile", map("name", "Фейсбук Тестов", "username", "fb" + fbId, "email", "fb" + fbId + "@facebook.example",
                                "gender", "male", "birthday", "01/15/1990"));
            }
            case "urn:ietf:params:oauth:grant-type:vk_token": {
                // The code is taken as the VK user id itself in this stub; a VK authorization code
                // is single-use and yields the user id only when it is exchanged for an access
                // token.
                String code = form.getOrDefault("code", "");
                User user = bySocial("vk", code);
                if (user != null) {
                    return map("access_token", newToken(user), "new_user", 0);
                }
                return map("error", map("error", "not_registered", "error_description", "Пользователь не зарегистрирован"),
                        "vk_profile", map("uid", code.matches("\\d+") ? (Object) Long.valueOf(code) : code, "token", "vk-" + code,
                                "domain", "vk" + code, "sex", 2, "bdate", "15.1.1990"));
            }
            default:
                return map("error", "unsupported_grant_type", "error_description", "Неизвестный способ входа");
        }
    }

    User bySocial(String service, String uid) {
        for (User u : users.values()) {
            Map<String, Object> social = u.socials.get(service);
            if (social != null && uid.equals(String.valueOf(social.get("uid")))) {
                return u;
            }
        }
        return null;
    }

    String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    Map<String, Object> register(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim(), login = q.getOrDefault("login", "").trim();
        String problem = null;
        LocalDate birthdate = null;
        try {
            birthdate = LocalDate.parse(q.getOrDefault("birthdate", ""), DATE);
        } catch (RuntimeException e) {
            problem = "{\"birthdate\":\"invalid\"}";
        }
        if (email.isEmpty()) {
            problem = "email empty";
        } else if (login.isEmpty()) {
            problem = "login empty";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            problem = "invalid email";
        } else if (!login.matches("[A-Za-z0-9_]{3,}")) {
            problem = "login invalid";
        } else if (users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email))) {
            problem = "email taken";
        } else if (users.containsKey(login.toLowerCase())) {
            problem = "login taken";
        }
        if (problem != null) {
            return map("error", "invalid_request", "error_description", problem);
        }
        User user = new User();
        user.id = ++lastId;
        user.login = login;
        user.email = email;
        user.password = q.get("pass");
        user.male = "1".equals(q.get("sex"));
        user.birthdate = birthdate;
        user.fullName = q.getOrDefault("full_name", "");
        String fbToken = q.get("fb_token");
        if (fbToken != null) {
            user.socials.put("fb", new LinkedHashMap<>(map("uid", fbToken.startsWith("fb-") ? fbToken.substring(3) : fbToken,
                    "token", fbToken, "post_feed", 0)));
        }
        if (q.get("vk_token") != null && q.get("vk_uid") != null) {
            user.socials.put("vk", new LinkedHashMap<>(map("uid", q.get("vk_uid"), "token", q.get("vk_token"), "post_feed", 0)));
        }
        users.put(login.toLowerCase(), user);
        return map("access_token", newToken(user));
    }

    Resp connectPage(Map<String, String> q) {
        User user = tokens.get(q.getOrDefault("token", ""));
        String service = q.getOrDefault("service", "");
        // This connect page asks nothing of the social network and redirects at once with a uid
        // made from a fixed base plus the user id, so user 7 connecting vk gets uid 300007;
        // Facebook and VK first have the person sign in and grant access before they hand back an
        // id.
        int base = Map.of("fb", 200000, "vk", 300000, "tw", 400000).getOrDefault(service, 0);
        if (user == null || base == 0) {
            return html(404, "<p>Неверная ссылка.</p>", null);
        }
        String uid = String.valueOf(base + user.id);
        String done = BASE + "/connect/done?uid=" + enc(uid) + "&login=" + enc(service + uid) + "&token=" + enc(service + "-" + uid);
        return html(302, "<p><a href=\"" + done.replace("&", "&amp;") + "\">Продолжить</a></p>", done);
    }

    // ---------------------------------------------------------------- API

    Object api(User me, String method, Map<String, String> q) {
        switch (method) {
            case "nop":
                return ok();
            case "user.get":
                return userFull(target(q.get("login"), me), me);
            case "user.getCategories": {
                List<Object> list = new ArrayList<>();
                categories.forEach((id, c) -> list.add(map("id", id, "name", c[0], "male_sorting", Integer.parseInt(c[1]),
                        "female_sorting", Integer.parseInt(c[2]), "selected", me.categories.contains(id) ? 1 : 0)));
                return list;
            }
            case "user.setCategories":
                me.categories = new LinkedHashSet<>(categoryIds(q.getOrDefault("categories", "").replace("[", "").replace("]", "")));
                return ok();
            case "getList":
                if (!"country".equals(q.get("list_name"))) {
                    throw new ApiError("invalid_request", "Неизвестный список");
                }
                List<Object> flat = new ArrayList<>();
                countries.forEach((code, name) -> {
                    flat.add(code);
                    flat.add(name);
                });
                return flat;
            case "user.saveProfile":
                if (q.containsKey("full_name")) {
                    me.fullName = q.get("full_name");
                }
                if (q.containsKey("birthdate")) {
                    try {
                        me.birthdate = LocalDate.parse(q.get("birthdate"), DATE);
                    } catch (RuntimeException e) {
                        throw new ApiError("invalid_request", "{\"birthdate\":\"invalid\"}");
                    }
                }
                if (q.containsKey("city")) {
                    me.city = q.get("city");
                }
                if (q.containsKey("country_code")) {
                    me.countryCode = q.get("country_code");
                }
                if (q.containsKey("male")) {
                    me.male = "1".equals(q.get("male"));
                }
                return ok();
            case "user.changePass":
                if (me.password == null || !me.password.equals(q.get("old_password"))) {
                    throw new ApiError("invalid_password", "Неверный старый пароль");
                }
                me.password = q.getOrDefault("new_password", "");
                return ok();
            case "user.uploadPhoto":
                if ("1".equals(q.get("delete_avatar"))) {
                    me.avatar = null;
                    me.seedAvatar = false;
                }
                return ok();
            case "user.registerToken":
                me.pushToken = q.get("token");
                return ok();
            case "user.getSubscriptions":
                return new LinkedHashMap<String, Object>(me.subscriptions);
            case "user.setSubscriptions":
                for (String key : me.subscriptions.keySet()) {
                    if (q.containsKey(key)) {
                        me.subscriptions.put(key, "1".equals(q.get(key)) ? 1 : 0);
                    }
                }
                return ok();
            case "user.getSocialConnections": {
                Map<String, Object> result = new LinkedHashMap<>();
                me.socials.forEach((service, social) -> result.put(service, new LinkedHashMap<>(social)));
                return result;
            }
            case "user.editSocialConnections":
                editSocial(me, q);
                return ok();
            case "user.follow": {
                String key = loginOf(target(q.get("login"), me));
                if (me.follows.add(key)) {
                    Event e = event(FOLLOW, me, null);
                    e.target = key;
                }
                return ok();
            }
            case "user.unfollow": {
                String key = loginOf(target(q.get("login"), me));
                me.follows.remove(key);
                events.removeIf(e -> e.type == FOLLOW && e.actor == me && e.target.equals(key));
                return ok();
            }
            case "user.addCollection":
                return addCollection(me, q);
            case "user.getCollections": {
                User owner = (User) targetUser(q.get("login"), me);
                int from = intOr(q.get("from_id"), Integer.MAX_VALUE);
                List<Object> rows = new ArrayList<>();
                String lastId = "";
                for (int i = colls.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
                    Coll c = colls.get(i);
                    if (c.owner == owner && c.id < from && (!c.isPrivate || owner == me)) {
                        rows.add(collection(c));
                        lastId = String.valueOf(c.id);
                    }
                }
                return map("last_id", lastId, "rows", rows);
            }
            case "user.getFavorites": {
                User user = (User) targetUser(q.get("login"), me);
                return page(filter(e -> e.type == FAVOURITES && e.actor == user), q, e -> siteJson(e.site, me, false));
            }
            case "feed.list":
                return feedList(me, q);
            case "popular.list": {
                List<Site> all = new ArrayList<>(sites.values());
                Collections.reverse(all);
                all.sort(Comparator.comparingInt((Site s) -> -likes(s)));
                int page = Math.max(1, intOr(q.get("page"), 1));
                List<Object> rows = new ArrayList<>();
                for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) {
                    rows.add(siteJson(all.get(i), me, false));
                }
                return rows;
            }
            case "surf":
                return surf(me, q);
            case "site.get": {
                Site site;
                if (q.containsKey("short_url")) {
                    site = site(q.get("short_url"));
                } else {
                    site = siteByUrl(q.getOrDefault("url", ""));
                    if (site == null) {
                        throw new ApiError("not_found", "Страница не найдена");
                    }
                }
                return siteJson(site, me, "1".equals(q.get("parsed_content")));
            }
            case "site.getSimilar": {
                Site site = site(q.get("short_url"));
                List<Site> similar = new ArrayList<>();
                for (Site s : sites.values()) {
                    if (s != site && !Collections.disjoint(s.tags, site.tags)) {
                        similar.add(s);
                    }
                }
                similar.sort(Comparator.comparingInt((Site s) -> -likes(s)));
                List<Object> rows = new ArrayList<>();
                for (Site s : similar.subList(0, Math.min(6, similar.size()))) {
                    rows.add(siteJson(s, me, "1".equals(q.get("parsed_content"))));
                }
                return rows;
            }
            case "site.vote": {
                Site site = site(q.get("short_url"));
                int vote = intOr(q.get("vote"), 0);
                Integer before = site.votes.get(me);
                if (vote == 0) {
                    site.votes.remove(me);
                } else {
                    site.votes.put(me, vote > 0 ? 1 : -1);
                }
                if (vote <= 0) {
                    events.removeIf(e -> e.type == RATING && e.actor == me && e.site == site);
                } else if (before == null || before != 1) {
                    event(RATING, me, site);
                }
                return ok();
            }
            case "site.fav": {
                Site site = site(q.get("short_url"));
                if ("1".equals(q.get("fav"))) {
                    if (site.favs.add(me)) {
                        event(FAVOURITES, me, site);
                    }
                } else {
                    site.favs.remove(me);
                    events.removeIf(e -> e.type == FAVOURITES && e.actor == me && e.site == site);
                }
                return ok();
            }
            case "site.comments": {
                Site site = site(q.get("short_url"));
                int page = Math.max(1, intOr(q.get("page"), 1));
                List<Object> rows = new ArrayList<>();
                for (int i = (page - 1) * PAGE; i < Math.min(site.comments.size(), page * PAGE); i++) {
                    rows.add(commentJson(site.comments.get(i), me));
                }
                return rows;
            }
            case "site.addComment": {
                Site site = site(q.get("short_url"));
                String text = q.getOrDefault("text", "").trim();
                if (text.isEmpty()) {
                    throw new ApiError("invalid_request", "Пустой комментарий");
                }
                Comment comment = new Comment();
                comment.id = ++lastCommentId;
                comment.author = me;
                comment.text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                comment.date = now();
                if (q.containsKey("reply_to")) {
                    for (Comment c : site.comments) {
                        if (String.valueOf(c.id).equals(q.get("reply_to"))) {
                            comment.parentAuthor = c.author;
                        }
                    }
                }
                site.comments.add(comment);
                event(COMMENT_ADDED, me, site).comment = comment;
                return commentJson(comment, me);
            }
            case "site.deleteComment": {
                Site site = site(q.get("short_url"));
                Comment comment = site.comments.stream().filter(c -> String.valueOf(c.id).equals(q.get("comment_id")))
                        .findFirst().orElseThrow(() -> new ApiError("not_found", "Комментарий не найден"));
                if (comment.author != me) {
                    throw new ApiError("prohibited", "Нельзя удалить чужой комментарий");
                }
                site.comments.remove(comment);
                events.removeIf(e -> e.comment == comment);
                return ok();
            }
            case "site.add":
                return addSite(me, q);
            default:
                throw new ApiError("unknown_method", "Неизвестный метод " + method);
        }
    }

    static Map<String, Object> ok() {
        return map("success", 1);
    }

    LocalDateTime now() {
        return clock != null ? clock : LocalDateTime.now().withNano(0);
    }

    Event event(int type, User actor, Site site) {
        Event e = new Event();
        e.id = ++lastId;
        e.type = type;
        e.actor = actor;
        e.site = site;
        e.time = now();
        events.add(e);
        return e;
    }

    /** Events matching the test, newest first. */
    List<Event> filter(java.util.function.Predicate<Event> test) {
        List<Event> result = new ArrayList<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            if (test.test(events.get(i))) {
                result.add(events.get(i));
            }
        }
        return result;
    }

    /** Page2 envelope: from_id = the older page, after_id = all newer rows; ids are the event ids. */
    static Map<String, Object> page(List<Event> newestFirst, Map<String, String> q, Function<Event, Object> row) {
        int from = intOr(q.get("from_id"), Integer.MAX_VALUE), after = intOr(q.get("after_id"), 0);
        boolean newer = after > 0;
        List<Object> rows = new ArrayList<>();
        String firstId = "", lastId = "";
        for (Event e : newestFirst) {
            if (e.id >= from || e.id <= after) {
                continue;
            }
            rows.add(row.apply(e));
            if (firstId.isEmpty()) {
                firstId = String.valueOf(e.id);
            }
            lastId = String.valueOf(e.id);
            if (!newer && rows.size() == PAGE) {
                break;
            }
        }
        return map("first_id", firstId, "last_id", lastId, "rows", rows);
    }

    static int intOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    Map<String, Object> feedList(User me, Map<String, String> q) {
        String type = q.get("type"), login = q.get("login");
        List<Event> list;
        if (type == null && login == null) {
            // what's new: what the users and collections I follow did
            list = filter(e -> e.actor != me
                    && (me.follows.contains(e.actor.login) || e.coll != null && me.follows.contains(e.coll.login()))
                    && (e.coll == null || !e.coll.isPrivate) && (e.type != FOLLOW || latestSite(e.target, me) != null));
        } else {
            Object who = target(login, me);
            if (who instanceof Coll coll) {
                list = filter(e -> e.type == COLLECTIONS && e.coll == coll);
            } else {
                int feedType = type == null ? ADDED : intOr(type, ADDED);
                list = filter(e -> e.type == feedType && e.actor == who && (e.coll == null || !e.coll.isPrivate || who == me));
            }
        }
        return page(list, q, e -> {
            Site site = e.type == FOLLOW ? latestSite(e.target, me) : e.site;
            return map("type", e.type, "feed_time", ago(e.time), "author", userShort(e.actor, me), "site_short", siteJson(site, me, false));
        });
    }

    /** FOLLOW rows show the followed user's (or collection's) newest site. */
    Site latestSite(String login, User me) {
        Object who = targetOrNull(login, me);
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (who instanceof Coll ? e.type == COLLECTIONS && e.coll == who : e.type == ADDED && e.actor == who) {
                return e.site;
            }
        }
        return null;
    }

    String ago(LocalDateTime time) {
        long minutes = Math.max(1, Duration.between(time, now()).toMinutes());
        if (minutes < 60) {
            return minutes + " мин";
        }
        if (minutes < 24 * 60) {
            return minutes / 60 + " ч";
        }
        return minutes / (24 * 60) + " дн";
    }

    Object surf(User me, Map<String, String> q) {
        boolean multi = "1".equals(q.get("multi"));
        boolean parsed = "1".equals(q.get("parsed_content"));
        Set<String> cats = new HashSet<>(categoryIds(q.getOrDefault("surf_cat", "")));
        List<Object> found = new ArrayList<>();
        String feed = q.get("feed");
        if (feed != null && !feed.isEmpty() && !feed.equals("null")) {
            // the sites of one user (or collection), newest first, older than feedid
            Object who = target(feed, me);
            int before = intOr(q.get("feedid"), Integer.MAX_VALUE);
            List<Event> list = who instanceof Coll coll ? filter(e -> e.type == COLLECTIONS && e.coll == coll)
                    : filter(e -> e.type == ADDED && e.actor == who);
            for (Event e : list) {
                if (e.id < before && !me.seen.contains(e.site.shortUrl) && inCategories(e.site, cats)) {
                    me.seen.add(e.site.shortUrl);
                    Map<String, Object> site = siteJson(e.site, me, parsed);
                    site.put("feedid", String.valueOf(e.id));
                    found.add(site);
                    if (!multi) {
                        break;
                    }
                    if (found.size() == MULTI) {
                        break;
                    }
                }
            }
            if (found.isEmpty()) {
                found.add(map("short_url", NO_MORE_SHORT_URL, "url", BASE + "/", "title", "Больше нет сайтов", "type", "html",
                        "tags", List.of(), "date", DATE_TIME.format(now()), "vote", 0, "like_cnt", 0, "fav", 0, "fav_cnt", 0,
                        "comments", 0, "views", 0, "user_short", who instanceof Coll c ? collShort(c, me) : userShort((User) who, me)));
            }
        } else {
            if (cats.isEmpty()) {
                cats.addAll(me.categories);
            }
            for (Site site : sites.values()) {
                if (!me.seen.contains(site.shortUrl) && inCategories(site, cats)) {
                    me.seen.add(site.shortUrl);
                    found.add(siteJson(site, me, parsed));
                    if (!multi || found.size() == MULTI) {
                        break;
                    }
                }
            }
            if (found.isEmpty()) {
                throw new ApiError("no_sites", "can't surf anything");
            }
        }
        return multi ? found : found.get(0);
    }

    static boolean inCategories(Site site, Set<String> cats) {
        return cats.isEmpty() || !Collections.disjoint(site.tags, cats);
    }

    void markSeen(User me, String list) {
        if (list != null) {
            for (String shortUrl : list.split(",")) {
                if (sites.containsKey(shortUrl.trim())) {
                    me.seen.add(shortUrl.trim());
                }
            }
        }
    }

    Object addSite(User me, Map<String, String> q) {
        String url = q.getOrDefault("url", "").trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        try {
            String host = new URI(url).getHost();
            if (host == null || !host.contains(".")) {
                throw new ApiError("invalid_request", "wrong_domain");
            }
        } catch (java.net.URISyntaxException e) {
            throw new ApiError("invalid_request", "wrong_domain");
        }
        Coll coll = null;
        if (q.containsKey("channel")) {
            coll = colls.stream().filter(c -> c.login().equalsIgnoreCase(q.get("channel"))).findFirst()
                    .orElseThrow(() -> new ApiError("invalid_request", "wrong_channel"));
            if (coll.owner != me) {
                throw new ApiError("invalid_request", "prohibited");
            }
        }
        Site site = siteByUrl(url);
        if (site == null) {
            List<String> cats = categoryIds(q.getOrDefault("categories", ""));
            if (cats.isEmpty() && coll != null) {
                cats = coll.categories;
            }
            if (cats.isEmpty()) {
                throw new ApiError("invalid_request", "required param categories is missing");
            }
            site = new Site();
            do {
                site.shortUrl = UUID.randomUUID().toString().replace("-", "").substring(0, 9);
            } while (sites.containsKey(site.shortUrl));
            site.type = "html";
            site.url = url;
            site.title = q.getOrDefault("title", "");
            site.descr = q.getOrDefault("descr", "");
            site.tags = cats;
            site.addedBy = me;
            site.date = now();
            sites.put(site.shortUrl, site);
            event(ADDED, me, site);
        } else if (coll == null) {
            throw new ApiError("invalid_request", "already_added");
        }
        if (coll != null) {
            if (!coll.sites.add(site)) {
                throw new ApiError("invalid_request", "already_added_collection");
            }
            event(COLLECTIONS, me, site).coll = coll;
        }
        return ok();
    }

    Object addCollection(User me, Map<String, String> q) {
        String fullName = q.getOrDefault("full_name", "").trim(), slug = q.getOrDefault("login", "").trim();
        if (fullName.length() < 3) {
            throw new ApiError("invalid_request", "{\"full_name\":\"tooshort\",\"login\":\"invalid\"}");
        }
        if (slug.isEmpty()) {
            throw new ApiError("invalid_request", "required param login is missing");
        }
        if (!slug.matches("[A-Za-z0-9_.-]+")) {
            throw new ApiError("invalid_request", "{\"login\":\"invalid\"}");
        }
        for (Coll c : colls) {
            if (c.owner == me && c.slug.equalsIgnoreCase(slug)) {
                throw new ApiError("invalid_request", "Коллекция с таким адресом уже есть");
            }
        }
        Coll coll = new Coll();
        coll.id = ++lastId;
        coll.owner = me;
        coll.slug = slug;
        coll.fullName = fullName;
        coll.categories = categoryIds(q.getOrDefault("categories", ""));
        coll.isPrivate = "1".equals(q.get("private"));
        colls.add(coll);
        return ok();
    }

    void editSocial(User me, Map<String, String> q) {
        String service = q.getOrDefault("service", "");
        if (!Set.of("fb", "vk", "tw").contains(service)) {
            throw new ApiError("invalid_request", "Неизвестная сеть");
        }
        if ("1".equals(q.get("unbound"))) {
            me.socials.remove(service);
            return;
        }
        Object data;
        try {
            data = new JsonParser(q.getOrDefault("data", "")).value();
        } catch (RuntimeException e) {
            throw new ApiError("invalid_request", "Неверные данные");
        }
        if (!(data instanceof Map)) {
            throw new ApiError("invalid_request", "Неверные данные");
        }
        Map<String, Object> social = me.socials.computeIfAbsent(service, s -> new LinkedHashMap<>(map("post_feed", 0)));
        ((Map<?, ?>) data).forEach((key, value) -> social.put((String) key,
                key.equals("post_feed") ? (Object) intOr(String.valueOf(value), 0) : String.valueOf(value)));
    }

    Map<String, Object> uploadPhoto(User me, String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        byte[] image = null;
        if (m.find()) {
            byte[] boundary = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0 && image == null) {
                int next = indexOf(body, boundary, start + boundary.length);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                if (headers.contains("name=\"avatar\"")) {
                    image = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // without the CRLF before the boundary
                }
                start = next;
            }
        }
        if (image == null || image.length == 0) {
            throw new ApiError("invalid_request", "Файл не получен");
        }
        me.avatar = image;
        me.avatarVersion++;
        return map("avatar_path", avatarUrl(me));
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- lookups

    Site site(String shortUrl) {
        Site site = shortUrl == null ? null : sites.get(shortUrl);
        if (site == null) {
            throw new ApiError("not_found", "Страница не найдена");
        }
        return site;
    }

    Site siteByUrl(String url) {
        String wanted = url.replaceAll("/+$", "");
        for (Site s : sites.values()) {
            if (s.url.replaceAll("/+$", "").equals(wanted)) {
                return s;
            }
        }
        return null;
    }

    /** A user login, a collection login "owner/slug", or (absent) the current user. */
    Object target(String login, User me) {
        Object who = targetOrNull(login, me);
        if (who == null) {
            throw new ApiError("not_found", "Пользователь не найден");
        }
        return who;
    }

    Object targetOrNull(String login, User me) {
        if (login == null || login.isEmpty()) {
            return me;
        }
        if (login.contains("/")) {
            for (Coll c : colls) {
                if (c.login().equalsIgnoreCase(login) && (!c.isPrivate || c.owner == me)) {
                    return c;
                }
            }
            return null;
        }
        return users.get(login.toLowerCase());
    }

    Object targetUser(String login, User me) {
        Object who = target(login, me);
        if (!(who instanceof User)) {
            throw new ApiError("not_found", "Пользователь не найден");
        }
        return who;
    }

    static String loginOf(Object who) {
        return who instanceof Coll c ? c.login() : ((User) who).login;
    }

    List<String> categoryIds(String list) {
        List<String> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            if (categories.containsKey(id.trim()) && !ids.contains(id.trim())) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    int followers(String login) {
        return (int) users.values().stream().filter(u -> u.follows.contains(login)).count();
    }

    static int likes(Site site) {
        return (int) site.votes.values().stream().filter(v -> v == 1).count();
    }

    // ---------------------------------------------------------------- JSON shapes

    Map<String, Object> userShort(User u, User me) {
        return map("login", u.login, "ava100", avatarUrl(u), "male", u.male ? 1 : 0, "following", me.follows.contains(u.login) ? 1 : 0);
    }

    Map<String, Object> collShort(Coll c, User me) {
        return map("login", c.login(), "ava100", imageUrl("coll" + c.id, 100, 100), "male", c.owner.male ? 1 : 0,
                "following", me.follows.contains(c.login()) ? 1 : 0, "is_channel", 1);
    }

    Map<String, Object> userFull(Object who, User me) {
        if (who instanceof Coll c) {
            return map("birthdate", null, "city", "", "country", "", "country_code", "", "full_name", c.fullName,
                    "user_short", collShort(c, me), "age", "", "email", "", "added_cnt", c.sites.size(), "liked_cnt", 0,
                    "faved_cnt", 0, "coll_cnt", 0, "followers_cnt", followers(c.login()), "following_cnt", 0);
        }
        User u = (User) who;
        return map("birthdate", u.birthdate == null ? null : DATE.format(u.birthdate), "city", u.city,
                "country", countries.getOrDefault(u.countryCode, ""), "country_code", u.countryCode, "full_name", u.fullName,
                "user_short", userShort(u, me),
                "age", u.birthdate == null ? "" : (Object) Period.between(u.birthdate, LocalDate.now()).getYears(),
                "email", u == me ? u.email : "",
                "added_cnt", (int) sites.values().stream().filter(s -> s.addedBy == u).count(),
                "liked_cnt", (int) sites.values().stream().filter(s -> Integer.valueOf(1).equals(s.votes.get(u))).count(),
                "faved_cnt", (int) sites.values().stream().filter(s -> s.favs.contains(u)).count(),
                "coll_cnt", (int) colls.stream().filter(c -> c.owner == u && (!c.isPrivate || u == me)).count(),
                "followers_cnt", followers(u.login), "following_cnt", u.follows.size(),
                "push_token", u == me ? u.pushToken : null);
    }

    Map<String, Object> collection(Coll c) {
        List<String> names = new ArrayList<>();
        for (String id : c.categories) {
            names.add(categories.get(id)[0]);
        }
        return map("following", followers(c.login()), "full_name", c.fullName, "login", c.login(),
                "temp_login", String.join(", ", names), "ava100", imageUrl("coll" + c.id, 100, 100),
                "ava500", imageUrl("coll" + c.id, 500, 500));
    }

    Map<String, Object> siteJson(Site s, User me, boolean parsedContent) {
        Map<String, Object> m = map("short_url", s.shortUrl, "url", s.url, "title", s.title, "type", s.type,
                "tags", new ArrayList<>(s.tags), "date", DATE_TIME.format(s.date), "vote", s.votes.getOrDefault(me, 0),
                "like_cnt", likes(s), "fav", s.favs.contains(me) ? 1 : 0, "fav_cnt", s.favs.size(),
                "comments", s.comments.size(), "views", (int) users.values().stream().filter(u -> u.seen.contains(s.shortUrl)).count(),
                "user_short", userShort(s.addedBy, me), "surf_url", s.url);
        if (!s.descr.isEmpty()) {
            m.put("descr", s.descr);
        }
        for (int width : new int[]{235, 500, 640}) {
            m.put("thumb" + width, imageUrl(s.shortUrl, width, width * 3 / 4));
            m.put("thumb_height" + width, width * 3 / 4);
        }
        if (parsedContent && s.parsedContent != null) {
            m.put("parsed_content", s.parsedContent);
        }
        return m;
    }

    Map<String, Object> commentJson(Comment c, User me) {
        Map<String, Object> m = map("id", String.valueOf(c.id), "date", DATE_TIME.format(c.date), "text", c.text,
                "user_short", userShort(c.author, me));
        if (c.parentAuthor != null) {
            m.put("parent", userShort(c.parentAuthor, me));
        }
        return m;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** JSON text; non-ASCII characters as \\u escapes, so the client's charset does not matter. */
    static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number) {
            sb.append(value);
        } else if (value instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(first ? "" : ",");
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                first = false;
            }
            sb.append('}');
        } else if (value instanceof List<?> list) {
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                sb.append(i == 0 ? "" : ",");
                writeJson(sb, list.get(i));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /** Reads the JSON the app sends in user.editSocialConnections&data=... */
    static class JsonParser {
        final String s;
        int i;

        JsonParser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("} expected at " + i);
                }
                return m;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        } else if (c == 't') {
                            c = '\t';
                        }
                    }
                    sb.append(c);
                }
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("null")) {
                return null;
            }
            if (word.equals("true") || word.equals("false")) {
                return word;
            }
            return Long.valueOf(word);
        }

        void skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException(c + " expected at " + i);
            }
        }
    }

    // ---------------------------------------------------------------- images

    static String imageUrl(String name, int width, int height) {
        return BASE + "/img/" + name + "-" + width + "x" + height + ".png";
    }

    static String avatarUrl(User u) {
        if (u.avatar != null) {
            return BASE + "/img/avatar/" + u.id + "-" + u.avatarVersion + ".jpg";
        }
        return u.seedAvatar ? imageUrl("ava-" + u.login, 100, 100) : "null";
    }

    /** /img/avatar/<user id>-<n>.jpg: an uploaded avatar; /img/<name>-<w>x<h>.png|gif: a picture drawn from the name. */
    Resp image(String name) {
        Matcher avatar = Pattern.compile("avatar/(\\d+)-\\d+\\.jpg").matcher(name);
        if (avatar.matches()) {
            for (User u : users.values()) {
                if (String.valueOf(u.id).equals(avatar.group(1)) && u.avatar != null) {
                    return new Resp(200, "image/jpeg", u.avatar, null);
                }
            }
            throw new ApiError("not_found", "Нет изображения");
        }
        Matcher m = Pattern.compile("([A-Za-z0-9_.-]+)-(\\d{1,4})x(\\d{1,4})\\.(png|gif)").matcher(name);
        if (!m.matches()) {
            throw new ApiError("not_found", "Нет изображения");
        }
        byte[] bytes = images.computeIfAbsent(name, key -> draw(m.group(1), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4)));
        return new Resp(200, "image/" + m.group(4), bytes, null);
    }

    static byte[] draw(String seed, int width, int height, String format) {
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = seed.hashCode();
        g.setColor(Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(((hash >> 8) & 0xff) / 255f, 0.6f, 0.6f));
        g.fillOval(width / 5, height / 5, width * 3 / 5, height * 3 / 5);
        g.setColor(Color.WHITE);
        g.fillOval(width * 2 / 5, height * 2 / 5, width / 5, height / 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- seed data

    void load(Path dir) throws IOException {
        for (String[] f : rows(dir.resolve("categories.txt"))) {
            categories.put(f[0], new String[]{f[1], f[2], f[3]});
        }
        for (String[] f : rows(dir.resolve("countries.txt"))) {
            countries.put(f[0], f[1]);
        }
        for (String[] f : rows(dir.resolve("users.txt"))) {
            User u = new User();
            u.id = ++lastId;
            u.login = f[0];
            u.password = f[1];
            u.email = f[2];
            u.fullName = f[3];
            u.male = f[4].equals("1");
            u.birthdate = LocalDate.parse(f[5], DATE);
            u.city = f[6];
            u.countryCode = f[7];
            u.categories.addAll(categoryIds(f[8]));
            u.seedAvatar = true;
            users.put(u.login.toLowerCase(), u);
        }
        List<String[]> siteRows = rows(dir.resolve("sites.txt"));
        List<String[]> activity = rows(dir.resolve("activity.txt"));
        // the seed happened over the last days: one step of 40 minutes per line
        clock = LocalDateTime.now().withNano(0).minusMinutes(40L * (siteRows.size() + activity.size() + 1));
        for (String[] f : siteRows) {
            clock = clock.plusMinutes(40);
            Site s = new Site();
            s.shortUrl = f[0];
            s.type = f[1];
            s.tags = categoryIds(f[2]);
            s.addedBy = users.get(f[3]);
            s.url = f[4];
            s.title = f[5];
            s.descr = f[6];
            s.parsedContent = f.length > 7 && !f[7].isEmpty() ? f[7] : null;
            s.date = clock;
            sites.put(s.shortUrl, s);
            event(ADDED, s.addedBy, s);
        }
        for (String[] f : activity) {
            clock = clock.plusMinutes(40);
            api(users.get(f[0]), f[1], params(f[2]));
        }
        clock = null;
    }

    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }
}
