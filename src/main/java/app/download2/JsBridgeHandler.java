/*
 * Answers method calls that arrive over a bridge channel, replying through the ReplyChannel passed
 * with each call. The kind field, fixed at construction, picks one group of names: 0 for device
 * identity, 1 for text shared into the app, 2 for task export and download commands, and any other
 * value for runtime info and URL parsing. Identity, shared text and download commands reply on the
 * calling thread, while runtime info and URL parsing are handed to activity.executor inside a
 * CallbackTask that holds the channel. Checked exceptions escaping onMethodCall are rethrown
 * unchanged.
 */
package app.download2;

import android.os.Build;
import android.provider.Settings;

import com.fenbenex.video_harbor.MainActivity;
import app.channel2.ReplyChannel;
import app.webview.CallbackTask;
import app.webview.MapperFunction;
import calls.MethodCall;
import messaging.MethodHandler;

import java.io.File;
import java.security.MessageDigest;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Dispatches bridge method calls, and kind picks which group of method names this instance
 * answers. Any name outside that group is reported as not implemented through replyEmpty().
 */
public final class JsBridgeHandler implements MethodHandler {

    /**
     * Values other than 0, 1 and 2 all fall to the default branch.
     */
    public final int kind;

    public final MainActivity activity;

    public JsBridgeHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, ReplyChannel replyChannel) {
        try {
            switch (this.kind) {
                case 0:
                    // methodCall.method is cast to String as the method name, so a non-string name
                    // throws ClassCastException before any reply is sent.
                    String str = methodCall.method;
                    Set set = MainActivity.allowedCommands;
                    if (!str.equals("getIdentity")) {
                        replyChannel.replyEmpty();
                        return;
                    }
                    MainActivity mainActivity = this.activity;
                    // Read on every call; nothing is cached on the handler.
                    String string = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                    // A null or blank ID, or one equal to the fixed value tested here, gets
                    // device_unavailable instead of an id.
                    if (string == null || StringsKt.isBlank(string) || string.equals("9774d56d682e549c")) {
                        replyChannel.respond("device_unavailable", "无法识别本机，请使用完整的 Android 系统环境。", null);
                        return;
                    }
                    // The reported id is a SHA-256 hash of the package name and the Android ID, never the raw ID.
                    replyChannel.replySuccess(MapsKt.mapOf(new Pair[]{new Pair("id", ArraysKt.joinToString(MessageDigest.getInstance("SHA-256").digest(("fenbenex-device-v1:" + mainActivity.getPackageName() + ":" + string).getBytes(Charsets.UTF_8)), "", "", "", -1, "...", new MapperFunction(11))), new Pair("name", StringsKt.take(Build.MANUFACTURER + " " + Build.MODEL, 80))}));
                    return;
                case 1:
                    String str2 = methodCall.method;
                    Set set2 = MainActivity.allowedCommands;
                    if (!str2.equals("getInitialSharedText")) {
                        replyChannel.replyEmpty();
                        return;
                    }
                    MainActivity mainActivity2 = this.activity;
                    // Reads and then clears the pending text, so only the first call after text
                    // arrives gets it; later calls reply with null until it is set again.
                    String str3 = mainActivity2.pendingSharedText;
                    mainActivity2.pendingSharedText = null;
                    replyChannel.replySuccess(str3);
                    return;
                case 2:
                    String str4 = methodCall.method;
                    Set set3 = MainActivity.allowedCommands;
                    // exportTask is matched before the allowedCommands check, so it runs whether
                    // or not that set lists it.
                    if (str4.equals("exportTask")) {
                        try {
                            MainActivity mainActivity3 = this.activity;
                            DownloadManager downloadCoordinator = mainActivity3.taskManager;
                            if (downloadCoordinator == null) {
                                // Both checks here throw from Intrinsics when the field is unset, and the
                                // catch below turns that into an EXPORT_ERROR reply.
                                Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                                throw null;
                            }
                            // Any exception from this lookup or from the exporter becomes an
                            // EXPORT_ERROR reply with its message, or a fixed fallback text when
                            // the message is null.
                            Pair exportTask = downloadCoordinator.exportTask(MainActivity.getTaskId(methodCall));
                            File file = (File) exportTask.getFirst();
                            String str5 = (String) exportTask.getSecond();
                            DocumentExporter documentExporter = mainActivity3.exportManager;
                            if (documentExporter != null) {
                                // No reply is sent here on success; the channel is passed on to
                                // requestExport.
                                documentExporter.requestExport(file, str5, replyChannel);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("downloadExporter");
                                throw null;
                            }
                        } catch (Exception e) {
                            String message = e.getMessage();
                            replyChannel.respond("EXPORT_ERROR", message == null ? "无法导出此文件。" : message, null);
                            return;
                        }
                    }
                    // Names outside allowedCommands get the not-implemented reply and never reach
                    // DownloadWorker.
                    if (!MainActivity.allowedCommands.contains(str4)) {
                        replyChannel.replyEmpty();
                        return;
                    }
                    // DownloadWorker runs synchronously on this thread, and its return value
                    // becomes the success payload.
                    DownloadWorker downloadWorker = new DownloadWorker(methodCall, this.activity);
                    // IllegalArgumentException and IllegalStateException keep their own codes and
                    // pass their message even when null; any other Throwable, Errors included,
                    // becomes DOWNLOAD_ERROR with a fallback text.
                    try {
                        replyChannel.replySuccess(downloadWorker.invoke());
                    } catch (IllegalArgumentException e) {
                        replyChannel.respond("INVALID_DOWNLOAD_REQUEST", e.getMessage(), null);
                    } catch (IllegalStateException e) {
                        replyChannel.respond("DOWNLOAD_STATE_ERROR", e.getMessage(), null);
                    } catch (Throwable e) {
                        String message = e.getMessage();
                        replyChannel.respond("DOWNLOAD_ERROR", message == null ? "下载服务执行失败。" : message, null);
                    }
                    return;
                default:
                    String str6 = methodCall.method;
                    Set set4 = MainActivity.allowedCommands;
                    if (str6.equals("getRuntimeInfo")) {
                        // Runs as RuntimeInfoTask kind 1 on the executor, so onMethodCall returns
                        // before the Python call runs.
                        RuntimeInfoTask runtimeInfoTask = new RuntimeInfoTask(1, this.activity);
                        this.activity.executor.execute(new CallbackTask(this.activity, runtimeInfoTask, replyChannel, 9));
                        return;
                    }
                    if (!str6.equals("parseUrl")) {
                        replyChannel.replyEmpty();
                        return;
                    }
                    // Unlike the export branch, an unset taskManager here is not caught locally
                    // and leaves through the outer rethrow.
                    DownloadManager downloadCoordinator2 = this.activity.taskManager;
                    if (downloadCoordinator2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("downloadCoordinator");
                        throw null;
                    }
                    // While updates are paused, parsing is refused with UPDATE_REQUIRED before the
                    // URL is checked.
                    if (downloadCoordinator2.isUpdatePaused()) {
                        replyChannel.respond("UPDATE_REQUIRED", "请先完成应用更新", null);
                        return;
                    }
                    // A missing or whitespace-only url gets INVALID_URL; userAgent, referer and
                    // cookies stay optional and are read later by UrlParseTask.
                    String str7 = (String) methodCall.argument("url");
                    if (str7 == null || StringsKt.isBlank(str7)) {
                        replyChannel.respond("INVALID_URL", "缺少待解析的网页地址。", null);
                        return;
                    }
                    // UrlParseTask keeps the method call so it can read the remaining arguments
                    // when it runs on the executor.
                    UrlParseTask urlParseTask = new UrlParseTask(this.activity, str7, methodCall);
                    this.activity.executor.execute(new CallbackTask(this.activity, urlParseTask, replyChannel, 9));
                    return;
            }
        } catch (Throwable thrown) {
            // Rethrows whatever escaped, including checked ones such as NoSuchAlgorithmException
            // from MessageDigest.getInstance, without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the return type only
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
