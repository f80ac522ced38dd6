package app.download2;

import app.download.InfoToast;
import com.fenbenex.video_harbor.MainActivity;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * Task whose work depends on kind. kind 0 and 1 expect a MainActivity as target, and any other
 * kind expects a DownloadCoordinator. A different target type throws ClassCastException.
 */
public final class RuntimeInfoTask implements Function0 {

    public final int kind;

    public final Object target;

    public RuntimeInfoTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        try {
            int kind = this.kind;
            i5.g_2 voidResult = i5.g_2.a;
            Object target = this.target;
            switch (kind) {
                case 0:
                    // Waits up to 30 seconds for pending work on the executor to finish.
                    Future<?> futureSubmit = ((MainActivity) target).executor.submit(new ExecutorDrainTask());
                    try {
                        futureSubmit.get(30L, TimeUnit.SECONDS);
                    } catch (TimeoutException e) {
                        // A timeout cancels the drain without interrupting it and returns null, so
                        // the caller can tell a timeout apart from the void result.
                        futureSubmit.cancel(false);
                        InfoToast.show("解析任务仍在结束，请稍后重试安装");
                        voidResult = null;
                    }
                    return voidResult;
                case 1:
                    MainActivity mainActivity = (MainActivity) target;
                    Set set = MainActivity.allowedMethods;
                    String nativeLibraryDir = mainActivity.getApplicationInfo().nativeLibraryDir;
                    // The Python side gets the full path of libqjs.so in the native library
                    // directory and must return JSON text.
                    JSONObject jSONObject = new JSONObject(mainActivity.getPython().callAttr("runtime_info", new File(nativeLibraryDir, "libqjs.so").getAbsolutePath()).toString());
                    String jsRuntime = MainActivity.jsonStringOrNull("jsRuntime", jSONObject);
                    // The message only says whether jsRuntime is present. The version fields are
                    // passed on even when they are null.
                    boolean hasJsRuntime = jsRuntime != null;
                    return j5.u_2.j0(new i5.b_2[]{new i5.b_2("platform", "android"), new i5.b_2("available", Boolean.TRUE), new i5.b_2("message", hasJsRuntime ? "本地解析运行时已就绪。" : "CPython、yt-dlp 与 EJS 已就绪；YouTube JS runtime 待接入。"), new i5.b_2("pythonVersion", MainActivity.jsonStringOrNull("pythonVersion", jSONObject)), new i5.b_2("ytDlpVersion", MainActivity.jsonStringOrNull("ytDlpVersion", jSONObject)), new i5.b_2("ejsVersion", MainActivity.jsonStringOrNull("ejsVersion", jSONObject)), new i5.b_2("jsRuntime", jsRuntime)});
                default:
                    DownloadCoordinator coordinator = (DownloadCoordinator) target;
                    // Only posts the coordinator work to the main handler and returns at once,
                    // without waiting for it.
                    coordinator.mainHandler.post(new CoordinatorRunnable(coordinator, 2));
                    return voidResult;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
