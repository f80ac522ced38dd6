/*
 * Runs one of three jobs when invoked, chosen by kind, with target cast to the type that job
 * needs. Kind 0 waits for the MainActivity executor to drain, kind 1 asks the Python module for
 * runtime versions and returns a map for the bridge, and any other kind posts a CoordinatorAction
 * to the DownloadManager's main handler. Failures, checked ones included, are rethrown unchanged
 * through sneakyThrow.
 */
package app.download2;

import app.download.StateErrors;
import com.fenbenex.video_harbor.MainActivity;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.functions.Function0;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

public final class RuntimeInfoTask implements Function0 {

    /**
     * Also fixes target's required type: MainActivity for 0 and 1, DownloadManager otherwise; a
     * wrong pair fails with ClassCastException.
     */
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
            Unit voidResult = Unit.INSTANCE;
            Object target = this.target;
            switch (kind) {
                case 0:
                    // Waits up to 30 seconds for pending work on the executor to finish.
                    Future<?> futureSubmit = ((MainActivity) target).executor.submit(new ExecutorDrainTask());
                    try {
                        // If the drain task fails or the wait is interrupted, that exception
                        // leaves through sneakyThrow.
                        futureSubmit.get(30L, TimeUnit.SECONDS);
                    } catch (TimeoutException e) {
                        // On timeout the drain task is cancelled without interrupting it; if
                        // StateErrors.fail returns, the result becomes null instead of Unit.
                        futureSubmit.cancel(false);
                        StateErrors.fail("解析任务仍在结束，请稍后重试安装");
                        voidResult = null;
                    }
                    return voidResult;
                case 1:
                    MainActivity mainActivity = (MainActivity) target;
                    Set set = MainActivity.allowedCommands;
                    String nativeLibraryDir = mainActivity.getApplicationInfo().nativeLibraryDir;
                    JSONObject jSONObject = new JSONObject(mainActivity.getPythonModule().callAttr("runtime_info", new File(nativeLibraryDir, "libqjs.so").getAbsolutePath()).toString());
                    String jsRuntime = MainActivity.optTrimmedString("jsRuntime", jSONObject);
                    // The message depends only on whether jsRuntime is present; version fields are
                    // passed on as optTrimmedString returns them, null included.
                    boolean hasJsRuntime = jsRuntime != null;
                    return MapsKt.mapOf(new Pair[]{new Pair("platform", "android"), new Pair("available", Boolean.TRUE), new Pair("message", hasJsRuntime ? "本地解析运行时已就绪。" : "CPython、yt-dlp 与 EJS 已就绪；YouTube JS runtime 待接入。"), new Pair("pythonVersion", MainActivity.optTrimmedString("pythonVersion", jSONObject)), new Pair("ytDlpVersion", MainActivity.optTrimmedString("ytDlpVersion", jSONObject)), new Pair("ejsVersion", MainActivity.optTrimmedString("ejsVersion", jSONObject)), new Pair("jsRuntime", jsRuntime)});
                default:
                    DownloadManager coordinator = (DownloadManager) target;
                    // Posts the action and returns Unit at once, without waiting for it to run.
                    coordinator.mainHandler.post(new CoordinatorAction(coordinator, 2));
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
