/*
 * Routes many unrelated callbacks through one class: each instance keeps a target object and a
 * kind number. Each interface method casts target to the type it expects, and kind picks the
 * branch where a method has more than one. The one-argument onMessage turns a channel reply into a
 * success or failure for a stored Function1, or unpacks a key-event JSON reply. The two-argument
 * onMessage registers host instances and replies with a wrapped result, onMethodCall runs update
 * commands against an UpdateManager, and invoke applies an event to a visitor or view state.
 * Because each method casts target, an instance built with a target of the wrong type for the
 * method later called fails with a ClassCastException.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebStorage;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.Texts;
import app.readonly.PigeonListUtils;
import app.messaging.ChannelHandler;
import app.helpers.ListHelpers;
import events.ConfigUpdate;
import events.DownloadVisitor;
import events.ErrorEvent;
import events.KeyEventSink;
import events.ProgressEvent;
import events.RequestEvent;
import frames.FrameBinder;
import frames.FrameIndexMapper;
import frames.FrameTiming;
import geometry.Anchor;
import input.DeltaEvent;
import input.StateEvent;
import messaging.MessageCallback;
import messaging.MethodHandler;
import messaging.ReleaseHandler;
import app.channel2.ReplyChannel;
import plugin.ChannelMessage;
import calls.MethodCall;
import kotlin.Result;
import result.PigeonResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import source.ResponseSource;
import state.ViewOwner;
import state.ViewState;
import tasks.TaskEvent;
import app.text.StringUtils;
import timing.FrameCallback;
import timing.FrameRegistrar;
import timing.MathUtils;
import app.download2.AppUpdateTask;
import app.download2.DownloadWorker;
import app.download2.UpdateManager;
import app.util.ArrayUtils;
import views.ViewMatcher;

/**
 * matchesAnyClass, onMethodCall and toFrameIndex never read kind, so for them only the type of
 * target matters.
 */
