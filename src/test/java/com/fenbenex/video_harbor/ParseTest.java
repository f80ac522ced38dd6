/*
 * Serves a tiny MP4 and an HTML page that embeds it from a temporary folder through a local
 * MediaHost, launches MainActivity, and drives the video_harbor/parser channel through DartSide. A
 * successful parseUrl reply is a JSON string that is read into a JSONObject. A failure arrives as
 * MethodCodec.ChannelError and is matched by its code and a fragment of its message. Each test
 * gets a fresh folder, host and activity from serveAndLaunch, and the host is closed afterwards.
 * getRuntimeInfo and the task manager's source resolver are checked against the same served files.
 */
package com.fenbenex.video_harbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import app.download2.DownloadSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mediahost.MediaHost;
import messenger.MethodCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** parseUrl and getRuntimeInfo on video_harbor/parser, and FormatParser, through the app's Python module. */
@RunWith(RobolectricTestRunner.class)
public class ParseTest {
    private static final String PARSER = "video_harbor/parser";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaHost host;
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void serveAndLaunch() throws Exception {
        File root = folder.getRoot();
        // Eight bytes: a big-endian length of 8 followed by the four-character type 'free', which
        // forms one complete, empty MP4 box.
        Files.write(new File(root, "clip.mp4").toPath(), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        // The page's only media is a relative video src, so the parser has to resolve clip.mp4
        // against the page URL to produce host.baseUrl() + "/clip.mp4".
        Files.write(new File(root, "page.html").toPath(), ("<html><head><title>Clip page</title></head>"
            + "<body><video src=\"clip.mp4\"></video></body></html>").getBytes(StandardCharsets.UTF_8));
        host = new MediaHost(root);
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        dart = new DartSide(activity);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * parseUrl replies with a JSON string, so the reply is cast to String before parsing; a
     * channel failure propagates as ChannelError instead.
     */
    private JSONObject parse(Map<String, Object> args) throws Exception {
        return new JSONObject((String) dart.call(PARSER, "parseUrl", args));
    }

    /**
     * Returns a mutable HashMap so callers can add userAgent or cookies before the call.
     */
    private static Map<String, Object> url(String url) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        return args;
    }

    @Test
    public void parseUrlOnDirectVideo() throws Exception {
        String clip = host.baseUrl() + "/clip.mp4";
        JSONObject page = parse(url(clip));
        assertEquals(clip, page.getString("webpageUrl"));
        JSONArray formats = page.getJSONArray("formats");
        // A direct media URL yields exactly one format, and its resourceUrl is the URL itself.
        assertEquals(1, formats.length());
        JSONObject format = formats.getJSONObject(0);
        assertEquals(clip, format.getString("resourceUrl"));
        assertEquals("combined", format.getString("streamType"));
        assertEquals("http", format.getString("protocol"));
        assertEquals("mp4", format.getString("container"));
    }

    @Test
    public void parseUrlOnPageWithVideoPassesUserAgentAndCookies() throws Exception {
        Map<String, Object> args = url(host.baseUrl() + "/page.html");
        args.put("userAgent", "HarborTest/1");
        args.put("cookies", "session=1");
        JSONObject page = parse(args);
        // Only the prefix is checked, so any text appended after the page's title still passes.
        assertTrue(page.getString("title").startsWith("Clip page"));
        JSONObject format = page.getJSONArray("formats").getJSONObject(0);
        assertEquals(host.baseUrl() + "/clip.mp4", format.getString("resourceUrl"));
        // The userAgent argument comes back as a User-Agent header on the format, while cookies
        // stay a separate string field.
        assertEquals("HarborTest/1", format.getJSONObject("headers").getString("User-Agent"));
        assertEquals("session=1", format.getString("cookies"));
    }

    @Test
    public void parseUrlErrors() {
        // A missing url key and a whitespace-only url both give INVALID_URL.
        assertError("INVALID_URL", "缺少待解析的网页地址。", Collections.emptyMap());
        assertError("INVALID_URL", "缺少待解析的网页地址。", url("  "));
        // A refreshBlockedUntil one minute ahead blocks parsing with UPDATE_REQUIRED. Resetting it
        // to 0 lifts that block, so the next case tests the installing flag on its own.
        activity.taskManager.refreshBlockedUntil = System.currentTimeMillis() + 60_000;
        assertError("UPDATE_REQUIRED", "请先完成应用更新", url(host.baseUrl() + "/clip.mp4"));
        activity.taskManager.refreshBlockedUntil = 0;
        activity.taskManager.installing = true;
        assertError("UPDATE_REQUIRED", "请先完成应用更新", url(host.baseUrl() + "/clip.mp4"));
        activity.taskManager.installing = false;
        // Nothing is expected to accept connections on loopback port 1, so the fetch fails inside
        // the Python module and surfaces as PYTHON_ERROR.
        assertError("PYTHON_ERROR", "Unable to download webpage", url("http://127.0.0.1:1/clip.mp4"));
    }

    /**
     * fail() throws AssertionError, not ChannelError, so a successful reply escapes the catch and
     * fails the test with the reply in its message. The expected message only has to appear as a
     * substring.
     */
    private void assertError(String code, String message, Object args) {
        try {
            fail("replied " + dart.call(PARSER, "parseUrl", args));
        } catch (MethodCodec.ChannelError e) {
            assertEquals(code, e.code);
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void getRuntimeInfo() throws Exception {
        // Points nativeLibraryDir at an empty temporary folder, so the first call finds no
        // libqjs.so there.
        activity.getApplicationInfo().nativeLibraryDir = folder.newFolder("lib").getPath();
        File qjs = new File(activity.getApplicationInfo().nativeLibraryDir, "libqjs.so");
        Map<?, ?> info = (Map<?, ?>) dart.call(PARSER, "getRuntimeInfo", null);
        assertEquals("android", info.get("platform"));
        assertEquals(Boolean.TRUE, info.get("available"));
        assertEquals("CPython、yt-dlp 与 EJS 已就绪；YouTube JS runtime 待接入。", info.get("message"));
        assertTrue(((String) info.get("pythonVersion")).startsWith("3."));
        // The version must start with four digits, a dot, two digits, a dot and two digits; any
        // suffix is allowed.
        assertTrue(((String) info.get("ytDlpVersion")).matches("\\d{4}\\.\\d\\d\\.\\d\\d.*"));
        // jsRuntime stays null until libqjs.so exists. Once an empty file is written, the same
        // call reports its absolute path and the ready message changes.
        assertNull(info.get("jsRuntime"));
        Files.write(qjs.toPath(), new byte[0]);
        info = (Map<?, ?>) dart.call(PARSER, "getRuntimeInfo", null);
        assertEquals(qjs.getAbsolutePath(), info.get("jsRuntime"));
        assertEquals("本地解析运行时已就绪。", info.get("message"));
    }

    @Test
    public void refreshDownloadSourcesReturnsSources() throws Exception {
        // Calls the resolver directly rather than through the channel. The cookie string is copied
        // onto the source, and the page URL becomes its Referer header.
        List<?> sources = activity.taskManager.sourceResolver.refreshDownloadSources(host.baseUrl() + "/page.html", "session=2");
        assertEquals(1, sources.size());
        DownloadSource source = (DownloadSource) sources.get(0);
        assertEquals(host.baseUrl() + "/clip.mp4", source.resourceUrl);
        assertEquals("combined", source.streamType);
        assertEquals("session=2", source.cookies);
        assertEquals(host.baseUrl() + "/page.html", source.headers.get("Referer"));
    }
}
