/*
 * STAND-IN for the school's HTTP backend (hosts videocall.example, service.example,
 * server.example and edu.example), which can't be reached from here. It answers every endpoint
 * the app calls from its own data file (stubs/backend/data.json): parents by phone with their
 * students, call logs, the current version and its APK, the students' photos. Every answer is
 * computed from the request: a wrong sign or an unknown phone is refused, pages follow index/rows.
 * The app's URLs stay as written: start() points the JVM's HTTP and HTTPS proxies at this server
 * (https hosts are tunnelled and served with target/backend/server.p12, which the JVM trusts
 * through -Djavax.net.ssl.trustStore, see pom.xml). It also creates the calling platform's app
 * in the stand-in cloud and signs each user's UserSig, as a real backend does with its secret key.
 */
package com.norvera.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.standin.Cloud;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public final class Backend extends Dispatcher {
    public static final Path DATA = Path.of("stubs/backend/data.json");
    private static final String APP_ID = "YOUR_APP_ID";

    /** The data answers come from; a test may change it. */
    public final JsonObject data;
    /** The latest request to each path, to see how it came (a tunnelled one has a TLS handshake). */
    public final Map<String, RecordedRequest> lastRequest = new ConcurrentHashMap<>();
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();

    private Backend(JsonObject data) {
        this.data = data;
    }

    /** Starts the backend on this machine and points the JVM's proxies at it. */
    public static Backend start(JsonObject data) throws Exception {
        Backend backend = new Backend(data);
        Cloud.createApp(data.get("appId").getAsInt(), data.get("secretKey").getAsString());
        backend.http.setDispatcher(backend);
        backend.https.setDispatcher(backend);
        backend.https.useHttps(tlsContext().getSocketFactory(), true);
        backend.http.start();
        backend.https.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.http.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.https.getPort()));
        return backend;
    }

    public static JsonObject readData() throws IOException {
        return new Gson().fromJson(Files.readString(DATA), JsonObject.class);
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/backend/server.p12")) {
            keyStore.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "backend".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The tunnel asks before each request whether it ends in TLS: the CONNECT does. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        try {
            return answer(request);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        // Through the HTTP proxy the request line holds the absolute URL; through the tunnel, a path.
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.get(target.startsWith("/") ? "https://service.example" + target : target);
        String path = url.encodedPath();
        lastRequest.put(path, request);
        if (path.startsWith("/photos/")) return file(Path.of("stubs/backend/photos", url.pathSegments().get(1)), "image/png");
        if (path.startsWith("/apk/")) return file(Path.of("target/backend", url.pathSegments().get(1)), "application/vnd.android.package-archive");

        Map<String, String> params = new HashMap<>();
        for (String name : url.queryParameterNames()) params.put(name, url.queryParameter(name));
        params.putAll(form(request.getBody().readUtf8()));
        if (!md5("norvera_app_id=" + APP_ID + "&uri=" + path + "&timestamp=" + params.get("timestamp")).equals(params.get("sign"))) {
            return refuse("2", "签名错误");
        }

        JsonObject answer = new JsonObject();
        switch (path) {
            case "/app/api/videoApp/getVideoUpgrade":
            case "/appWd/api/videoApp/getVideoUpgrade": {
                JsonObject version = data.getAsJsonObject("version");
                JsonObject upgrade = new JsonObject();
                upgrade.addProperty("versionCode", version.get("versionCode").getAsString());
                upgrade.addProperty("versionDes", version.get("versionDes").getAsString());
                upgrade.addProperty("downloadUrl", "http://edu.example/apk/" + version.get("apk").getAsString());
                answer.addProperty("upgrade", upgrade.toString());
                return ok(answer);
            }
            case "/app/api/videoApp/getStudentPhoto": {
                JsonObject student = lookup("students", params.get("uuid"));
                if (student == null) return refuse("1", "学生不存在");
                answer.add("studentName", student.get("name"));
                answer.addProperty("photoUrl", "http://server.example/photos/" + student.get("photo").getAsString());
                return ok(answer);
            }
            case "/app/api/videoApp/getConfig": {
                String userId = params.get("uuid");
                if (lookup("parents", userId) == null) return refuse("1", "用户未登记");
                int appId = data.get("appId").getAsInt();
                answer.addProperty("appId", String.valueOf(appId));
                answer.addProperty("userSign", Cloud.genUserSig(appId, data.get("secretKey").getAsString(), userId));
                return ok(answer);
            }
            default:
                break;
        }

        String telephone = params.get("telephone");
        JsonObject parent = lookup("parents", telephone);
        if (parent == null) return refuse("1", "该手机号未登记，请联系学校");
        switch (path) {
            case "/app/api/videoApp/appLoginCheck":
            case "/app/api/videoApp/appLogout":
                return ok(answer);
            case "/api/videoApp/getStudents":
                answer.add("parentName", parent.get("name"));
                return ok(answer);
            case "/api/videoApp/getCallLog": {
                int index = Integer.parseInt(params.get("index"));
                int rows = Integer.parseInt(params.get("rows"));
                JsonElement all = data.getAsJsonObject("callLogs").get(telephone);
                JsonArray logs = all == null ? new JsonArray() : all.getAsJsonArray();
                JsonArray page = new JsonArray();
                for (int i = (index - 1) * rows; i >= 0 && i < logs.size() && i < index * rows; i++) {
                    JsonObject log = logs.get(i).getAsJsonObject().deepCopy();
                    log.add("studentName", lookup("students", log.remove("student").getAsString()).get("name"));
                    page.add(log);
                }
                answer.add("logList", page);
                return ok(answer);
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private JsonObject lookup(String table, String key) {
        JsonElement e = key == null ? null : data.getAsJsonObject(table).get(key);
        return e == null ? null : e.getAsJsonObject();
    }

    private static MockResponse ok(JsonObject answer) {
        answer.addProperty("code", "0");
        answer.addProperty("message", "成功");
        return new MockResponse().setBody(answer.toString());
    }

    private static MockResponse refuse(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return new MockResponse().setBody(answer.toString());
    }

    private static MockResponse file(Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(Files.readAllBytes(file)));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String md5(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