public final class PigeonHandler implements MessageCallback, MethodHandler, FrameRegistrar,
        ViewMatcher, ReleaseHandler, FrameIndexMapper, ChannelHandler {
    /**
     * Cast by each method to what it needs: a Function1, another PigeonHandler, a ChannelMessage,
     * a Class array, a WebViewHostApi, an UpdateManager, a FrameTiming, an event, a List, a
     * ConfigUpdate, a DeltaEvent or an Anchor.
     */
    public final Object target;
    // Selects which of the shared behaviours this instance performs.
    public final int kind;

    /**
     * viewOwner and viewId are not kept. Kind 19 is named by no switch, so every switch takes its
     * default branch; in invoke that branch does nothing beyond its cast and null check.
     */
    public PigeonHandler(ViewOwner viewOwner, Object api, long viewId) {
        this.kind = 19;
        this.target = api;
    }

    /**
     * viewOwner is not stored; only target and kind are kept.
     */
    public PigeonHandler(ViewOwner viewOwner, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public PigeonHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Only anchor is kept, as target. Kind 18 makes invoke copy the anchor's point into a
     * ViewState; source, error and flag are dropped.
     */
    public PigeonHandler(ViewOwner viewOwner, ResponseSource source, Anchor anchor, IOException error, boolean flag) {
        this.kind = 18;
        this.target = anchor;
    }

    @Override
    public void onMessage(Object message) {
        // Kinds 0, 1, 3, 4, 6 and 7 handle the reply to a pigeon_newInstance call and differ only
        // in the channel named in the connection error; every other kind is treated as a key-event
        // reply.
        switch (kind) {
            case 0: {
                Function1 channel = (Function1) target;
                Object value;
                // A reply that is not a List means nothing answered on the channel, so a
                // channel-error failure is built instead.
                if (message instanceof List) {
                    List<?> args = (List<?>) message;
                    // A list of more than one element carries an error as code, message and
                    // details: ["bad-id", "not found", null] becomes a failure with those fields.
                    // A list of one element or none counts as success, and Unit is passed on.
                    if (args.size() > 1) {
                        String code = (String) args.get(0);
                        String error = (String) args.get(1);
                        String details = (String) args.get(2);
                        PigeonException ex = new PigeonException(code, error, details);
                        value = new Result.Failure(ex);
                    } else {
                        value = Unit.INSTANCE;
                    }
                } else {
                    PigeonException ex = new PigeonException(
                            "channel-error",
                            "Unable to establish connection on channel: "
                                    + "'dev.flutter.pigeon.webview_flutter_android.WebSettings.pigeon_newInstance'."
                                    + "",
                            "");
                    value = new Result.Failure(ex);
                }
                // The callback gets a PigeonResult in both cases, so it must test for
                // Result.Failure itself, as DartReleaseCallback does.
                channel.invoke(new PigeonResult(value));
                return;
            }
            // Same handling as kind 0, for the WebStorage channel.
            case 1: {
                Function1 channel = (Function1) target;
                Object value;
                if (message instanceof List) {
                    List<?> args = (List<?>) message;
                    if (args.size() > 1) {
                        String code = (String) args.get(0);
                        String error = (String) args.get(1);
                        String details = (String) args.get(2);
                        PigeonException ex = new PigeonException(code, error, details);
                        value = new Result.Failure(ex);
                    } else {
                        value = Unit.INSTANCE;
                    }
                } else {
                    PigeonException ex = new PigeonException(
                            "channel-error",
                            "Unable to establish connection on channel: "
                                    + "'dev.flutter.pigeon.webview_flutter_android.WebStorage.pigeon_newInstance'."
                                    + "",
                            "");
                    value = new Result.Failure(ex);
                }
                channel.invoke(new PigeonResult(value));
                return;
            }
            // Same handling as kind 0, for the WebView channel.
            case 3: {
                Function1 channel = (Function1) target;
                Object value;
                if (message instanceof List) {
                    List<?> args = (List<?>) message;
                    if (args.size() > 1) {
                        String code = (String) args.get(0);
                        String error = (String) args.get(1);
                        String details = (String) args.get(2);
                        PigeonException ex = new PigeonException(code, error, details);
                        value = new Result.Failure(ex);
                    } else {
                        value = Unit.INSTANCE;
                    }
                } else {
                    PigeonException ex = new PigeonException(
                            "channel-error",
                            "Unable to establish connection on channel: "
                                    + "'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'."
                                    + "",
                            "");
                    value = new Result.Failure(ex);
                }
                channel.invoke(new PigeonResult(value));
                return;
            }
            // Same handling as kind 0, for the WebViewClient channel.
            case 4: {
                Function1 channel = (Function1) target;
                Object value;
                if (message instanceof List) {
                    List<?> args = (List<?>) message;
                    if (args.size() > 1) {
                        String code = (String) args.get(0);
                        String error = (String) args.get(1);
                        String details = (String) args.get(2);
                        PigeonException ex = new PigeonException(code, error, details);
                        value = new Result.Failure(ex);
                    } else {
                        value = Unit.INSTANCE;
                    }
                } else {
                    PigeonException ex = new PigeonException(
                            "channel-error",
                            "Unable to establish connection on channel: "
                                    + "'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'."
                                    + "",
                            "");
                    value = new Result.Failure(ex);
                }
                channel.invoke(new PigeonResult(value));
                return;
            }
            // Same handling as kind 0, for the WebViewPoint channel.
            case 6: {
                Function1 channel = (Function1) target;
                Object value;
                if (message instanceof List) {
                    List<?> args = (List<?>) message;
                    if (args.size() > 1) {
                        String code = (String) args.get(0);
                        String error = (String) args.get(1);
                        String details = (String) args.get(2);
                        PigeonException ex = new PigeonException(code, error, details);
                        value = new Result.Failure(ex);
                    } else {
                        value = Unit.INSTANCE;
                    }
                } else {
                    PigeonException ex = new PigeonException(
                            "channel-error",
                            "Unable to establish connection on channel: "
                                    + "'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'."
                                    + "",
                            "");
                    value = new Result.Failure(ex);
                }
                channel.invoke(new PigeonResult(value));
                return;
            }
            // Same handling as kind 0, for the X509Certificate channel.
            case 7: {
                Function1 channel = (Function1) target;
                Object value;
                if (message instanceof List) {
                    List<?> args = (List<?>) message;
                    if (args.size() > 1) {
                        String code = (String) args.get(0);
                        String error = (String) args.get(1);
                        String details = (String) args.get(2);
                        PigeonException ex = new PigeonException(code, error, details);
                        value = new Result.Failure(ex);
                    } else {
                        value = Unit.INSTANCE;
                    }
                } else {
                    PigeonException ex = new PigeonException(
                            "channel-error",
                            "Unable to establish connection on channel: "
                                    + "'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'."
                                    + "",
                            "");
                    value = new Result.Failure(ex);
                }
                channel.invoke(new PigeonResult(value));
                return;
            }
            default:
                // Here target is another PigeonHandler whose own target is the KeyEventSink, so
                // two levels are unwrapped.
                PigeonHandler self = (PigeonHandler) target;
                boolean handled = false;
                // A null reply, or a JSON object without a boolean "handled", leaves handled
                // false. The sink is still called, so the key event is reported as unhandled
                // rather than dropped.
                if (message != null) {
                    try {
                        JSONObject json = (JSONObject) message;
                        handled = json.getBoolean("handled");
                    } catch (JSONException exception) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: " + exception);
                    }
                }
                ((KeyEventSink) self.target).accept(handled);
        }
    }

    @Override
    public void registerCallback(long timestamp, FrameCallback callback) {
        // Kind 24 binds through bindExact and every other kind through bind; both use the channel
        // of the ChannelMessage target.
        switch (kind) {
            case 24:
                FrameBinder.bindExact(timestamp, callback, ((ChannelMessage) target).channel);
                break;
            default:
                FrameBinder.bind(timestamp, callback, ((ChannelMessage) target).channel);
                break;
        }
    }

    @Override
    public boolean matchesAnyClass(View view) {
        // The view matches if it is an instance of any listed class, subclasses included. An empty
        // array matches nothing, and so does a null view, since isInstance(null) is false.
        Class<?>[] types = (Class<?>[]) target;
        for (Class<?> type : types) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessage(Object message, app.calls.MethodCall call) {
        // Kind 2 registers the single WebStorage instance under the identifier sent from Dart;
        // every other kind registers a new WebViewClientHost built around the handler.
        switch (kind) {
            case 2: {
                WebViewHostApi handler = (WebViewHostApi) target;
                List<?> args = (List<?>) message;
                // The first argument must be a non-null Long, since it is cast and unboxed.
                long identifier = (Long) args.get(0);
                List wrapped;
                try {
                    handler.registrar.instanceManager.addInstance(identifier, WebStorage.getInstance());
                    // Success is answered with a one-element list holding null.
                    wrapped = ListHelpers.singletonListOf(null);
                } catch (Throwable throwable) {
                    // Failures are caught and sent back as a three-element list, so no exception
                    // reaches the channel. A PigeonException keeps its own code, message and
                    // details. Any other Throwable sends its simple class name, its toString, and
                    // a text with its cause and stack trace.
                    if (throwable instanceof PigeonException) {
                        PigeonException ex = (PigeonException) throwable;
                        wrapped = PigeonListUtils.toList(new Object[] {
                                ex.code,
                                ex.message,
                                ex.details
                        });
                    } else {
                        wrapped = PigeonListUtils.toList(new String[] {
                                throwable.getClass().getSimpleName(),
                                throwable.toString(),
                                Texts.concat(
                                        "Cause: ",
                                        throwable.getCause(),
                                        ", Stacktrace: ",
                                        Log.getStackTraceString(throwable))
                        });
                    }
                }
                // The reply is sent exactly once on both the success and the failure path.
                call.reply(wrapped);
                break;
            }
            default: {
                WebViewHostApi handler = (WebViewHostApi) target;
                List<?> args = (List<?>) message;
                long identifier = (Long) args.get(0);
                List wrapped;
                try {
                    // Unlike the WebStorage branch, each call builds a fresh WebViewClientHost.
                    handler.registrar.instanceManager.addInstance(identifier, new WebViewClientHost(handler));
                    wrapped = ListHelpers.singletonListOf(null);
                } catch (Throwable throwable) {
                    if (throwable instanceof PigeonException) {
                        PigeonException ex = (PigeonException) throwable;
                        wrapped = PigeonListUtils.toList(new Object[] {
                                ex.code,
                                ex.message,
                                ex.details
                        });
                    } else {
                        wrapped = PigeonListUtils.toList(new String[] {
                                throwable.getClass().getSimpleName(),
                                throwable.toString(),
                                Texts.concat(
                                        "Cause: ",
                                        throwable.getCause(),
                                        ", Stacktrace: ",
                                        Log.getStackTraceString(throwable))
                        });
                    }
                }
                call.reply(wrapped);
                break;
            }
        }
    }

    @Override
    public void onMethodCall(MethodCall call, ReplyChannel reply) {
        // The getClass() call has no effect except to throw NullPointerException at once when
        // target is null.
        UpdateManager owner = (UpdateManager) target;
        owner.getClass();
        String method = call.method;
        // A stored sessionId of 0 or more means a system install session is open, so check and
        // download are refused with UPDATE_BUSY. -1 is the default when no id is stored.
        if (ArrayUtils.asList(new String[] {
                "check",
                "download"
        }).contains(method) && owner.prefs.getInt("sessionId", -1) >= 0) {
            reply.respond("UPDATE_BUSY", "请先完成或取消系统安装", null);
            return;
        }
        switch (call.method) {
            case "check":
                owner.startUpdate(reply, new AppUpdateTask(owner, 0));
                return;
            case "install":
                // install is refused while busy is set, before any other check.
                if (owner.busy.get()) {
                    reply.respond("UPDATE_BUSY", "升级操作正在进行", null);
                    return;
                }
                // A pending confirmation intent is started only when paused is true, and it is
                // cleared first so it is launched at most once.
                Intent installIntent = owner.confirmationIntent;
                if (installIntent != null && owner.paused) {
                    owner.confirmationIntent = null;
                    owner.activity.startActivity(installIntent);
                    reply.replySuccess(owner.getStatus());
                    return;
                }
                // This second sessionId check is reached only when no confirmation intent was
                // launched, so an open session still blocks a fresh install.
                if (owner.prefs.getInt("sessionId", -1) >= 0) {
                    reply.respond("UPDATE_BUSY", "请先完成或取消系统安装", null);
                    return;
                }
                // From here on paused must be true; otherwise the reply is UPDATE_ERROR.
                if (!owner.paused) {
                    reply.respond("UPDATE_ERROR", "请回到应用后安装更新", null);
                    return;
                }
                // Without install permission, stage becomes "permission" and the unknown-sources
                // settings screen for this package opens. The reply is the new status, or
                // UPDATE_ERROR if the activity cannot start, and notifyState runs in both cases.
                if (!owner.activity.getPackageManager().canRequestPackageInstalls()) {
                    owner.stage = "permission";
                    owner.message = "请允许 FenbeNex 安装应用更新，返回后再次点击安装";
                    try {
                        owner.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + owner.activity.getPackageName())));
                        reply.replySuccess(owner.getStatus());
                    } catch (Exception ex) {
                        reply.respond("UPDATE_ERROR", "无法打开安装授权设置，请在系统设置中允许安装未知应用", null);
                    }
                    owner.notifyState();
                    return;
                }
                // check and install both go through startUpdate with an AppUpdateTask; check
                // passes 0 and install passes 2.
                owner.startUpdate(reply, new AppUpdateTask(owner, 2));
                return;
            case "pause":
                // pause only sets the started flag and replies with null.
                owner.started.set(true);
                reply.replySuccess(null);
                return;
            case "state":
                // The state is refreshed only when no update is running. The current status is
                // then pushed and returned either way.
                if (!owner.busy.get()) {
                    owner.refreshState(false);
                }
                owner.pushState();
                reply.replySuccess(owner.getStatus());
                return;
            case "download":
                // The DownloadWorker is given the method call itself, not just its result channel.
                owner.startUpdate(reply, new DownloadWorker(owner, call, 0));
                return;
            case "configureDebug":
                // Debug configuration is refused unless the owner is debuggable.
                if (!owner.debuggable) {
                    reply.respond("UPDATE_ERROR", "正式版不能更改升级信任配置", null);
                    return;
                }
                // Each of endpoint and publicKey is applied only when present and not blank. An
                // endpoint of "  " leaves checkUrl unchanged, so a missing or blank value never
                // clears a stored one.
                String endpoint = (String) call.argument("endpoint");
                if (endpoint != null) {
                    if (StringUtils.isBlank(endpoint)) {
                        endpoint = null;
                    }
                    String value = endpoint;
                    if (value != null) {
                        owner.checkUrl = value;
                    }
                }
                String publicKey = (String) call.argument("publicKey");
                if (publicKey != null) {
                    String value = StringUtils.isBlank(publicKey) ? null : publicKey;
                    if (value != null) {
                        owner.publicKeyPem = value;
                    }
                }
                // verifiedPayload is dropped after every accepted configureDebug call, even one
                // that changes nothing, before the token is reloaded and the state pushed.
                owner.verifiedPayload = null;
                owner.loadStoredToken();
                owner.pushState();
                reply.replySuccess(owner.getStatus());
                return;
            default:
                // Unknown method names get an empty reply rather than an error.
                reply.replyEmpty();
        }
    }

    @Override
    public long toFrameIndex(long timeMicros) {
        // Maps microseconds to a frame index as time × scale / 1,000,000, truncated, then clamped
        // to 0..frameCount-1. With scale 30, 1,500,000 µs gives 45, and with frameCount 40 that
        // clamps to 39; negative times give 0.
        FrameTiming timing = (FrameTiming) target;
        long scaled = timeMicros * timing.scale / 1000000L;
        return MathUtils.clamp(scaled, 0L, timing.frameCount - 1L);
    }

    @Override
    public void invoke(Object value) {
        // Kinds 8 to 13 pass the stored event to the matching DownloadVisitor method, and kinds 16
        // to 18 change the ViewState passed in.
        switch (kind) {
            case 8: {
                RequestEvent event = (RequestEvent) target;
                DownloadVisitor visitor = (DownloadVisitor) value;
                visitor.visitRequest(event);
                break;
            }
            case 9: {
                ProgressEvent event = (ProgressEvent) target;
                DownloadVisitor visitor = (DownloadVisitor) value;
                visitor.visitProgress(event);
                break;
            }
            case 10: {
                TaskEvent event = (TaskEvent) target;
                DownloadVisitor visitor = (DownloadVisitor) value;
                visitor.visitTask(event);
                break;
            }
            case 11: {
                StateEvent event = (StateEvent) target;
                DownloadVisitor visitor = (DownloadVisitor) value;
                // A StateEvent is visited as a request, through its request's payload, rather than
                // through a method of its own.
                visitor.visitRequest(event.request.payload);
                break;
            }
            case 12: {
                ErrorEvent event = (ErrorEvent) target;
                DownloadVisitor visitor = (DownloadVisitor) value;
                visitor.visitError(event);
                break;
            }
            case 13: {
                List events = (List) target;
                DownloadVisitor visitor = (DownloadVisitor) value;
                visitor.visitBatch(events);
                break;
            }
            case 16: {
                ConfigUpdate config = (ConfigUpdate) target;
                ViewState view = (ViewState) value;
                // The whole config is replaced, not merged.
                view.config = config;
                break;
            }
            case 17: {
                DeltaEvent delta = (DeltaEvent) target;
                ViewState view = (ViewState) value;
                // The deltas add to the current offsets, so repeated invocations add up: deltas of
                // 3 and 4 give an offset 7 larger than at the start.
                view.offsetX += delta.deltaX;
                view.offsetY += delta.deltaY;
                break;
            }
            case 18: {
                Anchor anchor = (Anchor) target;
                ViewState view = (ViewState) value;
                // Only a null check; a null value throws before the anchor point is copied.
                view.getClass();
                view.anchorPoint = anchor.point;
                break;
            }
            default: {
                // Other kinds, such as 19, change nothing. The only effect is to throw when value
                // is null or not a ViewState.
                ViewState view = (ViewState) value;
                view.getClass();
                break;
            }
        }
    }
}
