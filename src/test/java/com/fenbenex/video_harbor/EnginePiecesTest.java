/*
 * Tests engine and plugin helpers one at a time under Robolectric. Each helper is built directly,
 * usually with a kind number that picks its behaviour, and the results are checked through the
 * shared seen list, logs or Robolectric shadows. The tests cover display listener fan-out and the
 * vsync period, key-event replies, replies moved to the main thread, restoration replies, inset
 * editing, biometric callbacks, read-only list views, view matching, frame indexes and alarm
 * scheduling. JUnit creates a new instance for each test, so seen starts empty every time.
 */
package com.fenbenex.video_harbor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import app.channel2.AuthListener;
import app.channel2.BiometricAuthCallback;
import app.channel2.ReplyChannel;
import app.insets.WindowInsetsHelper;
import app.readonly.AbstractReadOnlyList;
import app.readonly.IndexedSource;
import app.readonly.ReadOnlyIterator;
import app.readonly.ReadOnlySubList;
import app.webview.DisplayListenerDispatcher;
import app.webview.ErrorToast;
import app.webview.PigeonHandler;
import app.webview.ProcessingStep;
import frames.FrameTiming;
import io.flutter.view.VsyncWaiter;
import messenger.CodecHolder;
import messenger.MethodCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EnginePiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records callback results in arrival order; each test asserts the exact sequence.
     */
    private final List<Object> seen = new ArrayList<>();

    @Test
    public void vsyncPeriodFollowsDisplayZeroAndKindZeroFansOut() {
        DisplayManager dm = context.getSystemService(DisplayManager.class);
        shadowOf(dm.getDisplay(0)).setRefreshRate(120f);
        VsyncWaiter vsync = new VsyncWaiter(new VsyncWaiter.FlutterJNI());
        new DisplayListenerDispatcher(vsync, dm, 1).onDisplayChanged(7);
        // A change on display 7 leaves the period unset at -1; only display 0 updates it.
        assertEquals(-1, vsync.refreshPeriodNanos);
        new DisplayListenerDispatcher(vsync, dm, 1).onDisplayChanged(0);
        // 1,000,000,000 ns / 120 Hz = 8,333,333.3, truncated to 8,333,333, and the rate itself
        // reaches the JNI object.
        assertEquals(8_333_333L, vsync.refreshPeriodNanos);
        assertEquals(120f, vsync.flutterJNI.refreshRateFPS, 0f);

        DisplayManager.DisplayListener listener = new DisplayManager.DisplayListener() {
            public void onDisplayAdded(int id) { seen.add("+" + id); }
            public void onDisplayRemoved(int id) { seen.add("-" + id); }
            public void onDisplayChanged(int id) { seen.add("~" + id); }
        };
        // Kind 0 forwards to a list that holds the same listener twice, so every forwarded event
        // is recorded twice.
        DisplayListenerDispatcher fan = new DisplayListenerDispatcher(new ArrayList<>(Arrays.asList(listener, listener)), dm, 0);
        fan.onDisplayAdded(0);
        fan.onDisplayChanged(0);
        fan.onDisplayChanged(9);
        fan.onDisplayRemoved(0);
        // The change on display 9 is not passed on; adds, removes and changes on display 0 are.
        assertEquals(Arrays.asList("+0", "+0", "~0", "~0", "-0", "-0"), seen);
    }

    @Test
    public void keyEventReplyReachesTheSink() throws Exception {
        for (Object reply : new Object[]{new JSONObject("{\"handled\":true}"), null, new JSONObject("{}")}) {
            // The kind 5 handler wraps a kind 0 handler around the sink, and each reply passes
            // through both.
            new PigeonHandler(5, new PigeonHandler(0, (events.KeyEventSink) seen::add)).onMessage(reply);
        }
        // Only {"handled":true} yields true; a null reply and an empty object both yield false.
        assertEquals(Arrays.asList(true, false, false), seen);
        // The first log entry under this tag reports the unpacking failure.
        assertTrue(ShadowLog.getLogsForTag("KeyEventChannel").get(0).msg.startsWith("Unable to unpack JSON message"));
    }

    @Test
    public void resultFromAnyThreadArrivesOnMainAndRestorationStoresBytes() throws Exception {
        CodecHolder channel = new CodecHolder(MethodCodec.INSTANCE);
        // The kind 2 channel records whether it runs on the main thread, then the decoded reply,
        // the error as code:message, or "empty" for a null reply.
        ReplyChannel engine = new ReplyChannel(2, new methodcall.MethodCall(channel, null), (reply.ResultCallback) reply -> {
            seen.add(Thread.currentThread() == getMainLooper().getThread());
            try {
                seen.add(reply == null ? "empty" : MethodCodec.INSTANCE.decodeEnvelope(reply));
            } catch (MethodCodec.ChannelError e) {
                seen.add(e.code + ":" + e.getMessage());
            }
        });
        ReplyChannel anyThread = new ReplyChannel(engine);
        Thread worker = new Thread(() -> {
            anyThread.replySuccess("ok");
            anyThread.respond("bad", "broken", null);
            anyThread.replyEmpty();
        });
        worker.start();
        worker.join();
        // The worker's three replies were only posted, so nothing has run before the main looper
        // idles.
        assertTrue(seen.isEmpty());
        shadowOf(getMainLooper()).idle();
        // Each reply was delivered on the main thread, in the order the worker sent them.
        assertEquals(Arrays.asList(true, "ok", true, "bad:broken", true, "empty"), seen);

        restoration.ByteHolder holder = new restoration.ByteHolder();
        byte[] bytes = {1, 2};
        new ReplyChannel(1, holder, bytes).replySuccess(null);
        // Kind 1 stores the same array instance in the holder, not a copy.
        assertSame(bytes, holder.data);
        new ReplyChannel(1, holder, bytes).respond("e1", "no", null);
        // An error reply is logged under the restoration tag with its code and message, and
        // nothing is stored.
        assertEquals("Error e1 while sending restoration data to framework: no", ShadowLog.getLogsForTag("RestorationChannel").get(0).msg);
    }

    @Test
    public void windowInsetsAndTheInsetsBuilderStep() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowInsetsCompat current = WindowInsetsHelper.instance.getWindowInsets(activity);
        assertNotNull(current.toWindowInsets());

        WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 50, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 80)).build();
        WindowInsetsCompat source = WindowInsetsCompat.toWindowInsetsCompat(insets);
        // Clearing status bars zeroes only that type; the navigation bar's 80 px bottom inset
        // stays.
        WindowInsetsCompat edited = new ProcessingStep(WindowInsets.Type.statusBars(), 0).applyInsets(source);
        assertEquals(Insets.NONE, edited.toWindowInsets().getInsets(WindowInsets.Type.statusBars()));
        assertEquals(Insets.of(0, 0, 0, 80), edited.toWindowInsets().getInsets(WindowInsets.Type.navigationBars()));
        // SDK 29 makes the step take its pre-30 path; SDK_INT is put back to 35 before the next
        // assertion.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        edited = new ProcessingStep(WindowInsets.Type.statusBars(), 0).applyInsets(source);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        // On that path the result's system window insets hold only the navigation bar's bottom
        // inset.
        assertEquals(Insets.of(0, 0, 0, 80), edited.toWindowInsets().getSystemWindowInsets());
        // Kind 0 of ErrorToast returns the insets object it was given.
        assertSame(current, new ErrorToast(0).applyInsets(current));
    }

    @Test
    public void biometricOutcomesReachTheListener() {
        BiometricAuthCallback callback = new BiometricAuthCallback(new AuthListener() {
            public void onSuccess(BiometricPrompt.AuthenticationResult result) { seen.add("success"); }
            public void onError(Exception error) { seen.add(error.getMessage()); }
        });
        // A failed attempt reports nothing; only success and errors reach the listener.
        callback.onAuthenticationFailed();
        callback.onAuthenticationSucceeded(null);
        callback.onAuthenticationError(7, "Lockout");
        // The error text combines the error code in brackets with the message.
        assertEquals(Arrays.asList("success", "Biometric authentication error [7]: Lockout"), seen);
    }

    @Test
    public void readOnlyListsViewTheirSource() {
        IndexedSource source = new IndexedSource() {
            public int count() { return 5; }
            public Object get(int i) { return "abcde".substring(i, i + 1); }
        };
        // sub covers source indexes 1 to 3: b, c and d.
        List<?> sub = source.subList(1, 4);
        assertEquals(Arrays.asList("b", "c", "d"), sub);
        ReadOnlySubList nested = (ReadOnlySubList) sub.subList(1, 3);
        // A sublist of a sublist points at the original source with the offsets added: 1 + 1 = 2.
        assertSame(source, nested.source);
        assertEquals(2, nested.offset);
        assertEquals(Arrays.asList("c", "d"), nested);
        // Indexes are checked against the sublist's size, 3, not the source's size of 5.
        assertEquals("index: 3, size: 3", assertThrows(IndexOutOfBoundsException.class, () -> sub.get(3)).getMessage());
        assertThrows(IndexOutOfBoundsException.class, () -> sub.subList(2, 9));
        // An end past the size is out of bounds, and a start after the end is an illegal argument.
        assertThrows(IllegalArgumentException.class, () -> sub.subList(3, 2));
        assertThrows(UnsupportedOperationException.class, () -> sub.iterator().remove());
        // Mutation through the iterator or the list is unsupported.
        assertThrows(UnsupportedOperationException.class, () -> sub.remove(0));

        ReadOnlyIterator array = new ReadOnlyIterator(1, new Object[]{"x"});
        assertEquals("x", array.next());
        ThrowingRunnable next = array::next;
        assertThrows(NoSuchElementException.class, next);
        // Calling next past the end keeps throwing and does not advance the index beyond 1.
        assertThrows(NoSuchElementException.class, next);
        assertEquals(1, array.index);

        AbstractReadOnlyList adapter = new AbstractReadOnlyList() {
            public int count() { return 2; }
            public Object get(int i) { return i; }
            public Object removeAt(int i) { return "removed " + i; }
        };
        assertEquals(2, adapter.size());
        // size() comes from count(), and remove(int) goes through removeAt.
        assertEquals("removed 1", adapter.remove(1));
    }

    @Test
    public void viewTimingAndSchedulingHelpers() {
        PigeonHandler matcher = new PigeonHandler(0, new Class<?>[]{TextView.class});
        // Button extends TextView, so it matches; a plain View and null do not.
        assertTrue(matcher.matchesAnyClass(new Button(context)));
        assertFalse(matcher.matchesAnyClass(new View(context)));
        assertFalse(matcher.matchesAnyClass(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        activity.setContentView(view);
        assertFalse(new ErrorToast(0).matchesAnyClass(view));
        view.requestFocus();
        // Kind 0 of ErrorToast matches a view only while it has focus, so the same view fails
        // before requestFocus and passes after it.
        assertTrue(new ErrorToast(0).matchesAnyClass(view));

        PigeonHandler frames = new PigeonHandler(0, new FrameTiming(30, 50));
        // With FrameTiming(30, 50), 1,000,000 gives 30, and 2,500,000 gives 49, one below the 50.
        assertEquals(49, frames.toFrameIndex(2_500_000));
        assertEquals(30, frames.toFrameIndex(1_000_000));
        assertEquals(0, frames.toFrameIndex(-5));
        // A negative time and a second argument of 0 both give 0.
        assertEquals(0, new PigeonHandler(0, new FrameTiming(30, 0)).toFrameIndex(1_000_000));

        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        plugin.ChannelMessage channel = new plugin.ChannelMessage(alarms);
        // Kind 24 sets an exact alarm and kind 0 an inexact one on the same alarm service.
        new PigeonHandler(24, channel).registerCallback(5_000, () -> seen.add("exact"));
        new PigeonHandler(0, channel).registerCallback(9_000, () -> seen.add("inexact"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(5_000, scheduled.get(0).getTriggerAtMs());
        // The shadow records the exact alarm with an exact window and the inexact one with a
        // heuristic window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, scheduled.get(0).getWindowLengthMs());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, scheduled.get(1).getWindowLengthMs());
        shadowOf(alarms).fireAlarm(scheduled.get(1));
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        shadowOf(getMainLooper()).idle();
        // The callbacks run only after the main looper idles, and in the order the alarms were
        // fired, not the order of their trigger times.
        assertEquals(Arrays.asList("inexact", "exact"), seen);
    }
}
