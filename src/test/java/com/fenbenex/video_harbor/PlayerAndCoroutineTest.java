/*
 * Exercises player-side and coroutine-style classes directly, without the channel layer, on
 * Robolectric's main looper. Suspending calls are driven by hand: the shared Resumable cont
 * records each resumption in done, sink records every emitted value in got, and Block wraps a
 * two-argument lambda as a SuspendBlock. Timeouts fire only when a test advances the clock with
 * shadowOf(getMainLooper()).idleFor or runs idle. Tests read got and done in order, so the exact
 * sequence of events and callbacks is part of each assertion.
 */
package com.fenbenex.video_harbor;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.media.AudioTrack;
import android.os.Handler;
import app.audio.AudioTrackPool;
import app.channel.ChannelWorker;
import app.document.PeriodId;
import app.download.*;
import app.plugin.*;
import app.webview.*;
import flow.*;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import player.*;
import playback.tracking.*;
import resume.Resumable;
import store.*;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerAndCoroutineTest {
    static final Object UNIT = Unit.INSTANCE;
    /**
     * Kotlin's suspension marker: a suspending call that returns this object has not finished and
     * resumes its continuation later.
     */
    static final Object SUSPENDED = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
    /**
     * Fields are fresh for every test method, because JUnit creates a new instance per test. got
     * collects emitted values and events; done collects continuation results.
     */
    final List<Object> got = new ArrayList<>(), done = new ArrayList<>();
    final Resumable cont = new Resumable() {
        public void resumeWith(Object result) { done.add(result); }
        public Map<Object, Object> context() { return Collections.emptyMap(); }
    };
    /**
     * ArrayList.add returns true, so every emit answers Unit and never suspends.
     */
    final ValueCollector sink = (v, k) -> got.add(v) ? UNIT : null;

    /**
     * create returns a new Block over the same body, invokeSuspend hands back its input unchanged,
     * and invoke runs the body directly with the value and the continuation.
     */
    static final class Block extends suspending.SuspendBlock implements Function2<Object, Object, Object> {
        final Function2 body;
        Block(Function2 body) { super(2, null); this.body = body; }
        public Resumable create(Object value, Resumable cont) { return new Block(body); }
        public Object invokeSuspend(Object result) { return result; }
        public Object invoke(Object a, Object k) { return body.invoke(a, k); }
    }

    /**
     * Removes the oldest event. It must be a PlaybackException of type 2 with error code 1003,
     * whose StuckPlayerException cause carries the given stuck type and a 1000 ms timeout, and no
     * other event may remain.
     */
    void assertStuck(int type) {
        var e = (PlaybackException) got.remove(0);
        var cause = (StuckPlayerException) e.getCause();
        assertEquals(asList(2, 1003, type, 1000, 0), asList(e.type, e.errorCode, cause.stuckType, cause.timeoutMs, got.size()));
    }

    @Test
    public void stuckPlayerIsReportedAndCountDownCompletes() {
        Player player = new Player();
        // One period lasting 60,000,000 µs, which is 60,000 ms, so positions can be compared
        // against the end of the period.
        player.timeline = new Timeline() {
            public boolean isEmpty() { return false; }
            public Object getUidOfPeriod(int i) { return "p0"; }
            public Period getPeriodByUid(Object uid, Period p) { p.durationUs = 60_000_000; return p; }
        };
        // The final 1000 becomes the timeoutMs in every stuck report below.
        var h = new PlayerHolder(player, new EventDispatcher(got::add), getMainLooper(), 1000);
        var main = shadowOf(getMainLooper());
        // The first poll is at 0 ms and the second at 600 ms after the position advances. At 1,100
        // ms nothing has been reported, but at 1,600 ms, 1000 ms after the second poll, stuck type
        // 2 appears, so a poll that sees progress restarts the timeout.
        h.positionPoller.poll();
        main.idleFor(600, MILLISECONDS);
        player.position = 600;
        h.positionPoller.poll();
        main.idleFor(500, MILLISECONDS);
        assertTrue(got.isEmpty());
        main.idleFor(500, MILLISECONDS);
        assertStuck(2);
        // At speed 1.5, the 3,000 ms left in the period take 3,000 / 1.5 = 2,000 ms. At 1,999 ms
        // the period poller has not started; by 3,000 ms, which is 2,000 plus the 1000 ms timeout,
        // stuck type 3 is reported.
        player.position = 57_000;
        player.playbackInfo.playbackParameters = new PlaybackParameters(1.5f);
        h.periodPoller.poll();
        player.position = 60_000;
        main.idleFor(1999, MILLISECONDS);
        assertFalse(h.periodPoller.started);
        main.idleFor(1001, MILLISECONDS);
        assertStuck(3);
        // With suppression reason 2, the buffering poller reports stuck type 4 after the 1000 ms
        // timeout.
        player.playbackInfo.suppressionReason = 2;
        h.bufferingPoller.poll();
        main.idleFor(1000, MILLISECONDS);
        assertStuck(4);
        // The owner counts down from 2. The two callbacks built with 1 step it down, and only v1,
        // the one that reaches zero, is delivered. The callback built with 0 delivers w as well,
        // so done is [v1, w].
        var owner = new playback.tracking.PendingParts(2, done::add);
        for (String v : new String[]{"v0", "v1"}) new DelayedCallback(owner, v, 1).run();
        new DelayedCallback(owner, "w", 0).run();
        assertEquals(asList("v1", "w"), done);
    }

    @Test
    public void playerEventsReachListeners() throws Exception {
        // A reflective proxy that implements both listener interfaces and records each call as the
        // method name followed by its first argument, or the name alone when there are no
        // arguments.
        player.PlayerListener listener = (player.PlayerListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{player.PlayerListener.class, events.DownloadVisitor.class}, (p, m, a) -> got.add(m.getName() + (a == null ? "" : a[0])));
        // The expected list maps each case to a listener call: ErrorToast(5) reports a release
        // timeout through onPlayerError, ErrorToast(0) calls onEvents, and PigeonHandler cases 11
        // and 13 call visitRequest and visitBatch. ProcessingStep passes its first value as the
        // argument, and its second value chooses the method.
        new ErrorToast(5).invoke(listener);
        new ErrorToast(0).invoke(listener, new player.FlagSet());
        new ProcessingStep(3, 1).invoke(listener);
        new ProcessingStep(4, 2).invoke(listener);
        var request = new events.RequestEvent();
        new PigeonHandler(11, new input.StateEvent(new input.StateEvent.Request(request))).invoke(listener);
        new PigeonHandler(13, asList()).invoke(listener);
        assertEquals(asList("onPlayerErrorplayer.PlaybackException: player.PlayerTimeoutException: Player release timed out.", "onEvents", "h3", "s4", "visitRequest" + request, "visitBatch[]"), got);
        var metrics = new player.PlaybackMetrics();
        // Case 1 of the four-argument ProcessingStep marks the metrics as seeking and sets
        // discontinuity reason 1.
        new ProcessingStep(null, 1, null, null).invoke(metrics);
        assertEquals(asList(true, 1), asList(metrics.seeking, metrics.discontinuityReason));
        var view = new state.ViewState();
        // Case 17 copies the delta's two values into offsetX and offsetY as longs; case 18 sets
        // anchorPoint from the Anchor.
        new PigeonHandler(17, new input.DeltaEvent(1, 2)).invoke(view);
        new PigeonHandler(18, new geometry.Anchor(9)).invoke(view);
        assertEquals(asList(1L, 2L, 9), asList(view.offsetX, view.offsetY, view.anchorPoint));
        // ErrorToast case 0 applied to null builds an AnalyticsCollector whose clock is null.
        assertNull(((player.AnalyticsCollector) new ErrorToast(0).apply(null)).clock);
        g4.d_2 req = new g4.d_2();
        assertEquals(22, ((y3.g0_2) new ErrorToast(8).d(null, req)).size);
        assertSame(req, ((h4.c_2) new ErrorToast(0).d(null, req)).request);
    }

    @Test
    public void audioTrackReleaseQueueAndPluginSteps() throws Exception {
        // Standard platform constants: music stream, 44,100 Hz, mono output, 16-bit PCM, a
        // 4096-byte buffer and streaming mode.
        var track = new AudioTrack(3, 44100, 4, 2, 4096, 1);
        // The pool's static executor and refCount are replaced so the release can be observed.
        // Starting from refCount 1, releasing this track drops the count to 0, clears the executor
        // and shuts the single-thread executor down.
        ExecutorService pool = AudioTrackPool.executor = Executors.newSingleThreadExecutor();
        AudioTrackPool.refCount = 1;
        var releaser = new AudioTrackReleaser(got::add, "config");
        // Case 3 runs on the pool thread. got is checked only after the main looper is idled,
        // which is where the releaser's "config" value is delivered.
        pool.submit(new CallbackTask(track, new Handler(getMainLooper()), releaser, 3)).get();
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("config", AudioTrack.STATE_UNINITIALIZED, 0, null, true),
            asList(got.get(0), track.getState(), AudioTrackPool.refCount, AudioTrackPool.executor, pool.isShutdown()));
        // Case 2 updates the queue. The tracker takes the items [a, b] with a as head, records
        // chosen as selected and the playing period b as current, and maps chosen to the playing
        // state's timeline.
        PeriodId a = new PeriodId(), b = new PeriodId(), chosen = new PeriodId();
        var playing = new app.host.QueuePlayerState();
        playing.playingPeriod = b;
        playing.timeline = "timeline";
        var s = new app.session.QueueTracker();
        new CallbackTask(new app.host.QueueOwner(new app.downloads.QueueHost(s, playing)),
            new app.collect.SelectionState(new app.collect.ItemList(asList(a, b))), chosen, 2).run();
        assertEquals(asList(asList(a, b), a, chosen, b, "timeline"), asList(s.items, s.head, s.selected, s.current, s.timelines.get(chosen)));
        // Case 10 publishes the handler's entry under key 7 in the controller, sets the state's
        // name to "named", and leaves the controller not dirty.
        var state = new PluginState(new PluginController());
        var host = new ChannelHost();
        host.holder.value = state;
        var entry = new PluginEntry();
        new CallbackTask(host, "named", new MessageHandler() {
            public PluginEntry getEntry() { return entry; }
            public int getKey() { return 7; }
        }, 10).run();
        assertEquals(asList("named", entry, false), asList(state.name, state.controller.published.get(7), state.controller.dirty));
    }

    @Test
    public void coroutineBlocksAndActorQueue() {
        // Both emits return Unit from sink, so the comparison is true and the flow returns "done".
        // The worker still answers Unit.
        UpdateManager flow = (c, k) -> c.emit(1, k) == c.emit(2, k) ? "done" : null;
        assertEquals(UNIT, new ChannelWorker(flow, sink::emit, null).invoke(null, cont));
        queues.ProducingScope scope = new queues.ProducingScope() {};
        // Cases 1 and 2 hand their receiver through: the channel source receives the producing
        // scope and the wrapped flow receives sink, so got becomes [1, 2, scope, sink].
        new ChannelWorker((collecting.ChannelSource) (s, k) -> got.add(s), null, 1).invoke(scope, cont);
        new ChannelWorker(new collecting.FlowWrapper((c, k) -> got.add(c)), null, 2).invoke(sink, cont);
        assertEquals(asList(1, 2, scope, sink), got);
        Object[] stored = {"v1"};
        var api = new InitScope() {
            public Object getData() { return stored[0]; }
            public void setData(Object data) { stored[0] = data; }
        };
        // Case 4 applies each function to the stored data, turning v1 into v1-v2, and writes the
        // result back through setData.
        new ChannelWorker(asList((kotlin.jvm.functions.Function1) v -> v + "-v2"), null, 4).invoke(api, cont);
        var update = new StoreMessage(v -> (Integer) v * 10);
        // Case 6 runs the message's function on the store's value, 1 * 10 = 10, and puts it in
        // result. The two-argument worker passes StoreData 41 to the block, which returns 42.
        new ChannelWorker(new SingleStore(1), null, 6).invoke(update, cont);
        assertEquals(asList("v1-v2", 10, 42), asList(stored[0], update.result,
            new ChannelWorker(new Block((v, k) -> (Integer) v + 1), new StoreData(41), null).invoke(null, cont)));
        got.clear();
        // Forty queued values drain into the sink in order while the pending counter falls from 40
        // to 0, so the worker returns Unit without suspending.
        var queue = new queues.QueueChannel();
        for (int i = 0; i < 40; i++) queue.send(i);
        var pending = new counters.CounterHolder(40);
        jobs.Scope live = Collections::emptyMap;
        var drain = new ChannelWorker(new support.MessageActor(pending, live, new ChannelWorker(sink, null, 3), queue), null, 7);
        assertEquals(UNIT, drain.invoke(live, cont));
        assertEquals(asList(40, 39, 0), asList(got.size(), got.get(39), pending.value.get()));
        // With one item pending and an empty queue the drain suspends. Sending "late" resumes it:
        // the value becomes got's 41st entry and cont is resumed with Unit.
        pending.value.set(1);
        assertSame(SUSPENDED, drain.invoke(live, cont));
        queue.send("late");
        assertEquals(asList("late", UNIT), asList(got.get(40), done.get(0)));
        pending.value.set(1);
        // After the queue is closed with a cause, the next drain rethrows that IOException.
        queue.close(new IOException("closed"));
        assertThrows(IOException.class, () -> drain.invoke(live, cont));
    }

    @Test
    public void coldAndMappedFlows() {
        // The block runs once per collection. Both of its emits complete at once, so runSuspend
        // returns Unit.
        var cold = new DownloadStore(new Block((c, k) -> {
            ((ValueCollector) c).emit("a", (Resumable) k);
            return ((ValueCollector) c).emit("b", (Resumable) k);
        }));
        assertEquals(UNIT, cold.runSuspend(sink, cont));
        Resumable[] frame = new Resumable[1];
        // The block keeps its continuation and reports suspension. Resuming that frame with Unit
        // finishes the outer call and reaches cont, which adds Unit to done.
        var later = new DownloadStore(new Block((c, k) -> { frame[0] = (Resumable) k; return SUSPENDED; }));
        assertSame(SUSPENDED, later.runSuspend(sink, cont));
        frame[0].resumeWith(UNIT);
        assertEquals(asList(UNIT), done);
        // Case 3 wraps the collector in a MappedCollector before upstream sees it, and answers
        // Unit even though upstream returns "not-unit".
        UpdateManager upstream = (c, k) -> { got.add(c instanceof mapping.MappedCollector); c.emit("x", k); return "not-unit"; };
        assertEquals(UNIT, new DownloadStore(3, upstream).runSuspend(sink, cont));
        assertEquals(asList("a", "b", true, "x"), got);
    }

    @Test
    public void smallDownloadStoreRoles() {
        // fromIndex(7) holds one entry. getSeekResult gives 0 for -1 and -1 for 0, getItems(0)
        // lists entry#7, a negative index gives an empty list, and getChannelCount accepts only
        // index 0.
        var cues = DownloadStore.fromIndex(7);
        assertEquals(asList(0, -1, 1, 0L, "[entry#7]", "[]"), asList(cues.getSeekResult(-1), cues.getSeekResult(0),
            cues.getRendererCount(), cues.getChannelCount(0), cues.getItems(0).toString(), cues.getItems(-1).toString()));
        assertThrows(IllegalArgumentException.class, () -> cues.getChannelCount(1));
        var uri = new manifest.UriRange();
        var index = new DownloadStore(0, uri);
        // -9223372036854775807 is Long.MIN_VALUE + 1.
        assertEquals(asList(uri, 123L, -9223372036854775807L, 1L, 0L, true), asList(index.getTimeline(5),
            index.getSize(0, 123), index.getMaxTime(0, 0), index.getLimit(0), index.getOffset(0, 0), index.isReady()));
        var flags = new DownloadStore(1);
        // Only flags set to true are kept, so enabling 5 and disabling 6 leaves [5].
        flags.setEnabled(5, true);
        flags.setEnabled(6, false);
        assertEquals("[5]", ((FlagsBuilder) flags.value).flags.toString());
        var error = new drm.SessionError(null);
        var d = new DownloadStore(0, error);
        // A store around a SessionError reports state 1, returns that error from getManifest, and
        // has no current info. It maps a format with a non-null DRM field to CryptoType.DEFAULT,
        // and a null field throws NullPointerException.
        assertEquals(asList(1, error, new UUID(0, 0), null, drm.CryptoType.DEFAULT), asList(d.getState(),
            d.getManifest(), d.getSchemeId(), d.getCurrentInfo(), d.createFormat(new TrackFormat("drm"))));
        assertThrows(NullPointerException.class, () -> d.createFormat(new TrackFormat(null)));
        var err = new Exception();
        // With a main-looper handler, the error is posted and reaches got only after idling; with
        // a null handler it is not delivered. Both calls log under MediaCodecAudioRenderer.
        for (Handler handler : new Handler[]{new Handler(getMainLooper()), null}) {
            new DownloadStore(0, new audio.AudioRenderer(new audio.AudioEventDispatcher(handler, got::add))).onAudioSinkError(err);
        }
        assertEquals(asList(2, 0), asList(org.robolectric.shadows.ShadowLog.getLogsForTag("MediaCodecAudioRenderer").size(), got.size()));
        shadowOf(getMainLooper()).idle();
        assertEquals(asList(err), got);
        String dial = "";
        // isDialChar accepts digits, '#' and '*' but rejects '+', '/' and letters, so the filter
        // keeps 09#*.
        for (char c : "09#*+/a".toCharArray()) dial += DownloadStore.isDialChar(c) ? c : "";
        assertEquals("09#*", dial);
    }
}
