/*
 * Reacts to status broadcasts for an app-update install session. A broadcast counts only when its
 * session ID equals the one stored in the "app-updates" preferences. A final status clears that ID
 * and saves a result message. If the UpdateManager is still reachable through its static weak
 * reference, its stage, message and confirmation intent are then updated. A final status also
 * clears the download manager's installing flag, and success triggers a refresh and push.
 */
package com.fenbenex.video_harbor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import app.download2.DownloadManager;
import app.download2.CoordinatorAction;
import app.download2.UpdateManager;

import kotlin.Result;
import kotlin.Unit;

import result.PigeonResult;

/** 接收安装会话状态，驱动状态缓存、安装确认流程和联动刷新。 */
public final class AppUpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        int expectedSessionId = prefs.getInt("sessionId", -1);
        // The two defaults differ (-1 when nothing is stored, -2 when the intent lacks the extra),
        // so a broadcast without a session ID never matches when no session is stored.
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2);
        if (sessionId != expectedSessionId) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // commit writes synchronously, so the saved result survives even when no manager is
            // alive to update below.
            prefs.edit()
                .remove("sessionId")
                .putString("installResult", status == PackageInstaller.STATUS_SUCCESS ? "安装成功" : "安装未完成，请重试")
                .commit();
        }
        UpdateManager manager = (UpdateManager) UpdateManager.instance.get();
        if (manager == null) return;
        int installStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (installStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            manager.stage = "confirmation";
            manager.message = "请在系统页面确认安装";
            // MainActivity sets paused to true in onResume and false in onPause, so the system
            // confirmation screen opens only while the activity is resumed and not closed.
            // Otherwise the intent is just kept in confirmationIntent.
            if (confirmIntent != null && manager.paused && !manager.closed) {
                Object launchResult;
                try {
                    manager.activity.startActivity(confirmIntent);
                    launchResult = Unit.INSTANCE;
                } catch (Throwable error) {
                    launchResult = new Result.Failure(error);
                }
                if (PigeonResult.unwrap(launchResult) != null) manager.confirmationIntent = confirmIntent;
            } else {
                manager.confirmationIntent = confirmIntent;
            }
        } else {
            manager.confirmationIntent = null;
            manager.stage = installStatus == PackageInstaller.STATUS_SUCCESS ? "installing" : "ready";
            manager.message = installStatus == PackageInstaller.STATUS_SUCCESS
                ? "正在确认安装结果"
                : "安装未完成，可重试；原有文件仍保留";
            DownloadManager taskManager = manager.host;
            taskManager.installing = false;
            taskManager.mainHandler.post(new CoordinatorAction(taskManager, 2));
            if (installStatus == PackageInstaller.STATUS_SUCCESS) {
                manager.refreshState(false);
                manager.pushState();
            }
        }
        manager.notifyState();
    }
}
