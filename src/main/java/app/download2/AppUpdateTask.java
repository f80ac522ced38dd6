/*
 * Runs one of three update jobs against a shared UpdateManager, chosen by kind each time it is
 * invoked as a Kotlin Function0. Kind 0 checks for an update and returns the manager's status, and
 * kind 1 may set the manager's started flag during a download. Any other kind installs the
 * release. That path re-checks, verifies the APK, pauses downloads through the host, records the
 * session in preferences, streams the file into a PackageInstaller session and commits it with a
 * broadcast receiver as the result target. Any failure on that path resets the host's installing
 * flag and rethrows.
 */
package app.download2;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.fenbenex.video_harbor.AppUpdateInstallReceiver;

import kotlin.jvm.internal.Intrinsics;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import kotlin.jvm.functions.Function0;
import org.json.JSONObject;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

public final class AppUpdateTask implements Function0<Object> {
    /**
     * 0 checks, 1 inspects the active network during a download, and any other value installs; see
     * invoke.
     */
    public final int kind;
    public final UpdateManager manager;

    public AppUpdateTask(UpdateManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    UpdateManager updateManager = this.manager;
                    updateManager.checkForUpdate();
                    return updateManager.getStatus();
                }
                case 1: {
                    UpdateManager updateManager2 = this.manager;
                    // Sets started only when stage is exactly "downloading" and diagnostics
                    // returns null for the inverted strictTls argument; in every other case this
                    // branch does nothing and returns Unit.
                    if (Intrinsics.areEqual(updateManager2.stage, "downloading") && updateManager2.diagnostics.activeNetwork(!updateManager2.strictTls) == null) {
                        updateManager2.started.set(true);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    UpdateManager updateManager3 = this.manager;
                    try {
                        try {
                            updateManager3.checkForUpdate();
                        } catch (Exception e) {
                            // a failed check is tolerated while an install session already exists
                            if (updateManager3.currentPayload() == null) {
                                throw e;
                            }
                        }
                        // The release is read after the check, so the install targets whatever the
                        // check left current; null ends the install with an IllegalStateException
                        // carrying a user-facing message.
                        JSONObject pendingUpdate = updateManager3.availableRelease();
                        if (pendingUpdate == null) {
                            throw new IllegalStateException("\u66f4\u65b0\u5df2\u64a4\u56de\uff0c\u8bf7\u91cd\u65b0\u68c0\u67e5");
                        }
                        File fileApkFileFor = updateManager3.apkFileFor(pendingUpdate);
                        // A missing or non-regular file stops the install before any manager or
                        // preference state is changed.
                        if (!fileApkFileFor.isFile()) {
                            throw new IllegalArgumentException("\u8bf7\u5148\u4e0b\u8f7d\u66f4\u65b0");
                        }
                        try {
                            updateManager3.verifyApk(fileApkFileFor, pendingUpdate);
                        } catch (Exception e4) {
                            // Deletes the file before rethrowing, so a file that failed
                            // verification is not reused by a later attempt.
                            fileApkFileFor.delete();
                            throw e4;
                        }
                        updateManager3.stage = "preparing";
                        updateManager3.message = "\u6b63\u5728\u4fdd\u5b58\u4e0b\u8f7d\u4efb\u52a1";
                        updateManager3.notifyState();
                        // Downloads are paused and persisted before any session exists. After
                        // configStore runs, paused must be true and closed false, or the install
                        // aborts with a message to the user.
                        updateManager3.host.pauseAllAndPersist();
                        updateManager3.configStore.invoke();
                        if (!updateManager3.paused || updateManager3.closed) {
                            throw new IllegalStateException("\u8bf7\u56de\u5230\u5e94\u7528\u540e\u91cd\u65b0\u70b9\u51fb\u5b89\u88c5");
                        }
                        PackageInstaller packageInstaller = updateManager3.activity.getPackageManager().getPackageInstaller();
                        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                        sessionParams.setAppPackageName(updateManager3.activity.getPackageName());
                        // The exact size is declared up front so the installer can reserve space;
                        // it matches the length passed to openWrite below.
                        sessionParams.setSize(fileApkFileFor.length());
                        int sdkInt = Build.VERSION.SDK_INT;
                        // Applied only from API 31; on older releases the params are used as
                        // built.
                        if (sdkInt >= 31) {
                            io.flutter.plugin.platform.InstallSessionParams.skipUserAction(sessionParams);
                        }
                        int createSession = packageInstaller.createSession(sessionParams);
                        try {
                            // commit() writes synchronously and reports success, so the session id
                            // and target versionCode are on disk before any bytes are written, and
                            // a stale installResult is cleared. A false return, or a JSONException
                            // when versionCode is missing, lands in the catch below, which
                            // abandons the new session.
                            if (!updateManager3.prefs.edit().putInt("sessionId", createSession)
                                    .putLong("installVersion", pendingUpdate.getLong("versionCode"))
                                    .remove("installResult").commit()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            PackageInstaller.Session sessionOpenSession = packageInstaller.openSession(createSession);
                            try {
                                FileInputStream fileInputStream = new FileInputStream(fileApkFileFor);
                                try {
                                    // The whole file is written as one entry named base.apk,
                                    // starting at offset 0 and sized by its known length.
                                    OutputStream outputStreamOpenWrite = sessionOpenSession.openWrite("base.apk", 0L, fileApkFileFor.length());
                                    try {
                                        // Copies with an 8192-byte buffer, then fsync forces the
                                        // written bytes to storage before the session is
                                        // committed.
                                        ByteStreamsKt.copyTo(fileInputStream, outputStreamOpenWrite, 8192);
                                        sessionOpenSession.fsync(outputStreamOpenWrite);
                                    } catch (Throwable writeFailure) {
                                        // On failure the stream is closed with the original error
                                        // kept as the primary one, and then that error is
                                        // rethrown. On success the stream is closed normally
                                        // below.
                                        CloseableKt.closeFinally(outputStreamOpenWrite, writeFailure);
                                        throw writeFailure;
                                    }
                                    outputStreamOpenWrite.close();
                                } catch (Throwable readFailure) {
                                    CloseableKt.closeFinally(fileInputStream, readFailure);
                                    throw readFailure;
                                }
                                fileInputStream.close();
                                Intent intent = new Intent(updateManager3.activity, AppUpdateInstallReceiver.class)
                                        .setAction(updateManager3.activity.getPackageName() + ".APP_UPDATE_RESULT");
                                // From API 31 a PendingIntent must declare its mutability; mutable
                                // lets the installer add its result extras to the broadcast.
                                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                                // intent.
                                int flags = (sdkInt >= 31 ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
                                // The session id doubles as the request code, so each session gets
                                // its own PendingIntent.
                                IntentSender intentSender = PendingIntent.getBroadcast(updateManager3.activity, createSession,
                                        intent, flags).getIntentSender();
                                // Stage is published as installing before commit, because commit
                                // returns at once and the result is delivered later through the
                                // broadcast.
                                updateManager3.stage = "installing";
                                updateManager3.notifyState();
                                sessionOpenSession.commit(intentSender);
                            } catch (Throwable sessionFailure) {
                                CloseableKt.closeFinally(sessionOpenSession, sessionFailure);
                                throw sessionFailure;
                            }
                            sessionOpenSession.close();
                        } catch (Exception e3) {
                            try {
                                // Errors from abandoning are swallowed so the original failure is
                                // what propagates. The stored sessionId is then removed so no dead
                                // session stays recorded.
                                packageInstaller.abandonSession(createSession);
                            } catch (Throwable ignored) {
                            }
                            updateManager3.prefs.edit().remove("sessionId").apply();
                            throw e3;
                        }
                        return updateManager3.getStatus();
                    } catch (Exception e5) {
                        DownloadManager coordinator = updateManager3.host;
                        // Every failure on the install path, including the early file and release
                        // checks, clears installing and posts CoordinatorAction kind 2 to the main
                        // handler before rethrowing.
                        coordinator.installing = false;
                        coordinator.mainHandler.post(new CoordinatorAction(coordinator, 2));
                        throw e5;
                    }
                }
            }
        } catch (Throwable undeclared) {
            // Every throwable, checked ones included, leaves invoke unchanged rather than wrapped.
            throw sneakyThrow(undeclared);
        }
    }

    // rethrows checked exceptions unchanged, since invoke() declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
