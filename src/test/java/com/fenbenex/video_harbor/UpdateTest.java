/*
 * Runs the in-app update flow end to end under Robolectric. serve() writes a seeded 512 KiB APK
 * into a temporary folder, starts a local UpdateServer with a signed release payload, and calls
 * platform(). platform() makes the package manager report the app as version 1 and the archive as
 * version 2 with the same signer. Each test calls launch() for a fresh activity and a DartSide
 * that plays the Dart caller on the "video_harbor/update" channel. Most tests then call
 * configure() to point the UpdateManager at the local server and key before they check, download,
 * install or deliver installer broadcasts. error() flattens channel failures into one "code:
 * message" string for assertions.
 */
package com.fenbenex.video_harbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.Parcelable;

import app.download2.UpdateManager;
import calls.MethodCall;
import mediahost.UpdateServer;
import messenger.MethodCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * UPDATE is the method channel the update calls use. APK is the file name served from the
     * temporary folder's root.
     */
    static final String UPDATE = "video_harbor/update", PKG = "com.fenbenex.video_harbor", APK = "app-2.apk";
    /**
     * The installed app and the released package both carry CERT. A different signer is set up by
     * passing other bytes to platform().
     */
    static final byte[] CERT = {1, 2, 3, 4};
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    UpdateServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    UpdateManager um;
    DartSide dart;

    /** The platform's part (also for the example): debuggable app v1 signed with CERT, installs allowed, APK info. */
    static void platform(JSONObject payload, byte[] apkSigner) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The debuggable flag lets configureDebug be accepted. configureDebugOnlyInADebuggableApp
        // clears it to see the refusal.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Editing this mutable record changes the version the app sees for itself. Later tests
        // raise it to 2 to act as if the update were installed.
        PackageInfo own = pm.getInternalMutablePackageInfo(PKG);
        own.setLongVersionCode(1);
        own.versionName = "1.0";
        own.signingInfo = signers(CERT);
        pm.setCanRequestPackageInstalls(true);
        JSONObject release = payload.getJSONObject("release");
        PackageInfo apk = new PackageInfo();
        apk.packageName = release.getString("packageName");
        apk.setLongVersionCode(release.getLong("versionCode"));
        apk.applicationInfo = new ApplicationInfo();
        apk.applicationInfo.minSdkVersion = 28;
        apk.signingInfo = signers(apkSigner);
        // The archive info is registered under both the partial and the finished file name in
        // app-updates, keyed by the release sha256. A lookup on either path returns the same
        // version and signer.
        for (String end : new String[] {".part.apk", ".apk"}) {
            pm.setPackageArchiveInfo(app.getFilesDir() + "/app-updates/" + release.getString("sha256") + end, apk);
        }
    }

    static SigningInfo signers(byte[] certificate) {
        // Shadow.newInstanceOf creates the SigningInfo, and its shadow is given exactly one
        // signature built from the bytes.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    @Before
    public void serve() throws Exception {
        // This gives 512 × 1024 = 524288 bytes from seed 1, so the content and hash are the same
        // on every run. That size is the sizeBytes expected after check.
        byte[] apk = new byte[512 * 1024];
        new Random(1).nextBytes(apk);
        Files.write(tmp.newFile(APK).toPath(), apk);
        server = new UpdateServer(tmp.getRoot());
        server.payload = server.release(PKG, APK, 2, CERT, 1);
        platform(server.payload, CERT);
    }

    /**
     * Each call makes a new activity and rebinds um and dart to it, so a test can relaunch after
     * changing flags.
     */
    void launch() {
        controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        um = activity.downloader;
        dart = new DartSide(activity);
    }

    /**
     * The reply is cast to a map because the update methods used here answer with a state map
     * (stage, release and so on).
     */
    Map<?, ?> call(String method, Object args) {
        return (Map<?, ?>) dart.call(UPDATE, method, args);
    }

    Map<?, ?> configure() {
        return call("configureDebug", Map.of("endpoint", server.checkUrl(), "publicKey", server.publicKeyPem()));
    }

    /**
     * A successful call yields "no error", so an unexpected success fails the equality check
     * instead of passing silently.
     */
    String error(String method, Object args) {
        try {
            dart.call(UPDATE, method, args);
            return "no error";
        } catch (MethodCodec.ChannelError e) {
            return e.code + ": " + e.getMessage();
        }
    }

    /**
     * The update files are named by the release sha256 plus a suffix in um.updateDir, for example
     * ".part.apk" while downloading and ".apk" once finished.
     */
    File file(String end) throws Exception {
        return new File(um.updateDir, server.payload.getJSONObject("release").getString("sha256") + end);
    }

    @Test
    public void configureDebugOnlyInADebuggableApp() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        // With the flag cleared, configureDebug is refused. The second launch, with the flag
        // restored, accepts the call and stores the endpoint in um.checkUrl.
        assertEquals("UPDATE_ERROR: 正式版不能更改升级信任配置", error("configureDebug", Map.of("endpoint", server.checkUrl())));
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        assertEquals("idle", configure().get("stage"));
        assertEquals(server.checkUrl(), um.checkUrl);
    }

    @Test
    public void checkStoresTheReleaseAndStreamsTheState() {
        launch();
        configure();
        // The test listens before calling check so it can require that the last streamed state
        // equals the status check returned.
        List<Object> events = dart.listen("video_harbor/update_state", null);
        Map<?, ?> status = call("check", null);
        assertEquals("idle", status.get("stage"));
        // versionCode and sizeBytes come back as Long. 524288 is the size of the file written in
        // serve().
        assertEquals(Map.of("versionName", "2.0", "versionCode", 2L, "importance", "normal", "sizeBytes", 524288L,
            "notes", List.of("Version 2")), status.get("release"));
        DartSide.idleUntil(() -> status.equals(events.get(events.size() - 1)), 5000);
        // Only the prefix of the stored token is checked.
        assertTrue(um.prefs.getString("token", "").startsWith("eyJ"));
    }

    @Test
    public void checkRefusesTokensItCannotTrust() throws Exception {
        launch();
        configure();
        // The test first accepts a payload with 5 in the last position. The later case that sets
        // revision 4 then counts as older than what was stored.
        server.payload = server.release(PKG, APK, 2, CERT, 5);
        call("check", null);
        long now = System.currentTimeMillis() / 1000;
        // Each case overwrites one field of an otherwise valid payload: an older revision, an exp
        // one second past, an iat 90000 seconds (25 hours) old, a foreign package, another ABI,
        // and a URL on another host.
        Object[][] cases = {{"revision", 4, "收到过期的升级配置"}, {"exp", now - 1, "升级配置已过期，请联网重新检查"},
            {"iat", now - 90000, "升级配置已过期，请联网重新检查"}, {"packageName", "org.other", "升级配置不适用于当前应用"},
            {"release.abi", "x86_64", "安装包不适用于当前应用"}, {"release.url", "https://cdn.example/a.apk", "升级地址不受信任"}};
        for (Object[] c : cases) {
            JSONObject payload = server.release(PKG, APK, 2, CERT, 5);
            String key = (String) c[0];
            (key.startsWith("release.") ? payload.getJSONObject("release") : payload).put(key.replace("release.", ""), c[1]);
            server.payload = payload;
            assertEquals(key, "UPDATE_ERROR: " + c[2], error("check", null));
        }
        server.payload = server.release(PKG, APK, 2, CERT, 5);
        // A freshly generated RSA key no longer matches the public key passed in configure(), so
        // the signature check fails.
        server.signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        assertEquals("UPDATE_ERROR: 升级配置签名校验失败", error("check", null));
        // The stored revision is still 5, so none of the refused payloads replaced it.
        assertEquals(5L, um.prefs.getLong("revision", 0));
    }

    @Test
    public void aRequiredReleaseBlocksDownloadsUntilItIsInstalled() throws Exception {
        // A minimum of 2 is above the installed version 1, which makes the release required.
        server.payload.getJSONObject("release").put("minSupportedVersionCode", 2);
        launch();
        configure();
        call("check", null);
        assertEquals(true, call("state", null).get("required"));
        // exp is in seconds and the block time is in milliseconds, hence the × 1000.
        assertEquals(server.payload.getLong("exp") * 1000, activity.taskManager.refreshBlockedUntil);
        assertEquals("请先完成应用更新", assertThrows(MethodCodec.ChannelError.class,
            () -> dart.call("video_harbor/downloads", "startDownload", Map.of("taskId", "t1"))).getMessage());
        List<Object> events = dart.listen("video_harbor/update_state", null);
        // Raising the installed version to 2 and then pausing and resuming acts as a return after
        // installing. The stream must then drop the release, and the refresh block falls back to
        // 0.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).setLongVersionCode(2);
        controller.pause().resume();
        DartSide.idleUntil(() -> ((Map<?, ?>) events.get(events.size() - 1)).get("release") == null, 5000);
        assertEquals(0L, activity.taskManager.refreshBlockedUntil);
    }

    @Test
    public void downloadShowsProgressPausesAndResumesWithAnExactRange() throws Exception {
        launch();
        configure();
        List<Object> events = dart.listen("video_harbor/update_state", null);
        // The latch is counted down only after pause, so the first download is still running while
        // check and pause are tried.
        server.gate = new CountDownLatch(1);
        AtomicReference<ByteBuffer> first = new AtomicReference<>();
        // The download is sent raw with a callback so the test can go on while it runs. first
        // receives its reply envelope later.
        activity.getFlutterEngine().getBinaryMessenger().sendFromDart(UPDATE,
            MethodCodec.INSTANCE.encodeMethodCall(new MethodCall("download", null)), first::set);
        // The test waits until at least 64 KiB (65536 bytes) have arrived before pausing.
        DartSide.idleUntil(() -> um.downloadedBytes >= 65536, 10000);
        assertTrue(error("check", null).startsWith("UPDATE_BUSY"));
        assertNull(dart.call(UPDATE, "pause", null));
        server.gate.countDown();
        DartSide.idleUntil(() -> first.get() != null, 10000);
        assertEquals("paused", ((Map<?, ?>) MethodCodec.INSTANCE.decodeEnvelope(first.get())).get("stage"));
        assertTrue(events.stream().anyMatch(e -> "downloading".equals(((Map<?, ?>) e).get("stage"))
            && (Long) ((Map<?, ?>) e).get("downloadedBytes") > 0));
        // Pausing keeps a partial file of 1 to 524287 bytes.
        long kept = file(".part.apk").length();
        assertTrue(kept > 0 && kept < 524288);
        assertEquals("ready", call("download", Map.of("allowMobile", false)).get("stage"));
        // The resumed request asks for the rest exactly. For example, kept = 100000 gives
        // "range=bytes=100000-", with no if-range value sent.
        assertEquals("GET /" + APK + " range=bytes=" + kept + "- if-range=null", server.requests.get(server.requests.size() - 1));
        assertTrue(file(".apk").isFile());
    }

    @Test
    public void downloadRefusesMeteredNetworksAndPackagesThatDoNotVerify() throws Exception {
        launch();
        configure();
        // With AppHost.network(false), a download that does not opt into mobile data is refused.
        AppHost.network(false);
        assertEquals("UPDATE_ERROR: 当前网络不符合下载条件；如需使用移动网络，请重新选择", error("download", null));
        File served = new File(tmp.getRoot(), APK);
        byte[] good = Files.readAllBytes(served.toPath());
        // Zeros of the same length make the hash check fail, and the partial file must then be
        // gone.
        Files.write(served.toPath(), new byte[good.length]);
        assertEquals("UPDATE_ERROR: 安装包校验失败，请重新下载", error("download", Map.of("allowMobile", true)));
        assertFalse(file(".part.apk").exists());
        Files.write(served.toPath(), good);
        // The archive is re-registered with signer {9}, so the signature differs from CERT.
        // Neither file may remain afterwards.
        platform(server.payload, new byte[] {9});
        assertEquals("UPDATE_ERROR: 安装包签名与当前应用不一致", error("download", Map.of("allowMobile", true)));
        assertFalse(file(".part.apk").exists() || file(".apk").exists());
    }

    @Test
    public void installAsksForPermissionThenCommitsASession() throws Exception {
        launch();
        configure();
        call("download", null);
        // Without install permission, install answers "permission" and opens the unknown-sources
        // settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("permission", call("install", null).get("stage"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installing", call("install", null).get("stage"));
        // The session id and target version are kept in prefs. The receiver test seeds the same
        // keys.
        assertTrue(um.prefs.getInt("sessionId", -1) >= 0);
        assertEquals(2L, um.prefs.getLong("installVersion", 0));
        assertTrue(activity.taskManager.installing);
        assertTrue(error("install", null).startsWith("UPDATE_BUSY") && error("check", null).startsWith("UPDATE_BUSY"));
    }

    /**
     * Builds the installer status broadcast with its session id, status and optional confirmation
     * intent, and hands it straight to the receiver. It then idles the main looper so any posted
     * work runs before the assertions.
     */
    void receive(int session, int status, Intent confirm) {
        new AppUpdateInstallReceiver().onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, (Parcelable) confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverHandlesItsOwnSessionsOutcomes() {
        launch();
        // This seeds the state of an install of version 2 in session 7.
        um.prefs.edit().putInt("sessionId", 7).putLong("installVersion", 2).commit();
        activity.taskManager.installing = true;
        // A broadcast for session 8 matches nothing, so session 7 stays stored.
        receive(8, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(7, um.prefs.getInt("sessionId", -1));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // While the activity is resumed, the confirmation intent is started at once.
        receive(7, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // While paused, the intent is not started but kept in um.confirmationIntent. After resume,
        // install reports "confirmation" and starts it.
        controller.pause();
        receive(7, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(confirm, um.confirmationIntent);
        controller.resume();
        assertEquals("confirmation", call("install", null).get("stage"));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // A failure stores the retry message, returns the stage to "ready" and clears the task
        // manager's installing flag.
        receive(7, PackageInstaller.STATUS_FAILURE, null);
        assertEquals("安装未完成，请重试", um.prefs.getString("installResult", null));
        assertEquals("ready", um.stage);
        assertFalse(activity.taskManager.installing);
        um.prefs.edit().putInt("sessionId", 9).commit();
        // Success on session 9, with the installed version now 2, leads to "installed".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).setLongVersionCode(2);
        receive(9, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("installed", um.stage);
    }
}
