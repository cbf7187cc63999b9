// Stands in for the app's REST server: a small working HTTP server answering every path of
// com.quavania.utils.Constant from the in-memory state of Store (seeded from stubserver/seed.json).
// Runs standalone (main) or inside tests (new StubServer(0).start()).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.quavania.utils.Constant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Store.Box;
import stubserver.Store.Failure;
import stubserver.Store.User;

public class StubServer {

    /** A request: its parameters (query string and form together), uploaded files, path groups. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, FileItem> files = new HashMap<>();
        Matcher path;

        String get(String key) {
            String v = params.get(key);
            if (v == null || v.trim().isEmpty()) throw new Failure(400, "Champ manquant : " + key);
            return v.trim();
        }

        int num(String key) {
            try { return Integer.parseInt(get(key)); } catch (NumberFormatException e) { throw new Failure(400, "Champ invalide : " + key); }
        }

        double real(String key) {
            try { return Double.parseDouble(get(key)); } catch (NumberFormatException e) { throw new Failure(400, "Champ invalide : " + key); }
        }

        int group(int i) { return Integer.parseInt(path.group(i)); }
    }

    /** A raw answer (image bytes); any other handler result is written as JSON with status 200. */
    static class Raw {
        final int status; final Object json; final byte[] bytes; final String type;
        Raw(int status, Object json, byte[] bytes, String type) { this.status = status; this.json = json; this.bytes = bytes; this.type = type; }
    }

    interface Handler { Object handle(Req r); }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Object> SUCCESS = Store.obj("success", true);

    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();
    private final HttpServer http;
    private Store store = new Store();
    private String minimumVersion = "1.0";

