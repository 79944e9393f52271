/*
 * Exercises OkHttpUtil against a MockWebServer that is started before each test and shut down
 * after it. Every request reports through the shared record callback, which appends one line per
 * outcome to results, so tests wait on the size of results and then compare strings. Queued
 * responses are served in order, and takeRequest lets each test check the body and headers the
 * helper actually sent. Asynchronous calls finish on other threads, hence waitFor; the synchronous
 * form post is checked as soon as it returns.
 */
package com.norvera.videocall.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norvera.videocall.AppTest;
import com.norvera.videocall.bean.RoleBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The HTTP helpers the app does not call itself: JSON and synchronous posts, uploads, download. */
public class OkHttpUtilTest extends AppTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> results = new ArrayList<>();

    /**
     * Turns each callback into one string: "ok " plus the parsed parentName, "failure " plus the
     * error text, or "network". The tests match on these prefixes.
     */
    private final IRequest<RoleBean> record = new IRequest<RoleBean>() {
        @Override
        public void onSuccess(RoleBean bean) {
            results.add("ok " + bean.getParentName());
        }

        @Override
        public void onFailure(String error) {
            results.add("failure " + error);
        }

        @Override
        public void onNetworkError() {
            results.add("network");
        }
    };

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Absolute URL on this test's server for the path, so no host or port is written into the
     * tests.
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void jsonAndSynchronousFormPosts() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"parentName\":\"王芳\"}"));
        OkHttpUtil.doPostJson(url("/json"), "{\"a\":1}", RoleBean.class, record);
        // doPostJson returns before the answer arrives, so waitFor runs the main looper until the
        // callback has added its line.
        waitFor(() -> results.size() == 1);
        assertEquals("ok 王芳", results.get(0));
        RecordedRequest json = server.takeRequest();
        assertEquals("{\"a\":1}", json.getBody().readUtf8());
        // startsWith rather than equals, because a charset parameter may follow the media type.
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));

        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"parentName\":\"赵强\"}"));
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", PARENT);
        OkHttpUtil.doPostFormSync(url("/form"), params, RoleBean.class, record);
        // No waitFor here: the synchronous post must already have called onSuccess when
        // doPostFormSync returns, so the second result is present.
        assertEquals("answered before it returns", "ok 赵强", results.get(1));
        // A one-entry map encodes to a single key=value pair, which makes the whole form body
        // predictable.
        assertEquals("telephone=" + PARENT, server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void uploadsOneFileWithParamsOrSeveralFiles() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Two responses for the two uploads; whichever request arrives first is served the first
        // one.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\"}"));
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", STUDENT);
        OkHttpUtil.uploadFile(url("/upload"), photo, params, RoleBean.class, record);
        HashMap<String, File> files = new HashMap<>();
        files.put("head", photo);
        OkHttpUtil.uploadFile(url("/uploads"), files, RoleBean.class, record);
        waitFor(() -> results.size() == 2);

        HashMap<String, String> bodies = new HashMap<>(); // the two uploads run side by side
        // takeRequest yields requests in arrival order, which is not fixed here, so bodies are
        // keyed by path before they are checked.
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            bodies.put(request.getPath(), request.getHeader("Content-Type") + "\n" + request.getBody().readUtf8());
        }
        String single = bodies.get("/upload");
        assertTrue(single, single.startsWith("multipart/form-data"));
        assertTrue(single.contains("filename=" + photo.getName()));
        assertTrue(single.contains("name=\"uuid\"") && single.contains(STUDENT));
        String multi = bodies.get("/uploads");
        assertTrue(multi.contains("name=\"head\"; filename=\"" + photo.getName() + "\""));
    }

    @Test
    public void downloadReportsProgressAndSavesTheFile() throws Exception {
        byte[] apk = new byte[64 * 1024];
        // A 64 KiB body whose last byte is set to 7, so the saved file's final byte proves the
        // file was written to its end.
        apk[apk.length - 1] = 7;
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        File dir = Files.createTempDirectory("download").toFile();
        List<Integer> percents = new ArrayList<>();
        // A one-element array lets the anonymous listener write it. onFailure writes the error
        // here too, so a failed download ends the wait and shows the error in the path assertion
        // instead of timing out.
        String[] saved = new String[1];
        OkHttpUtil.downloadFile(url("/app.apk"), dir.getPath(), "temp.apk", new IDownloadListener() {
            @Override
            public void onSuccess(String path) {
                saved[0] = path;
            }

            @Override
            public void onDownloading(long totalLength, long currentLength, int percent) {
                percents.add(percent);
            }

            @Override
            public void onDownloading(long totalLength, long currentLength, int percent, int speed, int lastTime,
                                      String totalSizeText, String speedText, String lastTimeText) {
            }

            @Override
            public void onNetworkError() {
            }

            @Override
            public void onFailure(String error) {
                saved[0] = error;
            }
        });
        waitFor(() -> saved[0] != null);
        assertEquals(new File(dir, "temp.apk").getPath(), saved[0]);
        assertTrue(Files.readAllBytes(new File(saved[0]).toPath())[apk.length - 1] == 7);
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }

    @Test
    public void serverErrorsAndNoNetworkAreReported() {
        // Served in order: the GET to /a gets status 500, and the JSON post to /b gets a body that
        // is not JSON.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("not json"));
        OkHttpUtil.doGet(url("/a"), RoleBean.class, record);
        waitFor(() -> results.size() == 1);
        OkHttpUtil.doPostJson(url("/b"), "{}", RoleBean.class, record);
        waitFor(() -> results.size() == 2);
        // A non-2xx status is reported as failure text that begins with the code and a dash.
        assertTrue(results.get(0), results.get(0).startsWith("failure 500-"));
        // A parse failure reports an error text that names the target class.
        assertTrue(results.get(1), results.get(1).startsWith("failure ") && results.get(1).contains("RoleBean"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the third call needs no queued response, and a single idle pass
        // delivers onNetworkError.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OkHttpUtil.doPostForm(url("/c"), null, RoleBean.class, record);
        idle();
        assertEquals("network", results.get(2));
    }
}
