/*
 * Stand-in for the app's servers. The real hosts (videos.example, api-server.example, clips.example and
 * api.example) cannot be reached, so this one small server answers for all of them, in-process: plain
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (self-signed stubs/server/keystore.p12). The JVM finds
 * it through -Djdk.net.hosts.file=stubs/hosts and trusts it through -Djavax.net.ssl.trustStore.
 * Its data is loaded from stubs/server/seed.json (relative to the working directory); uploads are kept
 * in a temporary storage folder, where each media URL of the seed gets a copy of the sample file of its
 * kind from stubs/server/media; every answer is computed from that data.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The stub server. {@link #start()} starts it once per JVM (ports 80 and 443) and returns a handle;
 * {@link #reset()} reloads the seed and forgets every upload. Both work from any class loader in the
 * JVM (Robolectric loads test classes once per sandbox): a second class loader's handle talks to the
 * running server over HTTP (POST /__stubserver/reset).
 */
public final class StubServer {

    /** Base URLs of the four hosts as media URLs name them (the app's API calls use https); all resolve to this server. */
    public static final String VIDEOS_BASE = "http://videos.example/tiktok/";
    public static final String PROFILE_BASE = "http://api-server.example/tiktok/";
    public static final String CLIPS_BASE = "http://clips.example/";
    public static final String UPLOAD_BASE = "https://api.example/tiktok/";

    /** Fixed page size of every paged answer (default.php lists and MV clips). */
    public static final int PAGE_SIZE = 10;

    /** Where uploaded files are served from (the path prefix below which storageDir()/NewUploads lives). */
    static final String UPLOADS_URL = VIDEOS_BASE + "NewUploads/";
    static final String PROFILE_URL = PROFILE_BASE + "NewUploads/profile/";

    private static final String PROP_STORAGE = "stubserver.storage";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StubServer instance;

    private final boolean owner;
    private final Path storageDir;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    // The data, guarded by this.
    private List<String> languages;
    private JsonArray categories;
    private List<JsonObject> users;
    private List<JsonObject> videos;
    private Map<String, Set<Integer>> likedByDevice;
    private List<String> mvCategories;
    private List<JsonObject> clips;

    private StubServer(boolean owner, Path storageDir) {
        this.owner = owner;
        this.storageDir = storageDir;
    }

