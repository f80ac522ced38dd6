/*
 * Starts a system create-document request so the user can choose where a local file is exported,
 * with the pending field marking an export in flight. A request records the file and its reply
 * channel in pending before launching the picker. While pending is set, further requests are
 * answered with EXPORT_BUSY. Pending is cleared here only when launching the picker throws.
 */
package app.download2;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.channel2.ReplyChannel;
import com.fenbenex.video_harbor.MainActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DocumentExporter {

    public final Activity activity;

    public final ExecutorService executor;

    public final Handler handler;

    /**
     * Holds the export awaiting the picker's result; non-null means busy, and in this class only
     * the launch-failure path resets it.
     */
    public PendingExport pending;

    public volatile boolean active;

    public DocumentExporter(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
    }

    // Opens the system "save as" picker; only one export may be pending at a time.
    public final void requestExport(File file, String str, ReplyChannel replyChannel) {
        if (this.pending != null) {
            replyChannel.respond("EXPORT_BUSY", "另一个文件正在导出，请稍后再试。", null);
            return;
        }
        // Set before startActivityForResult so that a second call made meanwhile is refused rather
        // than replacing the channel that must get the answer.
        this.pending = new PendingExport(file, replyChannel);
        try {
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType(str);
            intent.putExtra("android.intent.extra.TITLE", file.getName());
            this.activity.startActivityForResult(intent, 8204);
        } catch (Exception unused) {
            this.pending = null;
            replyChannel.respond("EXPORT_UNAVAILABLE", "无法打开系统保存窗口。", null);
        }
    }
}
