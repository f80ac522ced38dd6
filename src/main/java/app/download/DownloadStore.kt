/*
 * Provides one class whose behavior depends on a kind chosen at construction, with a single value
 * field holding what that kind works on. The persistent part encrypts download tasks under a key
 * kept in the Android keystore and writes them to preferences. runSuspend lets the object act as a
 * flow built from a suspend block or a mapped upstream flow. onListen and onCancel attach and
 * detach an event callback, and the remaining overrides return fixed or input-derived values.
 */
package app.download

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.util.Base64
import audio.AudioRenderer
import audio.EventTask
import bridge.StreamBridge
import checks.Checks
import common.Failures
import collecting.CheckedCollector
import com.fenbenex.video_harbor.MainActivity
import cues.CueTimeline
import app.download2.NativeDownloadTask
import app.download2.RecordComparator
import drm.CryptoInfo
import drm.CryptoType
import drm.SessionError
import drm.SessionEvents
import drm.SessionManager
import flow.CollectContinuation
import flow.UpdateManager
import flow.ValueCollector
import app.bridge.Host
import events.EventSink
import items.MediaRequest
import app.readonly.ListUtils
import logging.Logs
import manifest.UriRange
import mapping.MappedCollector
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import relay.Entries
import relay.EventRelay
import resume.Resumable
import segments.SegmentLookup
import suspending.ContinuationBase
import suspending.SuspendBlock
import kotlin.text.Charsets
import java.security.KeyStore
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.json.JSONArray

/**
 * Which members are meaningful depends on kind. Each method casts value to the type it needs, so
 * calling a method on an instance built for another kind fails with a ClassCastException.
 */
class DownloadStore : UpdateManager, CueTimeline, Host, SegmentLookup {
    @JvmField
    val kind: Int

    /**
     * Set by the constructors; the constructor taking a kind and a boolean leaves it null.
     */
    @JvmField
    var value: Any? = null

