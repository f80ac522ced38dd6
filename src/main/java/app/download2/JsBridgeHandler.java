package app.download2;

import android.os.Build;
import android.provider.Settings;

import com.fenbenex.video_harbor.MainActivity;
import tasks.ByteMapper;
import tasks.CallbackTask;

import java.io.File;
import java.security.MessageDigest;
import java.util.Set;

/**
 * Dispatches bridge method calls, and kind picks which group of method names this instance
 * answers. Any name outside that group is reported as not implemented through b().
 */
public final class JsBridgeHandler implements w4.n_2 {

    public final int kind;

    public final MainActivity activity;

    public JsBridgeHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void g(m2.y_2 methodCall, g4.f_2 replyChannel) {
        try {
            switch (this.kind) {
                case 0:
                    // methodCall.l is cast to String as the method name, so a non-string name
                    // throws ClassCastException before any reply is sent.
                    String str = (String) methodCall.l;
                    Set set = MainActivity.allowedMethods;
                    if (!str.equals("getIdentity")) {
                        replyChannel.b();
                        return;
                    }
                    MainActivity mainActivity = this.activity;
                    String string = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                    // A null or blank Android ID, or this one fixed value, is treated as
                    // unidentifiable, and the caller gets an error instead of a hash.
                    if (string == null || z5.d_2.t(string) || string.equals("9774d56d682e549c")) {
                        replyChannel.a("device_unavailable", "无法识别本机，请使用完整的 Android 系统环境。", null);
                        return;
                    }
                    // The reported id is a SHA-256 hash of the package name and the Android ID, never the raw ID.
                    replyChannel.d(j5.u_2.j0(new i5.b_2[]{new i5.b_2("id", j5.h_2.R(MessageDigest.getInstance("SHA-256").digest(("fenbenex-device-v1:" + mainActivity.getPackageName() + ":" + string).getBytes(z5.a_2.a)), "", new ByteMapper(11), 30)), new i5.b_2("name", z5.d_2.y(Build.MANUFACTURER + " " + Build.MODEL, 80))}));
                    return;
                case 1:
                    String str2 = (String) methodCall.l;
                    Set set2 = MainActivity.allowedMethods;
                    if (!str2.equals("getInitialSharedText")) {
                        replyChannel.b();
                        return;
                    }
                    MainActivity mainActivity2 = this.activity;
                    // The shared text is read and cleared in one step, so a second call returns
                    // null until new text arrives.
                    String str3 = mainActivity2.pendingSharedText;
                    mainActivity2.pendingSharedText = null;
                    replyChannel.d(str3);
                    return;
                case 2:
                    String str4 = (String) methodCall.l;
                    Set set3 = MainActivity.allowedMethods;
                    // exportTask is checked before the allowedMethods test, so it is answered even
                    // if the set does not list it.
                    if (str4.equals("exportTask")) {
                        try {
                            MainActivity mainActivity3 = this.activity;
                            DownloadCoordinator downloadCoordinator = mainActivity3.downloadCoordinator;
                            if (downloadCoordinator == null) {
                                // Both checks here throw from c() when the field is unset, and the
                                // catch below turns that into an EXPORT_ERROR reply.
                                u5.f_2.c("downloadCoordinator");
                                throw null;
                            }
                            i5.b_2 exportTask = downloadCoordinator.exportTask(MainActivity.taskIdOf(methodCall));
                            File file = (File) exportTask.i;
                            String str5 = (String) exportTask.l;
                            DocumentExporter documentExporter = mainActivity3.downloadExporter;
                            if (documentExporter != null) {
                                documentExporter.startExport(file, str5, replyChannel);
                                return;
                            } else {
                                u5.f_2.c("downloadExporter");
                                throw null;
                            }
                        } catch (Exception e) {
                            String message = e.getMessage();
                            // When the exception has no message, a fixed fallback text is sent
                            // instead.
                            replyChannel.a("EXPORT_ERROR", message == null ? "无法导出此文件。" : message, null);
                            return;
                        }
                    }
                    if (!MainActivity.allowedMethods.contains(str4)) {
                        replyChannel.b();
                        return;
                    }
                    // The worker runs on the calling thread, and its return value is the reply.
                    // The catch clauses are ordered from narrow to broad, so argument and state
                    // errors each get their own code.
                    DownloadWorker downloadWorker = new DownloadWorker(methodCall, this.activity);
                    try {
                        replyChannel.d(downloadWorker.invoke());
                    } catch (IllegalArgumentException e) {
                        replyChannel.a("INVALID_DOWNLOAD_REQUEST", e.getMessage(), null);
                    } catch (IllegalStateException e) {
                        replyChannel.a("DOWNLOAD_STATE_ERROR", e.getMessage(), null);
                    } catch (Throwable e) {
                        String message = e.getMessage();
                        replyChannel.a("DOWNLOAD_ERROR", message == null ? "下载服务执行失败。" : message, null);
                    }
                    return;
                default:
                    String str6 = (String) methodCall.l;
                    Set set4 = MainActivity.allowedMethods;
                    // Runtime info runs on the executor, and the CallbackTask delivers its result
                    // to replyChannel later.
                    if (str6.equals("getRuntimeInfo")) {
                        RuntimeInfoTask runtimeInfoTask = new RuntimeInfoTask(1, this.activity);
                        this.activity.executor.execute(new CallbackTask(this.activity, runtimeInfoTask, replyChannel, 9));
                        return;
                    }
                    if (!str6.equals("parseUrl")) {
                        replyChannel.b();
                        return;
                    }
                    DownloadCoordinator downloadCoordinator2 = this.activity.downloadCoordinator;
                    if (downloadCoordinator2 == null) {
                        u5.f_2.c("downloadCoordinator");
                        throw null;
                    }
                    // While updates are paused, parseUrl is refused before the URL argument is
                    // read.
                    if (downloadCoordinator2.isUpdatePaused()) {
                        replyChannel.a("UPDATE_REQUIRED", "请先完成应用更新", null);
                        return;
                    }
                    String str7 = (String) methodCall.J("url");
                    // Null and blank URLs are both rejected before any work is queued.
                    if (str7 == null || z5.d_2.t(str7)) {
                        replyChannel.a("INVALID_URL", "缺少待解析的网页地址。", null);
                        return;
                    }
                    UrlParseTask urlParseTask = new UrlParseTask(this.activity, str7, methodCall);
                    this.activity.executor.execute(new CallbackTask(this.activity, urlParseTask, replyChannel, 9));
                    return;
            }
        } catch (Throwable thrown) {
            // Any checked exception, such as from the SHA-256 lookup, is rethrown unchanged
            // instead of wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
