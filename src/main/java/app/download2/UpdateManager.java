/*
 * Manages in-app self-updates: it fetches a signed RS256 token from checkUrl, verifies it against
 * an RSA public key read from a raw resource, and keeps the token in shared preferences so later
 * launches can re-verify it. The verified payload feeds availableRelease, which filters by
 * version, SDK level and a persisted rollout bucket. That result drives stage, getStatus and the
 * blocking deadline pushed to DownloadManager. Package files live in updateDir under a name built
 * from the release sha256, and verifyApk checks one against the release. refreshState reconciles
 * stage with the installer session and install markers kept in preferences.
 */
package app.download2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fenbenex.video_harbor.MainActivity;
import com.fenbenex.video_harbor.R;

import app.channel2.ReplyChannel;
import app.download.StateErrors;
import app.webview.CallbackTask;
import app.webview.ErrorToast;
import app.bridge.Host;
import app.webview.MapperFunction;
import events.EventSink;
import kotlin.Pair;
import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager implements Host {
  public final Activity activity;
  public final DownloadManager host;
  public final RuntimeInfoTask configStore;
  /**
   * Listener set by onListen and cleared by onCancel; null while nobody listens.
   */
  public volatile EventSink eventSink;
  /**
   * Keys used here: token, revision, lastCheck, bucket, sessionId, installVersion and
   * installResult.
   */
  public final SharedPreferences prefs;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so blocks submitted through startUpdate run one after another in submission
   * order.
   */
  public final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Claimed by compareAndSet in startUpdate, so a second request while it is set is answered with
   * UPDATE_BUSY instead of being queued.
   */
  public final AtomicBoolean busy = new AtomicBoolean(false);
  public final AtomicBoolean started = new AtomicBoolean(false);
  /**
   * Holds package files named "<sha256>.apk"; checkForUpdate prunes it and refreshState empties it
   * once an update is installed.
   */
  public final File updateDir;
  /**
   * Only a debuggable build lets checkUrlTrusted accept non-https URLs, and then only for the
   * three loopback hosts listed there.
   */
  public final boolean debuggable;
  public final NetworkConnector diagnostics;
  public String checkUrl;
  public String publicKeyPem;
  /**
   * Last payload that passed verifyToken; it can still be expired, so readers go through
   * currentPayload.
   */
  public volatile JSONObject verifiedPayload;
  public volatile boolean closed;
  public volatile String message;
  /**
   * Values set in this class are idle, checking, ready, confirmation, installing and installed;
   * refreshState leaves downloading, verifying, preparing and checking untouched.
   */
  public volatile String stage;
  /**
   * Reloaded by refreshState so version and signer comparisons use the build that is installed
   * now.
   */
  public volatile PackageInfo packageInfo;
  public volatile long downloadedBytes;
  /**
   * When non-null, a non-initial refreshState with a recorded session reports the confirmation
   * stage.
   */
  public Intent confirmationIntent;
  public volatile boolean strictTls;
  public volatile boolean paused;
  /**
   * Weak, so this static slot does not keep an activity-bound manager reachable on its own.
   */
  public static volatile WeakReference instance = new WeakReference<>(null);

  public UpdateManager(MainActivity activity, DownloadManager host, RuntimeInfoTask configStore) {
    try {
      this.activity = activity;
      this.host = host;
      this.configStore = configStore;
      // The mkdirs result is ignored; an existing directory is fine and later listFiles calls
      // tolerate a null result.
      this.prefs = activity.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
      File file = new File(activity.getFilesDir(), "app-updates");
      file.mkdirs();
      this.updateDir = file;
      // GET_SIGNING_CERTIFICATES is needed so signingInfo is filled in for the signer comparison
      // in verifyApk.
      this.packageInfo = activity.getPackageManager().getPackageInfo(
        activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES
      );
      this.debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      this.checkUrl = "https://updates.vendor.example/v1/app-updates/check";
      // Reads the whole PEM text in 8 KiB chunks; on failure closeFinally closes the reader and
      // keeps the original exception.
      InputStream input = activity.getResources().openRawResource(R.raw.app_update_public_key);
      BufferedReader reader = new BufferedReader(
        new InputStreamReader(input, Charsets.UTF_8), 8192
      );
      String keyText;
      try {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
          writer.write(buffer, 0, read);
        }
        keyText = writer.toString();
      } catch (Throwable e) {
        CloseableKt.closeFinally(reader, e);
        throw e;
      }
      reader.close();
      this.publicKeyPem = keyText;

      this.stage = "idle";
      // Created only after every final field it might read through this has been assigned.
      this.diagnostics = new NetworkConnector(this.activity, new AppUpdateTask(this, 1));
      // Must run before refreshState and pushState, because both reach availableRelease, which
      // reads verifiedPayload.
      this.loadStoredToken();
      // With initial set to true, a stored sessionId always ends in "ready", so any session left
      // from an earlier run is abandoned.
      this.refreshState(true);
      this.pushState();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final File apkFileFor(JSONObject release) {
    try {
      // verifyToken only accepts a sha256 of 64 lowercase hex characters, so the name is those 64
      // characters plus ".apk"; a missing key throws.
      return new File(this.updateDir, String.valueOf(release.getString("sha256")) + ".apk");
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Returns null when there is no unexpired payload, the payload has no release, or the release is
   * filtered out below.
   */
  public final JSONObject availableRelease() {
    try {
      JSONObject payload = this.currentPayload();
      if (payload == null) return null;

      JSONObject release = payload.optJSONObject("release");
      if (release == null) return null;

      // Stable per-install bucket in [0, 100) used for staged rollouts.
      int rolloutBucket = this.prefs.getInt("bucket", -1);
      // The bucket is drawn once with SecureRandom and stored, so the same install stays in or out
      // of a rollout across launches.
      if (rolloutBucket < 0) {
        rolloutBucket = new SecureRandom().nextInt(100);
        this.prefs.edit().putInt("bucket", rolloutBucket).apply();
      }

      long currentCode = this.packageInfo.getLongVersionCode();
      long remoteCode = release.getLong("versionCode");
      long minSupported = release.getLong("minSupportedVersionCode");
      int minSdk = release.getInt("minSdk");
      int currentSdk = Build.VERSION.SDK_INT;
      int rolloutPercent = release.getInt("rolloutPercent");

      // Required updates bypass the rollout percentage.
      if (
        remoteCode <= currentCode
          || currentSdk < minSdk
          || (currentCode >= minSupported && rolloutBucket >= rolloutPercent)
      ) return null;

      return release;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final void notifyState() {
    // Once closed, no more state updates are posted to the main thread.
    if (this.closed) return;
    this.mainHandler.post(new androidx.lifecycle.PostedTask(17, this));
  }

  @Override
  public final void onListen(EventSink eventSink) {
    this.eventSink = eventSink;
    this.notifyState();
  }

  @Override
  public final void onCancel() {
    this.eventSink = null;
  }

  public final void loadStoredToken() {
    Object payload;
    try {
      // A null token leaves payload null. verifyToken either returns null after reporting or
      // throws on malformed input; the throw is caught below and also ends as null, while the
      // stored token stays in preferences.
      String token = this.prefs.getString("token", (String) null);
      payload = null;
      if (token != null) {
        payload = this.verifyToken(token);
      }
    } catch (Throwable e) {
      payload = new Result.Failure(e);
    }

    this.verifiedPayload = payload instanceof Result.Failure ? null : (JSONObject) payload;
  }

  public final HttpURLConnection openConnection(String url, boolean diagnostics) throws IOException {
    // Validates before any socket is opened, so an untrusted URL never connects.
    this.checkUrlTrusted(url);
    HttpURLConnection connection = diagnostics
      ? this.diagnostics.openConnection(url, !this.strictTls)
      : (HttpURLConnection) (new URL(url)).openConnection();
    // Redirects are disabled because checkUrlTrusted only validated this URL; a 3xx then fails the
    // non-200 check in checkForUpdate.
    connection.setInstanceFollowRedirects(false);
    // Diagnostics connections get 15 s connect and read timeouts, ordinary ones 5 s.
    connection.setConnectTimeout(diagnostics ? 15000 : 5000);
    connection.setReadTimeout(diagnostics ? 15000 : 5000);
    // Asks for an uncompressed body, so the bytes read are the payload bytes counted against
    // limits and sizes.
    connection.setRequestProperty("Accept-Encoding", "identity");
    return connection;
  }

  public final void refreshState(boolean initial) {
    try {
      this.packageInfo = this.activity.getPackageManager().getPackageInfo(
        this.activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES
      );
      long installVersion = this.prefs.getLong("installVersion", 0L);
      // Example: installVersion 120 recorded and the installed code now 120 or higher means the
      // pending install finished, so its markers are cleared.
      if (installVersion > 0L && this.packageInfo.getLongVersionCode() >= installVersion) {
        // The pending update is installed: forget its session and drop downloaded packages.
        this.prefs.edit()
          .remove("sessionId")
          .remove("installVersion")
          .remove("installResult")
          .apply();
        // Every file is deleted, not only the package that was installed.
        File[] files = this.updateDir.listFiles();
        if (files != null) {
          for (File file : files) {
            file.delete();
          }
        }

        this.stage = "installed";
        this.message = "应用已更新至 " + this.packageInfo.versionName;
        return;
      }

      int sessionId = this.prefs.getInt("sessionId", -1);
      if (sessionId >= 0) {
        PackageInstaller.SessionInfo session = this.activity.getPackageManager()
          .getPackageInstaller()
          .getSessionInfo(sessionId);
        // An initial call always reports ready. Later calls prefer a pending confirmation, then an
        // active installer session, then ready.
        this.stage = !initial
          ? (
            this.confirmationIntent != null
              ? "confirmation"
              : (session != null && session.isActive() ? "installing" : "ready")
          )
          : "ready";
        if (Intrinsics.areEqual(this.stage, "ready")) {
          // Failures are ignored because the session may already have been removed by the system.
          try {
            this.activity.getPackageManager().getPackageInstaller().abandonSession(sessionId);
          } catch (Throwable ignored) {
          }

          this.prefs.edit().remove("sessionId").apply();
          // The host's installing flag is cleared before its coordinator action is posted to its
          // main handler.
          this.host.installing = false;
          this.host.mainHandler.post(new CoordinatorAction(this.host, 2));
          String installResult = this.prefs.getString("installResult", (String) null);
          // Shows the stored installResult when one exists, otherwise a default prompt to install
          // again.
          this.message = installResult == null ? "尚未完成安装，可再次点击安装更新" : installResult;
        }
      } else if (
        !CollectionsKt.listOf(
          new String[]{"downloading", "verifying", "preparing", "checking", "installed"}
        )
          .contains(this.stage)
      ) {
        JSONObject release = this.availableRelease();
        this.stage = release != null && this.apkFileFor(release).isFile() ? "ready" : "idle";
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final void checkForUpdate()
    throws IOException,
    InvalidKeyException,
    NoSuchAlgorithmException,
    SignatureException,
    InvalidKeySpecException,
    JSONException {
    // Runs on the calling thread and does blocking network I/O; every failure propagates to the
    // caller.
    this.stage = "checking";
    this.message = null;
    this.notifyState();
    String url =
      this.checkUrl + "?packageName=" + Uri.encode(this.activity.getPackageName());
    HttpURLConnection connection = this.openConnection(url, false);
    String token;
    try {
      // Any other status fails, including redirects, because openConnection does not follow them.
      if (connection.getResponseCode() != 200) {
        throw new IllegalArgumentException("暂时无法检查更新，请稍后重试");
      }

      InputStream input = connection.getInputStream();
      byte[] body;
      try {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];

        // Reads at most one chunk past the limit so oversized responses can be rejected.
        while (buffer.size() <= 65536) {
          int read = input.read(chunk);
          if (read < 0) {
            break;
          }

          buffer.write(chunk, 0, read);
        }
        body = buffer.toByteArray();
      } catch (Throwable e) {
        CloseableKt.closeFinally(input, e);
        throw e;
      }
      CloseableKt.closeFinally(input, null);
      if (body.length > 65536) {
        throw new IllegalArgumentException("升级响应过大");
      }
      // The response must be a JSON object whose token field holds the compact JWS string.
      token = new JSONObject(new String(body, Charsets.UTF_8)).getString("token");
    } finally {
      connection.disconnect();
    }

    // Verification runs after disconnect, so the connection is not held during the RSA check.
    JSONObject payload = this.verifyToken(token);
    if (this.closed) {
      StateErrors.fail("应用已关闭，请重新打开后检查");
    } else {
      JSONObject payloadRelease = payload.optJSONObject("release");
      if (payloadRelease != null) {
        String downloadUrl = payloadRelease.getString("url");
        // The release download URL must pass the same origin check before the token is saved.
        this.checkUrlTrusted(downloadUrl);
      }

      if (
        !this.prefs.edit()
          .putString("token", token)
          .putLong("revision", payload.getLong("revision"))
          .putLong("lastCheck", System.currentTimeMillis())
          .commit()
      ) {
        StateErrors.fail("无法保存升级配置");
      } else {
        // The new payload becomes active only after it has been persisted, then the host's
        // blocking state is refreshed.
        this.verifiedPayload = payload;
        this.pushState();
        JSONObject release = this.availableRelease();
        File[] files = this.updateDir.listFiles();
        if (files != null) {
          // Everything except the package of the current release is stale.
          ArrayList candidates = new ArrayList<>();
          for (File file : files) {
            if (release != null) {
              String name = file.getName();
              String sha256 = release.getString("sha256");
              if (StringsKt.startsWith(name, sha256, false)) {
                continue;
              }
            }

            candidates.add(file);
          }

          int size = candidates.size();
          for (int index = 0; index < size; index++) {
            ((File) candidates.get(index)).delete();
          }
        }

        this.stage = release != null && this.apkFileFor(release).isFile()
          ? "ready"
          : "idle";
        // A null message after a check means an update is available.
        this.message = release == null ? "当前已是可用最新版本" : null;
        this.notifyState();
      }
    }
  }

  /**
   * Builds the ten-entry map sent to the host side: version info, stage, messages, timing,
   * metering and an optional release summary.
   */
  public final Map getStatus() {
    try {
      JSONObject release = this.availableRelease();
      Pair[] entries = new Pair[10];
      entries[0] = new Pair("currentVersion", this.packageInfo.versionName);
      entries[1] = new Pair("currentCode", this.packageInfo.getLongVersionCode());
      entries[2] = new Pair("stage", this.stage);
      JSONObject requiredRelease = this.availableRelease();
      // Required means the installed code is below the release's minSupportedVersionCode, the same
      // rule that bypasses rollout.
      entries[3] = new Pair(
        "required",
        requiredRelease != null
          && this.packageInfo.getLongVersionCode() < requiredRelease.getLong("minSupportedVersionCode")
      );
      JSONObject payload = this.currentPayload();
      entries[4] = new Pair(
        "validUntil", payload != null ? payload.getLong("exp") * 1000L : 0L
      );
      entries[5] = new Pair("lastCheck", this.prefs.getLong("lastCheck", 0L));
      entries[6] = new Pair("message", this.message);
      entries[7] = new Pair("downloadedBytes", this.downloadedBytes);
      entries[8] = new Pair(
        "metered",
        this.activity.getSystemService(ConnectivityManager.class).isActiveNetworkMetered()
      );
      Map releaseMap = null;
      if (release != null) {
        String versionName = release.getString("versionName");
        long versionCode = release.getLong("versionCode");
        String importance = release.getString("importance");
        long sizeBytes = release.getLong("sizeBytes");
        // Copies the notes JSON array into a Java list of strings in order.
        IntRange noteIndices = RangesKt.until(0, release.getJSONArray("notes").length());
        ArrayList notes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(noteIndices, 10));
        Iterator iterator = noteIndices.iterator();

        while (((IntProgressionIterator) iterator).hasNext()) {
          int index = ((IntProgressionIterator) iterator).nextInt();
          notes.add(release.getJSONArray("notes").getString(index));
        }

        releaseMap = MapsKt.mapOf(
          new Pair("versionName", versionName),
          new Pair("versionCode", versionCode),
          new Pair("importance", importance),
          new Pair("sizeBytes", sizeBytes),
          new Pair("notes", notes)
        );
      }

      entries[9] = new Pair("release", releaseMap);
      return MapsKt.mapOf(entries);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final JSONObject currentPayload() throws JSONException {
    JSONObject payload = this.verifiedPayload;
    // exp is in epoch seconds. Example: exp 1700000000 stays valid while the millisecond clock
    // divided by 1000 is at most 1699999999.
    if (payload != null && payload.getLong("exp") > System.currentTimeMillis() / (long) 1000) {
      return payload;
    } else {
      return null;
    }
  }

  /**
   * Passes the host the moment until which it is blocked: exp in milliseconds when a required
   * update is pending, otherwise 0. It then asks the host to reconcile its tasks.
   */
  public final void pushState() {
    try {
      DownloadManager host = this.host;
      JSONObject release = this.availableRelease();
      long blockedUntil;
      if (
        release != null
          && this.packageInfo.getLongVersionCode() < release.getLong("minSupportedVersionCode")
      ) {
        JSONObject payload = this.currentPayload();
        // A non-null release implies availableRelease just saw a non-null payload, so
        // currentPayload is read again here.
        blockedUntil = payload.getLong("exp") * 1000;
      } else {
        blockedUntil = 0L;
      }
      host.refreshBlockedUntil = blockedUntil;
      host.reconcileTasks();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final void verifyApk(File file, JSONObject release)
    throws IOException,
    NoSuchAlgorithmException,
    JSONException {
    // The length check comes first, so a truncated or oversized file is rejected before it is
    // hashed.
    if (file.length() != release.getLong("sizeBytes")) {
      ErrorToast.fail("安装包不完整，请重新下载");
    } else {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      FileInputStream input = new FileInputStream(file);

      try {
        // The file is hashed in 128 KiB chunks; the stream is closed on both paths.
        byte[] buffer = new byte[131072];

        while (true) {
          int count = input.read(buffer);
          if (count < 0) {
            break;
          }

          digest.update(buffer, 0, count);
        }
      } catch (Throwable e) {
        CloseableKt.closeFinally(input, e);
        throw e;
      }
      input.close();

      byte[] hashBytes = digest.digest();
      // The string built from the digest bytes must equal the release's sha256 exactly, case
      // included.
      String actualDigest = ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", new MapperFunction(4));
      if (!actualDigest.equals(release.getString("sha256"))) {
        ErrorToast.fail("安装包校验失败，请重新下载");
      } else {
        PackageInfo archive = this.activity.getPackageManager().getPackageArchiveInfo(
          file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES
        );
        if (archive == null) {
          StateErrors.fail("无法读取安装包");
        } else if (
          !Intrinsics.areEqual(archive.packageName, this.activity.getPackageName())
            || archive.getLongVersionCode() != release.getLong("versionCode")
            || archive.getLongVersionCode() <= this.packageInfo.getLongVersionCode()
        ) {
          ErrorToast.fail("安装包版本不匹配");
        } else {
          ApplicationInfo applicationInfo = archive.applicationInfo;
          // A missing applicationInfo counts as Integer.MAX_VALUE, so it always fails the SDK
          // check.
          int minSdk = applicationInfo != null ? applicationInfo.minSdkVersion : Integer.MAX_VALUE;
          if (minSdk > Build.VERSION.SDK_INT) {
            ErrorToast.fail("当前系统无法安装此更新");
          } else {
            SigningInfo currentInfo = this.packageInfo.signingInfo;
            Signature[] currentContents;
            Collection currentSigners;
            // Each signer becomes the string form of its certificate's SHA-256, collected into a
            // set so duplicates and order do not matter.
            if (currentInfo != null && (currentContents = currentInfo.getApkContentsSigners()) != null) {
              ArrayList digests = new ArrayList<>(currentContents.length);
              for (Signature signature : currentContents) {
                byte[] signatureHash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                digests.add(ArraysKt.joinToString(signatureHash, "", "", "", -1, "...", new MapperFunction(4)));
              }
              currentSigners = CollectionsKt.toSet(digests);
            } else {
              currentSigners = null;
            }

            Set archiveSigners = null;
            SigningInfo archiveInfo = archive.signingInfo;
            if (archiveInfo != null) {
              Signature[] archiveContents = archiveInfo.getApkContentsSigners();
              if (archiveContents != null) {
                ArrayList digests = new ArrayList<>(archiveContents.length);
                for (Signature signature : archiveContents) {
                  byte[] signatureHash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                  digests.add(ArraysKt.joinToString(signatureHash, "", "", "", -1, "...", new MapperFunction(4)));
                }
                archiveSigners = CollectionsKt.toSet(digests);
              }
            }

            if (
              currentSigners == null
                || currentSigners.isEmpty()
                || !currentSigners.equals(archiveSigners)
                || !archiveSigners.contains(release.getString("certificateSha256"))
            ) {
              ErrorToast.fail("安装包签名与当前应用不一致");
            }
          }
        }
      }
    }
  }

  public final void checkUrlTrusted(String url) throws MalformedURLException {
    URL target = new URL(url);
    URL base = new URL(this.checkUrl);
    if (
      Intrinsics.areEqual(target.getProtocol(), base.getProtocol())
        && Intrinsics.areEqual(target.getHost(), base.getHost())
        && target.getPort() == base.getPort()
        && target.getUserInfo() == null
        && (
        Intrinsics.areEqual(target.getProtocol(), "https")
          || this.debuggable
          && CollectionsKt.listOf(new String[]{"127.0.0.1", "localhost", "10.0.2.2"})
          .contains(target.getHost())
      )
    ) return;

    ErrorToast.fail("升级地址不受信任");
  }

  /**
   * Returns the payload only if every check passes; otherwise it reports through ErrorToast.fail
   * and returns null. Malformed base64, JSON or key data throws instead.
   */
  public final JSONObject verifyToken(String token)
    throws InvalidKeyException,
    NoSuchAlgorithmException,
    SignatureException,
    InvalidKeySpecException,
    JSONException {
    String publicKey = this.publicKeyPem;
    String packageName = this.activity.getPackageName();
    // The last saved revision is the floor, so an older signed token cannot replace a newer one.
    long minRevision = this.prefs.getLong("revision", 0L);
    long currentSeconds = System.currentTimeMillis() / 1000;
    // A token longer than 65536 characters is rejected before any decoding.
    if (token.length() > 65536) {
      ErrorToast.fail("升级配置过大");
      return null;
    }

    // Compact JWS: header.payload.signature
    String separator = String.valueOf('.');
    // Splits on every dot. Example: "a.b.c" gives three parts, "a..c" gives "a", "" and "c", and
    // "a.b" or "a.b.c.d" is rejected below.
    int index = StringsKt.indexOf(token, separator, 0, false);
    List parts;
    if (index != -1) {
      ArrayList pieces = new ArrayList<>(10);
      parts = pieces;
      int start = 0;
      do {
        pieces.add(token.subSequence(start, index).toString());
        start = separator.length() + index;
        index = token.indexOf(separator, start);
      } while (index != -1);
      pieces.add(token.subSequence(start, token.length()).toString());
    } else {
      parts = CollectionsKt.listOf(token);
    }

    if (parts.size() != 3) {
      ErrorToast.fail("升级配置签名无效");
      return null;
    }

    Base64.Decoder urlDecoder = Base64.getUrlDecoder();
    byte[] headerBytes = urlDecoder.decode((String) parts.get(0));
    String header = new String(headerBytes, Charsets.UTF_8);
    // Only RS256 is accepted, so the header cannot choose another algorithm.
    if (!Intrinsics.areEqual(new JSONObject(header).getString("alg"), "RS256")) {
      ErrorToast.fail("升级签名算法无效");
      return null;
    }

    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    // Strips the PEM markers; the MIME decoder skips line breaks and other characters outside the
    // base64 alphabet, leaving the X.509 key bytes.
    byte[] keyBytes = Base64.getMimeDecoder().decode(
      StringsKt.replace(
        StringsKt.replace(publicKey, "-----BEGIN PUBLIC KEY-----", "", false), "-----END PUBLIC KEY-----", "", false
      )
    );
    PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
    java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    // JWS signs the still-encoded header and payload joined by a dot, as ASCII bytes.
    byte[] signingInput = (parts.get(0) + "." + parts.get(1)).getBytes(Charsets.US_ASCII);
    verifier.update(signingInput);
    if (!verifier.verify(urlDecoder.decode((String) parts.get(2)))) {
      ErrorToast.fail("升级配置签名校验失败");
      return null;
    }

    // The payload is decoded and parsed only after the signature has been verified.
    byte[] payloadBytes = urlDecoder.decode((String) parts.get(1));
    JSONObject payload = new JSONObject(new String(payloadBytes, Charsets.UTF_8));
    if (
      payload.getInt("schemaVersion") != 1
        || !Intrinsics.areEqual(payload.getString("packageName"), packageName)
    ) {
      ErrorToast.fail("升级配置不适用于当前应用");
      return null;
    }

    // Allows 300 s of clock skew and a validity window of at most one day.
    long issuedAt = payload.getLong("iat");
    long expiresAt = payload.getLong("exp");
    if (
      !(issuedAt <= 300 + currentSeconds
        && expiresAt > currentSeconds
        && expiresAt > issuedAt
        && expiresAt - issuedAt <= 86400L)
    ) {
      ErrorToast.fail("升级配置已过期，请联网重新检查");
      return null;
    }

    if (payload.getLong("revision") < minRevision) {
      ErrorToast.fail("收到过期的升级配置");
      return null;
    }

    JSONObject release = payload.optJSONObject("release");
    // A payload without a release is valid and means no update is offered.
    if (release == null) {
      return payload;
    }

    if (
      !Intrinsics.areEqual(release.getString("packageName"), packageName)
        || !Intrinsics.areEqual(release.getString("abi"), "arm64-v8a")
    ) {
      ErrorToast.fail("安装包不适用于当前应用");
      return null;
    }

    long versionCode = release.getLong("versionCode");
    // versionCode must be between 1 and 2100000000.
    if (!(1L <= versionCode && versionCode < 2100000001L)) {
      ErrorToast.fail("升级版本配置无效");
      return null;
    }

    long minSupported = release.getLong("minSupportedVersionCode");
    // minSupported must lie between 0 and versionCode, so a release can never require a version
    // above itself.
    if (!(0L <= minSupported && minSupported <= versionCode)) {
      ErrorToast.fail("升级版本配置无效");
      return null;
    }

    long sizeBytes = release.getLong("sizeBytes");
    // Size must be between 1 byte and 1 GiB (1073741824), and minSdk at least 28.
    if (!(1L <= sizeBytes && sizeBytes < 1073741825L && release.getInt("minSdk") >= 28)) {
      ErrorToast.fail("安装包信息无效");
      return null;
    }

    String sha256 = release.getString("sha256");
    // Lowercase hex only, matching the exact, case-sensitive comparison in verifyApk and the
    // file-name prefix check.
    Pattern shaPattern = Pattern.compile("[a-f0-9]{64}");
    if (!shaPattern.matcher(sha256).matches()) {
      ErrorToast.fail("安装包校验信息无效");
      return null;
    }

    String certificateSha256 = release.getString("certificateSha256");
    Pattern certificatePattern = Pattern.compile("[a-f0-9]{64}");
    if (!certificatePattern.matcher(certificateSha256).matches()) {
      ErrorToast.fail("安装包校验信息无效");
      return null;
    }

    int rolloutPercent = release.getInt("rolloutPercent");
    if (
      !(rolloutPercent >= 0
        && rolloutPercent < 101
        && CollectionsKt.listOf(new String[]{"normal", "important"})
        .contains(release.getString("importance")))
    ) {
      ErrorToast.fail("升级策略无效");
      return null;
    }

    int versionNameLength = release.getString("versionName").length();
    int noteCount = release.getJSONArray("notes").length();
    // versionName must be 1–60 characters, with 1–8 notes of 1–200 characters each.
    if (!(1 <= versionNameLength && versionNameLength < 61 && 1 <= noteCount && noteCount < 9)) {
      ErrorToast.fail("更新说明无效");
      return null;
    }

    int notesLength = release.getJSONArray("notes").length();
    for (int i = 0; i < notesLength; i++) {
      int noteLength = release.getJSONArray("notes").getString(i).length();
      if (1 > noteLength || noteLength >= 201) {
        ErrorToast.fail("Failed requirement.");
        return null;
      }
    }

    return payload;
  }

  public final void startUpdate(ReplyChannel result, Function0 block) {
    // compareAndSet lets exactly one caller claim busy.
    if (!this.busy.compareAndSet(false, true)) {
      result.respond("UPDATE_BUSY", "升级操作正在进行", null);
      return;
    }
    // The block, this manager and the reply channel are handed to a CallbackTask run on the single
    // worker thread.
    this.worker.execute(new CallbackTask(block, this, result, 4));
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Because of erasure the cast is unchecked, so the original throwable propagates unchanged.
    // The return type lets callers write "throw sneakyThrow(e)".
    throw (T) thrown;
  }
}