    public StubServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("port " + port + " unavailable", e);
        }
        http.createContext("/", this::serve);
    }

    /**
     * Reads the paths of Constant and starts answering. The constructor does not touch Constant,
     * so a test can bind port 0, read getPort(), set quavania.url_host, then start.
     */
    public void start() {
        defineRoutes();
        http.start();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public synchronized void setMinimumVersion(String version) { minimumVersion = version; }

    /** Forgets users, tokens, likes, boxes, messages, favourites and pictures; the seed stays. */
    public synchronized void reset() { store = new Store(); }

    /**
     * What the server holds about the user with this email (null when none): "user" (id, names,
     * email, age, gender, latitude/longitude, registrationId, chat/daily/custom flags,
     * picture, banner, values: sport -> characteristic -> value, swipes: sport -> user -> 1/0,
     * favourites) and "boxes" (id, sport, liker, liked, messages: id, from, to, content, sentAt).
     */
    public synchronized JsonObject snapshot(String email) {
        User u = store.byEmail(email);
        return u == null ? null : GSON.toJsonTree(store.snapshot(u)).getAsJsonObject();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("quavania.port", 8080);
        StubServer server = new StubServer(port);
        server.start();
        System.out.println("QuavaNia stub server: http://localhost:" + server.getPort());
    }

    // ---- routes ---------------------------------------------------------------------------

    private void route(String method, String path, Handler h) {
        routes.put(Pattern.compile(method + " " + path.replace("XX", "(\\d+)").replace("idSport", "(\\d+)")), h);
    }

    private User me(Req r) {
        Integer id = store.userTokens.get(r.params.get("access_token"));
        if (id == null) throw new Failure(401, "invalid_token");
        return store.users.get(id);
    }

    private User self(Req r) {
        User me = me(r);
        if (r.group(1) != me.id) throw new Failure(403, "access_denied");
        return me;
    }

    private void client(Req r) {
        if (!store.clientTokens.contains(r.params.get("access_token"))) throw new Failure(401, "invalid_token");
    }

    private void defineRoutes() {
        route("GET", Constant.oauth, r -> {
            if (!Constant.client_id.equals(r.params.get("client_id")) || !Constant.client_secret.equals(r.params.get("client_secret")))
                throw new Failure(400, "invalid_client");
            String token = store.newToken();
            if ("client_credentials".equals(r.params.get("grant_type"))) {
                store.clientTokens.add(token);
            } else if ("password".equals(r.params.get("grant_type"))) {
                User u = r.params.get("username") == null ? null : store.byEmail(r.params.get("username"));
                if (u == null || !u.password.equals(r.params.get("password")))
                    throw new Failure(400, Store.obj("error", "invalid_grant", "error_description", "Identifiants invalides"));
                store.userTokens.put(token, u.id);
            } else {
                throw new Failure(400, "unsupported_grant_type");
            }
            // Tokens issued here are never dropped, so they stay valid until reset() despite the
            // expires_in of 3600 seconds sent back; under OAuth 2 that field gives the access
            // token's lifetime, after which a server that keeps to it refuses the token.
            return Store.obj("access_token", token, "expires_in", 3600, "token_type", "bearer");
        });
        route("GET", Constant.checkAppVersion, r -> {
            client(r);
            return Store.obj("success", compareVersions(r.get("appVersion"), minimumVersion) >= 0);
        });
        route("POST", Constant.register, r -> {
            client(r);
            // A last name may be empty (some accounts have none).
            String first = r.get("first_name"), last = r.params.getOrDefault("last_name", "").trim(), email = r.get("email"), password = r.get("password");
            int age = r.num("age");
            String gender = r.get("gender");
            if (!Store.EMAIL.matcher(email).matches()) throw new Failure(400, "Adresse email invalide");
            if (store.byEmail(email) != null) throw new Failure(400, "Cette adresse email est déjà utilisée");
            return new Raw(201, store.userJson(store.register(first, last, email, password, age, gender)), null, null);
        });
        route("GET", Constant.user_infos, r -> store.userJson(me(r)));
        route("GET", Constant.getUserInfos, r -> { me(r); return store.userJson(store.user(r.group(1))); });
        route("POST", Constant.updateRegistrationId, r -> {
            User me = me(r);
            me.registrationId = r.get("registrationId");
            return store.userJson(me);
        });
        route("POST", Constant.update_user, r -> updateUser(self(r), r));
        route("POST", Constant.udapte_geoloc, r -> {
            User me = self(r);
            locate(me, r.real("latitude"), r.real("longitude"));
            return store.userJson(me);
        });
        route("POST", Constant.updateNotifications, r -> {
            User me = me(r);
            me.custom = r.num("customNotification"); me.daily = r.num("dailyNotification"); me.chat = r.num("chatNotification");
            return store.userJson(me);
        });
        route("POST", Constant.updateProfilePicture, r -> Store.obj("profile_picture", upload(r, false)));
        route("POST", Constant.updateBannerPicture, r -> Store.obj("banner", upload(r, true)));
        route("GET", Constant.getProfileUser, r -> { me(r); return store.profile(store.user(r.group(1))); });

        route("GET", Constant.api_sports + "/XX", r -> { me(r); return store.sports(store.user(r.group(1))); });
        route("GET", Constant.list_sport_characteristics, r -> store.characteristics(me(r), store.sport(r.group(1)), true));
        route("POST", Constant.send_characteristic, r -> {
            User me = me(r);
            if (r.num("userId") != me.id) throw new Failure(403, "access_denied");
            return store.setValues(me, store.sport(r.num("sportId")), Store.parse(r.get("characteristic_values")));
        });
        route("POST", Constant.removeUserSport, r -> { me(r).values.remove(store.sport(r.group(1)).id); return SUCCESS; });

        route("GET", Constant.search, r -> {
            User me = me(r);
            String gender = r.get("gender");
            return store.search(me, store.sport(r.num("idSport")), gender, r.real("latitude"), r.real("longitude"), r.real("distance"), r.num("levelValue"));
        });
        route("POST", Constant.addToBox, r -> {
            store.swipe(me(r), store.user(r.num("liked")), store.sport(r.num("sportId")), r.num("status"));
            return SUCCESS;
        });
        route("POST", Constant.removeUserBox, r -> { store.boxes.remove(store.box(me(r), r.group(1))); return SUCCESS; });
        route("POST", Constant.addPartners, r -> { me(r).favourites.add(store.centre(r.group(1)).id); return SUCCESS; });
        route("GET", Constant.getPartners, r -> {
            List<Object> out = new ArrayList<>();
            for (int id : me(r).favourites) out.add(store.centreJson(store.centre(id)));
            return out;
        });
        route("GET", Constant.getUserPartners, r -> {
            Map<String, List<Object>> bySport = new LinkedHashMap<>();
            for (Box b : store.boxesOf(me(r))) bySport.computeIfAbsent(store.sport(b.sport).name, k -> new ArrayList<>()).add(store.boxJson(b));
            return bySport.isEmpty() ? new ArrayList<>() : bySport;
        });
        route("GET", Constant.getUserConversations, r -> store.conversations(me(r)));
        route("GET", Constant.getAllMessages, r -> Store.obj("messages", store.messages(store.box(me(r), r.num("idBox")))));
        route("POST", Constant.sendMessage, r -> {
            User me = me(r);
            int to = r.num("idTo");
            Box b = store.box(me.id, to, r.num("idSport"));
            if (b == null) throw new Failure(404, "Partenaire inconnu");
            store.send(b, me, to, r.get("content"));
            return SUCCESS;
        });

        route("GET", URI.create(Constant.image_url.replace("XXX", "")).getPath() + "([\\w.-]+)", r -> image(store.pictures.get(r.path.group(1)), r));
        route("GET", URI.create(Constant.banner_url.replace("XXX", "")).getPath() + "([\\w.-]+)", r -> image(store.banners.get(r.path.group(1)), r));
    }

    private Object updateUser(User me, Req r) {
        String prefix = "fos_user_profile_form[";
        Map<String, Object> children = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        for (String field : new String[]{"lastname", "firstname", "email", "age", "gender"}) children.put(field, new ArrayList<>());
        String first = r.params.get(prefix + "firstname]"), last = r.params.get(prefix + "lastname]");
        String email = r.params.get(prefix + "email]"), age = r.params.get(prefix + "age]"), gender = r.params.get(prefix + "gender]");
        if (first == null || first.trim().isEmpty() || last == null || last.trim().isEmpty()) errors.add("Le nom et le prénom sont obligatoires");
        User owner = email == null ? null : store.byEmail(email);
        if (email == null || !Store.EMAIL.matcher(email.trim()).matches()) children.put("email", Store.obj("errors", new String[]{"Adresse email invalide"}));
        else if (owner != null && owner != me) children.put("email", Store.obj("errors", new String[]{"Cette adresse email est déjà utilisée"}));
        if (!errors.isEmpty() || !(children.get("email") instanceof List)) {
            throw new Failure(400, Store.obj("errors", Store.obj("errors", errors.isEmpty() ? null : errors, "children", children)));
        }
        me.firstName = first.trim(); me.lastName = last.trim(); me.email = email.trim();
        if (age != null) me.age = Integer.parseInt(age.trim());
        me.gender = gender;
        String latitude = r.params.get(prefix + "latitude]"), longitude = r.params.get(prefix + "longitude]");
        if (latitude != null && longitude != null)
            locate(me, Double.parseDouble(latitude), Double.parseDouble(longitude));
        return store.userJson(me);
    }

    /** 0, 0 stands for no location. */
    private static void locate(User u, double latitude, double longitude) {
        boolean none = latitude == 0 && longitude == 0;
        u.latitude = none ? null : latitude;
        u.longitude = none ? null : longitude;
    }

    private Map<String, Object> upload(Req r, boolean banner) {
        User me = me(r);
        FileItem file = r.files.get("file");
        if (file == null) throw new Failure(400, "Champ manquant : file");
        String name = store.storePicture(me, banner, file.getName(), file.get());
        return Store.obj("name", name, "path", name);
    }

    private static Raw image(byte[] bytes, Req r) {
        if (bytes == null) throw new Failure(404, "Image introuvable");
        String name = r.path.group(1).toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        return new Raw(200, null, bytes, type);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        Raw answer;
        try {
            Req r = read(ex);
            synchronized (this) {
                answer = dispatch(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), r);
            }
        } catch (Failure f) {
            answer = new Raw(f.status, f.body, null, null);
        } catch (Exception e) {
            answer = new Raw(500, Store.obj("error", e.toString()), null, null);
        }
        byte[] body = answer.bytes != null ? answer.bytes : GSON.toJson(answer.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.bytes != null ? answer.type : "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer.status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Raw dispatch(String request, Req r) {
        for (Map.Entry<Pattern, Handler> route : routes.entrySet()) {
            Matcher m = route.getKey().matcher(request);
            if (!m.matches()) continue;
            r.path = m;
            Object result = route.getValue().handle(r);
            return result instanceof Raw ? (Raw) result : new Raw(200, result, null, null);
        }
        throw new Failure(404, "Chemin inconnu : " + request);
    }

    /** Parameters from the query string and from a url-encoded or multipart body. */
    private static Req read(HttpExchange ex) throws Exception {
        Req r = new Req();
        decodeForm(ex.getRequestURI().getRawQuery(), r.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), r.params);
        } else if (type != null && type.startsWith("multipart/")) {
            DiskFileItemFactory factory = new DiskFileItemFactory(16 * 1024 * 1024, null);
            for (List<FileItem> items : new FileUpload(factory).parseParameterMap(new ExchangeContext(ex, type)).values()) {
                for (FileItem item : items) {
                    if (item.isFormField()) r.params.put(item.getFieldName(), item.getString("UTF-8"));
                    else r.files.put(item.getFieldName(), item);
                }
            }
        }
        return r;
    }

    private static void decodeForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The request as commons-fileupload reads it, without a servlet container. */
    private static class ExchangeContext implements UploadContext {
        private final HttpExchange ex; private final String type;
        ExchangeContext(HttpExchange ex, String type) { this.ex = ex; this.type = type; }
        public String getCharacterEncoding() { return "UTF-8"; }
        public String getContentType() { return type; }
        public long contentLength() {
            String length = ex.getRequestHeaders().getFirst("Content-Length");
            return length == null ? -1 : Long.parseLong(length);
        }
        @Deprecated public int getContentLength() { return (int) contentLength(); }
        public InputStream getInputStream() { return ex.getRequestBody(); }
    }
}