    /**
     * Starts the server if it is not running in this JVM yet; returns the running instance. The seed
     * is read from stubs/server/seed.json (or -Dstubserver.seed), the keystore from
     * stubs/server/keystore.p12 (or -Dstubserver.keystore), both relative to the working directory.
     */
    public static StubServer start() {
        synchronized (System.class) { // one lock for every class loader of the JVM
            if (instance != null) {
                return instance;
            }
            String running = System.getProperty(PROP_STORAGE);
            if (running != null) {
                instance = new StubServer(false, Paths.get(running));
                return instance;
            }
            StubServer s = null;
            try {
                s = new StubServer(true, Files.createTempDirectory("stubserver"));
                s.loadSeed();
                s.listen();
                System.setProperty(PROP_STORAGE, s.storageDir.toString());
                Path storage = s.storageDir;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        deleteTree(storage);
                    } catch (IOException ignored) {
                        // a temp folder left behind
                    }
                }));
                instance = s;
                return s;
            } catch (Exception e) {
                if (s != null && s.http != null && s.https == null) {
                    s.http.start(); // port 443 was taken: free port 80 (only a started server lets go)
                    s.http.stop(0);
                }
                throw new IllegalStateException(e instanceof BindException
                        ? "stub server: port " + httpPort() + " or " + httpsPort() + " on 127.0.0.1 is taken"
                        : "stub server failed to start: " + e, e);
            }
        }
    }

    /** Reloads the seed and deletes every upload (starting the server first if needed). */
    public static void reset() {
        StubServer s = start();
        if (s.owner) {
            s.resetData();
        } else {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort()
                        + "/__stubserver/reset").openConnection();
                c.setRequestMethod("POST");
                if (c.getResponseCode() != 200) {
                    throw new IllegalStateException("stub server reset answered " + c.getResponseCode());
                }
                c.getInputStream().close();
            } catch (IOException e) {
                throw new IllegalStateException("stub server reset failed: " + e, e);
            }
        }
    }

    /** Stops the server if this class loader started it (a later start() starts a fresh one). */
    public static void stop() {
        synchronized (System.class) {
            if (instance != null && instance.owner) {
                instance.http.stop(0);
                instance.https.stop(0);
                instance.executor.shutdownNow();
                System.clearProperty(PROP_STORAGE);
            }
            instance = null;
        }
    }

    /** The folder that holds uploaded files (NewUploads/profile, NewUploads/videos, NewUploads/thumbs). */
    public Path storageDir() {
        return storageDir;
    }

    /** Runs the server in the foreground (for trying it by hand). */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("stub server on 127.0.0.1:" + httpPort() + " and :" + httpsPort()
                + ", storage " + s.storageDir);
        Thread.currentThread().join();
    }

    private static int httpPort() {
        return Integer.getInteger("stubserver.httpPort", 80);
    }

    private static int httpsPort() {
        return Integer.getInteger("stubserver.httpsPort", 443);
    }

    // ---------------------------------------------------------------- setup

    private void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(
                System.getProperty("stubserver.keystore", "stubs/server/keystore.p12")))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password);
        SSLContext tls = new SSLContext(new PreferredTls(kmf.getKeyManagers()), null, "TLS") {
        };
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort()), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort()), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                // keep the engine's own defaults
            }
        });
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
        }
        // The dispatcher threads take the daemon flag of the thread that starts them: start them
        // from a daemon thread so that a running server never keeps the JVM alive.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /**
     * TLS from whichever provider the JVM prefers when a connection comes in: SunJSSE, or Conscrypt,
     * which Robolectric puts first for each test (a new instance each time). SunJSSE's server side
     * fails while Conscrypt is first (its key shares come from Conscrypt), so the choice is made per
     * connection. One engine is made at start, so that the provider first in line then (SunJSSE
     * when the server starts before Robolectric) sets itself up while it is first.
     */
    private static final class PreferredTls extends SSLContextSpi {
        private final KeyManager[] keys;
        private Provider provider;
        private SSLContext context;

        PreferredTls(KeyManager[] keys) throws Exception {
            this.keys = keys;
            current().createSSLEngine();
        }

        private synchronized SSLContext current() {
            Provider preferred = Security.getProviders("SSLContext.TLS")[0];
            if (preferred != provider) {
                try {
                    SSLContext c = SSLContext.getInstance("TLS", preferred);
                    c.init(keys, null, null);
                    context = c;
                    provider = preferred;
                } catch (Exception e) {
                    throw new IllegalStateException("stub server TLS: " + e, e);
                }
            }
            return context;
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return current().getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return current().getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return current().createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return current().createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return current().getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return current().getClientSessionContext();
        }
    }

    private synchronized void loadSeed() throws IOException {
        Path seed = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        JsonObject root = GSON.fromJson(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8),
                JsonObject.class);
        languages = strings(root.getAsJsonArray("languages"));
        categories = root.getAsJsonArray("categories").deepCopy();
        users = objects(root.getAsJsonArray("users"));
        videos = objects(root.getAsJsonArray("videos"));
        likedByDevice = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("liked_by_device").entrySet()) {
            Set<Integer> ids = new HashSet<>();
            e.getValue().getAsJsonArray().forEach(id -> ids.add(id.getAsInt()));
            likedByDevice.put(e.getKey(), ids);
        }
        mvCategories = strings(root.getAsJsonArray("mv_categories"));
        clips = objects(root.getAsJsonArray("clips"));
        for (JsonObject v : videos) {
            seedMedia("video.mp4", str(v, "video_url"));
            seedMedia("thumb.jpg", str(v, "thumb_image"));
        }
        for (JsonObject u : users) {
            seedMedia("profile.jpg", str(u, "profile").isEmpty() ? "" : PROFILE_URL + str(u, "profile"));
        }
        for (JsonObject c : clips) {
            seedMedia("video.mp4", str(c, "video_url"));
            seedMedia("clip.jpg", str(c, "thumbnail"));
        }
    }

    /**
     * Gives a media URL of the seed a real file: a copy of the sample of its kind in stubs/server/media
     * (or -Dstubserver.media), stored where serveFile finds the URL.
     */
    private void seedMedia(String sample, String url) throws IOException {
        int at = url.indexOf("/NewUploads/");
        if (at >= 0) {
            Path to = storageDir.resolve("NewUploads").resolve(url.substring(at + "/NewUploads/".length()));
            Files.createDirectories(to.getParent());
            Files.copy(Paths.get(System.getProperty("stubserver.media", "stubs/server/media"), sample), to,
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private synchronized void resetData() {
        try {
            deleteTree(storageDir.resolve("NewUploads"));
            loadSeed();
        } catch (IOException e) {
            throw new IllegalStateException("stub server reset failed: " + e, e);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        a.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        a.forEach(e -> out.add(e.getAsJsonObject().deepCopy()));
        return out;
    }

    // ---------------------------------------------------------------- routing (by path alone)

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.endsWith("/tiktok/default.php")) {
                Map<String, String> q = query(ex.getRequestURI());
                Reply r;
                synchronized (this) {
                    r = listing(q);
                }
                send(ex, r.code, r.body);
            } else if (path.endsWith("/profile.php") && method.equals("POST")) {
                reply(ex, profile(multipart(ex), false));
            } else if (path.endsWith("/profileUpdate.php") && method.equals("POST")) {
                reply(ex, profile(multipart(ex), true));
            } else if (path.endsWith("/uploadData.php") && method.equals("POST")) {
                reply(ex, uploadVideo(multipart(ex)));
            } else if (path.contains("/NewUploads/") && (method.equals("GET") || method.equals("HEAD"))) {
                serveFile(ex, path.substring(path.indexOf("/NewUploads/") + "/NewUploads/".length()));
            } else if (path.endsWith("/getallcategory.php") && method.equals("POST")) {
                ex.getRequestBody().readAllBytes();
                JsonArray messages = new JsonArray();
                synchronized (this) {
                    mvCategories.forEach(c -> messages.add(obj("category", c)));
                }
                JsonObject o = new JsonObject();
                o.add("messages", messages);
                send(ex, 200, o);
            } else if (path.endsWith("/getdatacategorywise1.php") && method.equals("POST")) {
                JsonObject body = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8), JsonObject.class);
                send(ex, 200, clipPage(body == null ? new JsonObject() : body));
            } else if (path.equals("/__stubserver/reset") && method.equals("POST")) {
                resetData();
                send(ex, 200, obj("success", "reset"));
            } else {
                send(ex, 404, obj("error", "no such endpoint: " + method + " " + path));
            }
        } catch (Exception e) {
            send(ex, 500, obj("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static final class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Reply ok(String message) {
        return new Reply(200, obj("success", message));
    }

    private static Reply error(int code, String message) {
        return new Reply(code, obj("error", message));
    }

    // ---------------------------------------------------------------- GET /tiktok/default.php

    /** type: 0 home, 1 trending, search, category, language, profile, my-videos, user-videos, user-liked. */
    private Reply listing(Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        String lang = q.getOrDefault("lang", "").trim();
        String device = q.get("device-id");
        String id = q.get("id");
        Predicate<JsonObject> inLang = v -> lang.isEmpty() || lang.equalsIgnoreCase(str(v, "language"));
        Comparator<JsonObject> newest = Comparator.comparingInt((JsonObject v) -> v.get("id").getAsInt()).reversed();
        switch (type) {
            case "0":
                return page(q, videos.stream().filter(inLang).sorted(newest), device);
            case "1":
                return page(q, videos.stream().filter(inLang).sorted(
                        Comparator.comparingLong((JsonObject v) -> num(v, "views"))
                                .thenComparingLong(v -> num(v, "likes")).reversed().thenComparing(newest)), device);
            case "search": {
                String s = q.getOrDefault("s", "").trim().toLowerCase(Locale.ROOT);
                return page(q, videos.stream().filter(inLang).filter(v -> Stream.of("title", "tags", "music", "cat_name")
                        .anyMatch(k -> str(v, k).toLowerCase(Locale.ROOT).contains(s))).sorted(newest), device);
            }
            case "category":
                return new Reply(200, categories.deepCopy());
            case "language": {
                JsonArray a = new JsonArray();
                languages.forEach(l -> a.add(obj("language_name", l)));
                return new Reply(200, a);
            }
            case "profile": {
                JsonObject u = user(id);
                if (u == null) {
                    return error(404, "no user with id " + id);
                }
                JsonArray a = new JsonArray();
                a.add(u.deepCopy());
                return new Reply(200, a);
            }
            case "my-videos":
            case "user-videos":
                return page(q, videos.stream().filter(v -> str(v, "user_id").equals(id)).sorted(newest), device);
            case "user-liked": {
                Set<Integer> liked = likedByDevice.getOrDefault(device, new HashSet<>());
                return page(q, videos.stream().filter(v -> liked.contains(v.get("id").getAsInt())).sorted(newest), device);
            }
            default:
                return error(400, "unknown type " + type);
        }
    }

    /** One page of videos in the app's VideoItem shape. */
    private Reply page(Map<String, String> q, Stream<JsonObject> all, String device) {
        int page = Math.max(1, parseInt(q.get("page"), 1));
        Set<Integer> liked = likedByDevice.getOrDefault(device, new HashSet<>());
        JsonArray out = new JsonArray();
        all.skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(v -> {
            JsonObject o = v.deepCopy();
            o.addProperty("views", String.valueOf(num(v, "views")));
            o.addProperty("is_liked", liked.contains(v.get("id").getAsInt()));
            JsonObject u = user(str(v, "user_id"));
            o.addProperty("user_name", u == null ? "" : str(u, "user_name"));
            o.addProperty("profile", u == null || str(u, "profile").isEmpty() ? "" : PROFILE_URL + str(u, "profile"));
            out.add(o);
        });
        return new Reply(200, out);
    }

    // ---------------------------------------------------------------- POST profile.php, profileUpdate.php

    /**
     * profile.php (profile file, name, mail, id, onesignal) creates or updates the user;
     * profileUpdate.php (profile file, name, id, bio, phone, link) updates a known user. The picture
     * is kept as NewUploads/profile/&lt;its file name&gt; and the user's "profile" is that name.
     */
    private Reply profile(Map<String, Part> form, boolean update) throws IOException {
        String id = text(form, "id");
        if (id.isEmpty() || id.equals("null")) {
            return error(400, "id is required");
        }
        synchronized (this) {
            JsonObject u = user(id);
            if (u == null && update) {
                return error(404, "no user with id " + id);
            }
            if (u == null) {
                u = new JsonObject();
                u.addProperty("user_id", id);
                u.addProperty("user_name", "");
                u.addProperty("user_email", "");
                u.addProperty("phone", "");
                u.addProperty("status", "0");
                u.addProperty("profile", "");
                u.addProperty("premium", 0);
                u.addProperty("verified", 0);
                u.addProperty("insta_url", "");
                u.addProperty("bio", "");
                users.add(u);
            }
            Part picture = form.get("profile");
            if (picture != null && picture.filename != null && !picture.filename.isEmpty()) {
                u.addProperty("profile", store("profile", safeName(picture.filename), picture.data));
            }
            if (form.containsKey("name")) u.addProperty("user_name", text(form, "name"));
            if (update) {
                if (form.containsKey("bio")) u.addProperty("bio", text(form, "bio"));
                if (form.containsKey("phone")) u.addProperty("phone", text(form, "phone"));
                if (form.containsKey("link")) u.addProperty("insta_url", text(form, "link"));
                return ok("Profile updated");
            }
            if (form.containsKey("mail")) u.addProperty("user_email", text(form, "mail"));
            if (form.containsKey("onesignal")) u.addProperty("onesignal", text(form, "onesignal"));
            return ok("Profile saved");
        }
    }

    // ---------------------------------------------------------------- POST uploadData.php

    /** video and thumb files, lang, title, music, cat, id, review, tags: a new video of a known user. */
    private Reply uploadVideo(Map<String, Part> form) throws IOException {
        Part video = form.get("video");
        Part thumb = form.get("thumb");
        String userId = text(form, "id");
        if (video == null || video.filename == null) {
            return error(400, "video file is required");
        }
        synchronized (this) {
            if (user(userId) == null) {
                return error(404, "no user with id " + userId);
            }
            int id = videos.stream().mapToInt(v -> v.get("id").getAsInt()).max().orElse(0) + 1;
            JsonObject v = new JsonObject();
            v.addProperty("id", id);
            v.addProperty("title", text(form, "title"));
            v.addProperty("language", text(form, "lang"));
            v.addProperty("cat_name", text(form, "cat"));
            v.addProperty("user_id", userId);
            v.addProperty("views", 0);
            v.addProperty("likes", 0);
            v.addProperty("shares", 0);
            v.addProperty("downloads", 0);
            v.addProperty("tags", text(form, "tags"));
            v.addProperty("music", text(form, "music"));
            String review = text(form, "review");
            v.addProperty("review", review.isEmpty() || review.equals("null") ? "0" : review);
            v.addProperty("video_url", UPLOADS_URL + "videos/"
                    + store("videos", id + "-" + safeName(video.filename), video.data));
            v.addProperty("thumb_image", thumb == null || thumb.filename == null ? ""
                    : UPLOADS_URL + "thumbs/" + store("thumbs", id + "-" + safeName(thumb.filename), thumb.data));
            videos.add(v);
            return ok("Video uploaded");
        }
    }

    // ---------------------------------------------------------------- MV maker clips

    /** {"cat": name} (or "Latest": all clips) or {"search": text}, with "page": a page of clips, newest first. */
    private synchronized JsonObject clipPage(JsonObject body) {
        String search = body.has("search") && !body.get("search").isJsonNull()
                ? body.get("search").getAsString().trim().toLowerCase(Locale.ROOT) : null;
        String cat = body.has("cat") && !body.get("cat").isJsonNull() ? body.get("cat").getAsString().trim() : "";
        boolean all = cat.equalsIgnoreCase("Latest") && mvCategories.stream().noneMatch(c -> c.equalsIgnoreCase("Latest"));
        Predicate<JsonObject> match = search != null
                ? c -> str(c, "title").toLowerCase(Locale.ROOT).contains(search)
                || str(c, "category").toLowerCase(Locale.ROOT).contains(search)
                : c -> all || str(c, "category").equalsIgnoreCase(cat);
        int page = Math.max(1, body.has("page") ? parseInt(body.get("page").getAsString(), 1) : 1);
        JsonArray messages = new JsonArray();
        clips.stream().filter(match)
                .sorted(Comparator.comparingInt((JsonObject c) -> parseInt(str(c, "id"), 0)).reversed())
                .skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE)
                .forEach(c -> {
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"id", "title", "thumbnail", "video_url"}) {
                        o.addProperty(k, str(c, k));
                    }
                    messages.add(o);
                });
        JsonObject o = new JsonObject();
        o.add("messages", messages);
        return o;
    }

    // ---------------------------------------------------------------- files

    /** Stores an upload under NewUploads/&lt;folder&gt;/&lt;name&gt;; returns the name. */
    private String store(String folder, String name, byte[] data) throws IOException {
        Path dir = storageDir.resolve("NewUploads").resolve(folder);
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), data);
        return name;
    }

    private void serveFile(HttpExchange ex, String relative) throws IOException {
        Path root = storageDir.resolve("NewUploads").normalize();
        Path file = root.resolve(URLDecoder.decode(relative, "UTF-8")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, obj("error", "no such file: " + relative));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String safeName(String filename) {
        String base = filename.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return base.isEmpty() || base.startsWith(".") ? "file" + base : base;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject user(String id) {
        return id == null ? null : users.stream().filter(u -> str(u, "user_id").equals(id)).findFirst().orElse(null);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        try {
            return Long.parseLong(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.add(key, new JsonPrimitive(value));
        return o;
    }

    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, Reply r) throws IOException {
        send(ex, r.code, r.body);
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- multipart/form-data

    /** One form field: filename is null for a plain value. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    private static String text(Map<String, Part> form, String name) {
        Part p = form.get(name);
        return p == null ? "" : new String(p.data, StandardCharsets.UTF_8);
    }

    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        return parseMultipart(type, body);
    }

    /** Parses a multipart/form-data body; the boundary comes from the Content-Type header. */
    static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String boundary = param(contentType, "boundary");
        if (boundary == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            throw new IllegalArgumentException("not multipart/form-data: " + contentType);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int headersEnd = indexOf(body, blank, start);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + blank.length);
            if (end < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = null;
            String filename = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    name = param(line, "name");
                    filename = param(line, "filename");
                }
            }
            byte[] data = new byte[end - headersEnd - blank.length];
            System.arraycopy(body, headersEnd + blank.length, data, 0, data.length);
            if (name != null) {
                parts.put(name, new Part(name, filename, data));
            }
            pos = end + 2;
        }
        return parts;
    }

    /** A header parameter such as boundary=..., name="..." or filename="..." (quotes removed). */
    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