    /**
     * Kind 2 starts with an empty copy-on-write list, kind 26 with a bare object, and every other
     * kind with a FlagsBuilder that setEnabled adds to.
     */
    constructor(kind: Int) {
        this.kind = kind
        value = when (kind) {
            2 -> CopyOnWriteArrayList<Any?>()
            26 -> Any()
            else -> FlagsBuilder()
        }
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 20 wraps a private preferences file, and saveTasks works only on an instance made this
     * way.
     */
    constructor(context: Context) {
        kind = 20
        value = context.getSharedPreferences("video_harbor_download_tasks", Context.MODE_PRIVATE)
    }

    /**
     * Kind 7 holds a suspend block that runSuspend invokes with a checked collector.
     */
    constructor(function: Function2<*, *, *>) {
        kind = 7
        value = function as SuspendBlock
    }

    constructor(kind: Int, value: Any?) {
        this.kind = kind
        this.value = value
    }

    override fun queryDuration(l: Long, l1: Long): Long = 1L

    override fun getRendererCount(): Int = 1

    fun onStreamEvent(events: SessionEvents?) {}

    /** Encrypts the tasks as JSON and stores Base64 of the GCM IV followed by the ciphertext. */
    @Synchronized
    fun saveTasks(collection: Collection<*>, z: Boolean) {
        val array = JSONArray()
        // Tasks are sorted with RecordComparator(2) before serializing, so the stored order does
        // not depend on the order of the incoming collection.
        for (task in ListUtils.sortedWith(collection, RecordComparator(2))) {
            array.put((task as NativeDownloadTask).toJson())
        }
        val json = array.toString()
        val bytes = json.toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher picks a fresh one for each save. It must therefore be
        // read back from cipher.iv and stored with the data.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        val encrypted = cipher.doFinal(bytes)
        val ivLength = iv.size
        val encryptedLength = encrypted.size
        // Copies the IV into an array sized for both parts, then appends the ciphertext. For
        // example, a 12-byte IV and 40-byte ciphertext give 52 bytes with the ciphertext starting
        // at offset 12, so a reader must split at the IV length.
        val combined = Arrays.copyOf(iv, ivLength + encryptedLength)
        System.arraycopy(encrypted, 0, combined, ivLength, encryptedLength)
        val editor = (value as SharedPreferences).edit()
            .putString("encrypted_tasks", Base64.encodeToString(combined, Base64.NO_WRAP))
        // z selects a synchronous commit that throws if the write fails. Otherwise apply writes in
        // the background and no failure is reported to the caller.
        if (z) {
            if (!editor.commit()) {
                throw IllegalStateException("\u4e0b\u8f7d\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u5b89\u88c5")
            }
        } else {
            editor.apply()
        }
    }

    override fun getPosition(l: Long): Long = 0L

    /**
     * Negative input maps to 0, and every other value returns -1.
     */
    override fun getSeekResult(l: Long): Int {
        if (l < 0L) {
            return 0
        }
        return -1
    }

    override fun getDelay(l: Long, l1: Long): Long = 0L

    override fun onListen(callback: EventSink?) {
        when (kind) {
            5 -> {
                // For kind 5, events go through a kind 6 instance installed as the bridge state's
                // listener, and the state is refreshed after the change.
                val forwarder = DownloadStore(6, callback)
                val relay = (value as StreamBridge).state
                relay.listener = forwarder
                relay.refresh()
            }
            else -> (value as MainActivity).intentListener = callback
        }
    }

    override fun getSize(l: Long, l1: Long): Long = l1

    fun clearEvents(events: SessionEvents?) {}

    /**
     * Only true adds the flag. Passing false leaves an earlier addition in place.
     */
    fun setEnabled(i: Int, z: Boolean) {
        val builder = value as FlagsBuilder
        if (z) {
            builder.add(i)
        }
    }

    override fun getOffset(l: Long, l1: Long): Long = 0L

    override fun getChannelCount(i: Int): Long {
        // Only channel index 0 passes the argument check.
        Checks.checkArgument(i == 0)
        return 0L
    }

    fun createFormat(format: TrackFormat): CryptoType {
        Objects.requireNonNull(format.drmData)
        Objects.requireNonNull(format.drmData)
        return CryptoType.DEFAULT
    }

    override fun getMaxTime(l: Long, l1: Long): Long = -9223372036854775807L

    override fun getTimeline(l: Long): UriRange = value as UriRange

    fun getCurrentInfo(): CryptoInfo? = null

    override fun onCancel() {
        when (kind) {
            5 -> {
                // Mirrors onListen for kind 5 by removing the listener and refreshing the state.
                val relay = (value as StreamBridge).state
                relay.listener = null
                relay.refresh()
            }
            else -> (value as MainActivity).intentListener = null
        }
    }

    fun getManifest(): SessionError = value as SessionError

    override fun isReady(): Boolean = true

    fun getSchemeId(): UUID = MediaConstants.DEFAULT_UUID

    fun getState(): Int = 1

    override fun getStartTime(): Long = 0L

    @Suppress("UNCHECKED_CAST")
    override fun runSuspend(collector: ValueCollector?, continuation: Resumable?): Any? {
        when (kind) {
            3 -> {
                // Kind 3 maps each value through MappedCollector(collector, 0) and reports any
                // non-suspended result as Unit.
                val result = (value as UpdateManager).runSuspend(MappedCollector(collector, 0), continuation)
                return if (result != COROUTINE_SUSPENDED) Unit else result
            }
            else -> {
                // Reuse the caller's frame when it is resuming this call, otherwise start a new one.
                var frame: CollectContinuation? = null
                if (continuation is CollectContinuation) {
                    val state = continuation.label
                    // The high bit of label marks a frame re-entering this call and is cleared
                    // before reuse. For example, Int.MIN_VALUE + 1 becomes 1 and selects the
                    // resume branch.
                    if ((state and Int.MIN_VALUE) != 0) {
                        continuation.label = state - Int.MIN_VALUE
                        frame = continuation
                    }
                }
                if (frame == null) {
                    frame = CollectContinuation(this, continuation)
                }
                val result = frame.result
                val state = frame.label
                val done = Unit
                val active: ContinuationBase
                if (state != 0) {
                    if (state != 1) {
                        Failures.raise("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resume, the collector saved before suspending is restored so it can be
                    // released whether the block finished or failed.
                    active = frame.savedCollector
                    try {
                        Checks.throwOnFailure(result)
                    } catch (e: Throwable) {
                        active.release()
                        throw e
                    }
                } else {
                    Checks.throwOnFailure(result)
                    // Wraps the collector with the caller's context; requireNonNull throws if the
                    // frame has none.
                    val safeCollector = CheckedCollector(collector, Objects.requireNonNull(frame.callerContext))
                    val outcome: Any? = try {
                        // The collector is saved and label set before invoking, so a suspension
                        // resumes into the branch above with this same collector.
                        frame.savedCollector = safeCollector
                        frame.label = 1
                        ((value as SuspendBlock) as Function2<Any?, Any?, Any?>).invoke(safeCollector, frame)
                    } catch (e: Throwable) {
                        safeCollector.release()
                        throw e
                    }
                    val suspended = COROUTINE_SUSPENDED
                    if ((if (outcome != suspended) done else outcome) == suspended) {
                        return suspended
                    }
                    active = safeCollector
                }
                // Released after normal completion on both paths; on failure, the catch blocks
                // release it instead.
                active.release()
                return done
            }
        }
    }

    /**
     * Negative l yields an empty list; otherwise the stored list is returned.
     */
    override fun getItems(l: Long): List<*> {
        if (l >= 0L) {
            return value as List<*>
        }
        return Collections.EMPTY_LIST
    }

    override fun getLimit(l: Long): Long = 1L

    fun onAudioSinkError(e: Exception) {
        Logs.error("MediaCodecAudioRenderer", "Audio sink error", e)
        val dispatcher = (value as AudioRenderer).eventDispatcher
        val handler: Handler? = dispatcher.handler
        // Without a handler the error is only logged.
        if (handler != null) {
            handler.post(EventTask(dispatcher, e, 8))
        }
    }

    companion object {
        @JvmStatic
        fun createManager(request: MediaRequest): SessionManager {
            EventRelay(13)
            HashMap<Any?, Any?>()
            throw NullPointerException()
        }

        @JvmStatic
        fun getOrCreateKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            var key: SecretKey? = null
            // The keystore must be loaded before any lookup, and this keystore is loaded with no
            // input stream.
            keyStore.load(null)
            val stored = keyStore.getKey("video_harbor_download_tasks_v1", null)
            if (stored is SecretKey) {
                key = stored
            }
            // An existing key is reused, so tasks saved earlier stay decryptable across calls.
            // This relies on the alias here and in the builder staying equal.
            if (key != null) {
                return key
            }
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            // Purposes 3 = encrypt | decrypt.
            generator.init(
                KeyGenParameterSpec.Builder("video_harbor_download_tasks_v1", 3).setBlockModes("GCM")
                    .setEncryptionPaddings("NoPadding").setKeySize(256).build()
            )
            return generator.generateKey()
        }

        /** True for the characters '0'..'9', '#' and '*'. */
        @JvmStatic
        fun isDialChar(c: Int): Boolean = 48 <= c && c <= 57 || c == 35 || c == 42

        /**
         * Builds a kind 10 instance whose list holds one entry, which getItems returns for any
         * non-negative l.
         */
        @JvmStatic
        fun fromIndex(i: Int): DownloadStore = DownloadStore(10, listOf(Entries.create(i)))
    }
}
