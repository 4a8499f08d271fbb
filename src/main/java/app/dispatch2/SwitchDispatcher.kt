/*
 * Routes many unrelated callback interfaces through one class. The constructor's target object is
 * cast to whatever type each method needs, and kind picks a branch in the methods that serve
 * several roles: accept, apply, onComplete(Task), invoke and onMessage. The class keeps no state
 * beyond its two fields, so the target and kind pair must match the interface the instance is
 * registered under; otherwise the casts throw ClassCastException. Data comes in through the
 * callback argument and is combined with target. It leaves through target's own methods, a reply
 * listener or a return value. The longest path, onComplete(File), parses a weights file into
 * tensors, builds a Model and hands it to each task's rule callback.
 */
package app.dispatch2

import android.content.Intent
import android.database.Cursor
import android.net.http.SslCertificate
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import auth.AuthResult
import auth.UserRecord
import bridge.BridgePlugin
import callbacks.CallbackRegistry
import calls.CallableTask
import channel.MessageChannel
import checks.Preconditions
import com.google.firebase.messaging.FirebaseMessaging
import common.Consumer
import common.ListenerSet
import continuations.Continuations
import download.FileDownloadTask
import drm.DrmEvents
import fcm.NotificationIntents
import fcm.TopicsSubscriber
import handlers.CallbackHandler
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.Objects
import logging.DroppedEvent
import media.DeviceInfo
import media.FlagSet
import media.MediaMetadata
import media.PlaybackParameters
import media.Player
import media.TrackGroup
import messaging.MessagingApi
import messaging.MessagingPlugin
import messaging.OptionsReply
import messaging.OptionsTask
import messaging.TopicReply
import model.Model
import model.ModelManager
import model.ModelRegistry
import model.Tensor
import org.json.JSONObject
import persistence.EventStore
import platform.PlatformApi
import playback.PositionSource
import playback.PositionTracker
import player.Session
import player.SessionConfig
import player.SessionHost
import results.ResultHolder
import safety.CrashShield
import shared.TaskRunnable
import subtitles.CuesWithTiming
import subtitles.SubtitleExtractor
import support.Helpers
import tasks.OnCompleteListener
import tasks.OnSuccessListener
import tasks.SuccessContinuation
import tasks.Task
import tasks.TaskCompletionSource
import tasks.Tasks
import trackselection.TrackSelector
import userauth.UserRequest
import userauth.UserTasks
import webview.ClientProxyApi
import webview.InstanceManager
import webview.SingletonProxyApi

// Dispatches interface calls to multiple concrete implementations based on a single switch parameter
class SwitchDispatcher(@JvmField val target: Any, @JvmField val kind: Int) :
    ListenerSet.Event, ListenerSet.IterationFinishedEvent, Session.Factory, Consumer,
    TrackSelector.TrackInfo.Factory, PositionSource.PositionMapper, FileDownloadTask.Callback,
    EventStore.Function, OnSuccessListener, OnCompleteListener, SuccessContinuation,
    MessageChannel.MessageHandler, CallbackRegistry.Callback {

    /**
     * With kind 6, target is an exception that is delivered to a DRM listener. Every other kind
     * treats target as a SubtitleExtractor and value as decoded cues.
     */
    override fun accept(value: Any?) {
        when (kind) {
            6 -> {
                (value as DrmEvents.Listener).onError(target as Exception)
            }
            else -> {
                val extractor = target as SubtitleExtractor
                val cuesWithTiming = value as CuesWithTiming
                // Encodes the cues with their duration into a sample keyed by the cue start time.
                val sample = SubtitleExtractor.Sample(
                    cuesWithTiming.startTimeUs,
                    extractor.encoder.encode(cuesWithTiming.cues, cuesWithTiming.durationUs)
                )
                // Every sample is stored in the extractor's list, including ones before the seek
                // time; the seek condition below only decides whether the sample is also written
                // out.
                extractor.samples.add(sample)
                val seekTimeUs = extractor.seekTimeUs
                // Long.MIN_VALUE + 1 marks an unset seek time
                if (seekTimeUs == (-9223372036854775807L) ||
                    cuesWithTiming.startTimeUs >= seekTimeUs
                ) {
                    // Example: with seekTimeUs at 5_000_000, a cue starting at 4_000_000 is only
                    // stored, while one starting at 5_000_000 is stored and written.
                    extractor.writeToOutput(sample)
                }
            }
        }
    }

    /**
     * Both branches consume the cursor until moveToNext returns false and always return null, so
     * results exist only as side effects on target.
     */
    override fun apply(input: Any?): Any? {
        when (kind) {
            11 -> {
                // Kind 11 fills the caller's map in place. Column 0 is the grouping id, and
                // columns 1 and 2 build one entry per row.
                val entriesById = target as MutableMap<Long, MutableSet<EventStore.Entry>>
                val cursor = input as Cursor
                // Group the rows by their id column
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    var entries = entriesById[id]
                    // The first row for an id creates its set, and later rows with the same id add
                    // to it. Because the set is a HashSet, Entry equality decides whether
                    // duplicate rows collapse.
                    if (null == entries) {
                        entries = HashSet()
                        entriesById[id] = entries
                    }
                    entries.add(EventStore.Entry(cursor.getString(1), cursor.getString(2)))
                }
            }
            else -> {
                // Other kinds read a count from column 0 and a key from column 1 in each row, and
                // record each row as dropped with MAX_RETRIES_REACHED.
                val eventStore = target as EventStore
                val cursor = input as Cursor
                while (cursor.moveToNext()) {
                    val count = cursor.getInt(0)
                    val key = cursor.getString(1)
                    eventStore.recordDropped(
                        count,
                        DroppedEvent.Reason.MAX_RETRIES_REACHED,
                        key
                    )
                }
            }
        }

        return null
    }

    /**
     * Topic sync starts only when the messaging instance has auto-init enabled; otherwise the
     * subscriber is left untouched.
     */
    override fun onSuccess(result: Any?) {
        val firebaseMessaging = target as FirebaseMessaging
        val subscriber = result as TopicsSubscriber
        if (firebaseMessaging.isAutoInitEnabled()) subscriber.startTopicsSyncIfNecessary()
    }

    /**
     * Target holds ModelRegistry.TaskInfo items. The downloaded file is parsed, its keys are
     * renamed and a Model is built. A failure at any stage yields null and skips every task.
     */
    override fun onComplete(file: File) {
        val slaves = target as List<*>
        val weights: HashMap<String, Tensor>? = run parse@{
            // When CrashShield reports ModelManager as crashing, parsing is skipped and no model
            // is built.
            if (CrashShield.isCrashing(ModelManager::class.java)) return@parse null
            try {
                // Create data stream for file input
                val stream = FileInputStream(file)
                // The buffer is sized from available() before reading. readFully then fills
                // exactly that many bytes or throws, and the catch below turns that into null.
                val length = stream.available()
                val dataInputStream = DataInputStream(stream)
                // Read entire file into a buffer
                val bytes = ByteArray(length)
                dataInputStream.use { it.readFully(bytes) }
                // Read JSON data and binary array sizes in to vectors
                if (length < 4) return@parse null
                val metaDataLength = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()
                // pos now points at the first float array. Example: a metaDataLength of 100 puts
                // the data at byte 104, and a shorter file is rejected.
                var pos: Int = 4 + metaDataLength
                if (length < pos) return@parse null
                val jsonObject = JSONObject(String(bytes, 4, metaDataLength, Charsets.UTF_8))
                // Iterate over array names and sizes
                val names = jsonObject.names()
                val namesLength = names.length()
                val jsonObjectNames = arrayOfNulls<String>(namesLength)
                for (i in 0 until namesLength) {
                    jsonObjectNames[i] = names.getString(i)
                }
                // Arrays are read in sorted name order, so the binary section must store them in
                // that order rather than in JSON key order.
                if (namesLength > 1) Arrays.sort(jsonObjectNames)
                // Package floats as tensors
                val hashMap = HashMap<String, Tensor>()
                for (name in jsonObjectNames) {
                    if (name == null) continue
                    val shapeArray = jsonObject.getJSONArray(name)
                    val shapeLength = shapeArray.length()
                    val shape = IntArray(shapeLength)
                    // The element count is the product of the shape dimensions. Example: shape
                    // [2,3] gives count 6 and byteCount 24, so the next array starts 24 bytes
                    // later.
                    var count = 1
                    for (i in 0 until shapeLength) {
                        shape[i] = shapeArray.getInt(i)
                        count *= shape[i]
                    }
                    val byteCount = count * 4
                    val rawBinPos = pos + byteCount
                    // Ensure there is sufficient data available
                    if (rawBinPos > length) return@parse null
                    val buffer = ByteBuffer.wrap(bytes, pos, byteCount).order(ByteOrder.LITTLE_ENDIAN)
                    val tensor = Tensor(shape)
                    // Copies count little-endian floats into the tensor's data, starting at index
                    // 0.
                    buffer.asFloatBuffer().get(tensor.data, 0, count)
                    hashMap[name] = tensor
                    pos = rawBinPos
                }
                hashMap
            } catch (e: Exception) {
                null
            } catch (e: Throwable) {
                CrashShield.handleThrowable(e, ModelManager::class.java)
                null
            }
        }
        // Keys found in Model.keyMapping are replaced by their mapped names, and keys absent from
        // it keep their original names.
        val mappedWeights: HashMap<String, Tensor>? = weights?.let { hashMap ->
            val renamed = HashMap<String, Tensor>()
            val keyMapping: Map<String, String>? =
                if (CrashShield.isCrashing(Model::class.java)) null else try {
                    Model.keyMapping
                } catch (e: Throwable) {
                    CrashShield.handleThrowable(e, Model::class.java)
                    null
                }
            for (entry in hashMap.entries) {
                var key = entry.key
                if (keyMapping!!.containsKey(entry.key)) {
                    // If a key is present in the mapping but maps to null, the whole weight set is
                    // discarded.
                    key = keyMapping[entry.key] ?: return@let null
                }
                renamed[key] = entry.value
            }
            renamed
        }
        // If the constructor throws an Exception, model stays null and no rule callbacks run.
        val model: Model? = if (mappedWeights == null) null else try {
            Model(mappedWeights, null)
        } catch (e: Exception) {
            null
        }
        if (model != null) {
            val iterator = slaves.iterator()
            while (iterator.hasNext()) {
                val taskInfo = iterator.next() as ModelRegistry.TaskInfo
                // Example: useCase "abc" with version 2 gives the rule file name "abc_2_rule"
                // inside the rule directory.
                val ruleName = "${taskInfo.useCase}_${taskInfo.version}_rule"
                val ruleUri = taskInfo.ruleUri
                val callback = CallbackHandler(taskInfo, model, 11)
                val ruleFile = File(ModelManager.getRuleDir(), ruleName)
                // When a rule URI exists and the file is missing, the download task is given the
                // same callback. Otherwise the callback runs at once with the local file, which
                // may not exist when ruleUri is null.
                if (ruleUri != null && !ruleFile.exists()) {
                    FileDownloadTask(ruleUri, ruleFile, callback).execute()
                    continue
                }
                callback.onComplete(ruleFile)
            }
        }
    }

    /**
     * Builds the session from the host's current state. The position is sampled once, at this
     * call.
     */
    override fun buildSession(config: SessionConfig, sessionId: Long): Session {
        val host = target as SessionHost
        return Session(
            host.messageSender,
            sessionId,
            host.timeline,
            host.positionSource.currentPosition(),
            host.clock,
            config,
            host.looper
        )
    }

    override fun create(
        presentationIndex: Int,
        periodTracksGroupArray: TrackGroup,
        internalGroupStorageRequirements: IntArray
    ): List<*> {
        // Collects one GroupTrackInfo per track group and passes each group's entry from
        // internalGroupStorageRequirements. That array therefore needs at least as many elements
        // as there are groups.
        val parameters = target as TrackSelector.Parameters
        Helpers.checkNonnegative(4, "initialCapacity")
        // Starts with capacity 4 and grows the array only when the next item would not fit.
        var trackInfos = arrayOfNulls<Any>(4)
        var count = 0
        var groupIndex = 0
        while (groupIndex < periodTracksGroupArray.length) {
            val trackInfo = TrackSelector.GroupTrackInfo(
                presentationIndex,
                periodTracksGroupArray,
                groupIndex,
                parameters,
                internalGroupStorageRequirements[groupIndex]
            )
            val newSize = count + 1
            // When the array is full, it is copied into a larger one sized by the call below, and
            // earlier items keep their slots.
            if (trackInfos.size < newSize) {
                trackInfos = Arrays.copyOf(
                    trackInfos,
                    com.google.common.collect.s_2.b_2.b(trackInfos.size, newSize)
                )
            }
            trackInfos[count] = trackInfo
            groupIndex++
            count = newSize
        }
        // Only the first count slots are used, so the spare capacity is not part of the result.
        return com.google.common.collect.u_2.q(trackInfos, count)
    }

    /**
     * Kind 15 ignores the task and only handles the intent. Other kinds treat target as a bridge
     * result handler and branch on the task's success.
     */
    override fun onComplete(task: Task) {
        when (kind) {
            15 -> NotificationIntents.handle(target as Intent)
            else -> {
                val handler = target as BridgePlugin.ResultHandler
                if (task.isSuccessful()) {
                    // Success requires both the session and its channel to be non-null. The
                    // channel is released before the session reference is dropped.
                    val channel = handler.session!!.channel!!
                    channel.release()
                    handler.session = null
                } else {
                    // On failure, an error is reported through the handler and the session is kept
                    // as it is.
                    handler.error("status", "Failed to disconnect.")
                }
            }
        }
    }

    /**
     * Kinds 2 and 3 forward metadata and device info respectively; every other kind forwards
     * playback parameters. All of them go to a Player.Listener.
     */
    override fun invoke(listener: Any?) {
        when (kind) {
            2 -> {
                val metadata = target as MediaMetadata
                (listener as Player.Listener).onMediaMetadataChanged(metadata)
            }
            3 -> {
                val deviceInfo = target as DeviceInfo
                (listener as Player.Listener).onDeviceInfoChanged(deviceInfo)
            }
            else -> {
                val playbackParameters = target as PlaybackParameters
                (listener as Player.Listener).onPlaybackParametersChanged(playbackParameters)
            }
        }
    }

    /**
     * Runs after sign-in. The input must be a non-null auth result whose value holds a user record
     * with a non-empty uid.
     */
    override fun then(input: Any?): Task {
        val userTasks = target as UserTasks
        val result: ResultHolder = Objects.requireNonNull<ResultHolder>(input as AuthResult?, "null reference")
        val uid = (result.value as UserRecord).getUid()
        Preconditions.checkNotEmpty(uid)
        val request = UserRequest(uid, 0)
        // The user request runs on the background executor, and its result is continued on the
        // callback executor through Continuations.INSTANCE.
        return Tasks.call(userTasks.backgroundExecutor, CallableTask(userTasks, request, 1))
            .onSuccessTask(userTasks.callbackExecutor, Continuations.INSTANCE)
    }

    /**
     * Each kind decodes a positional argument list and answers through reply. Kinds 16 and 17
     * answer after background work; the others reply before returning, with either a wrapped
     * result or a wrapped error.
     */
    override fun onMessage(obj: Any?, reply: MessageChannel.ReplyListener) {
        when (kind) {
            16 -> {
                val arrayList = ArrayList<Any?>()
                val arguments = obj as ArrayList<*>
                val topic = arguments[0] as String?
                val whiteListing = arguments[1] as Boolean?
                val topicReply = TopicReply(arrayList, reply)
                val plugin = target as MessagingPlugin
                val taskCompletionSource = TaskCompletionSource()
                // The runnable runs on the shared cached pool with the completion source, and
                // listenToResponse receives that same source together with the reply wrapper.
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    TaskRunnable(topic, whiteListing, taskCompletionSource, 7)
                )
                plugin.listenToResponse(taskCompletionSource, topicReply)
            }
            17 -> {
                val arrayList = ArrayList<Any?>()
                val arguments = obj as ArrayList<*>
                val message = arguments[0] as String?
                val options = arguments[1] as MessagingApi.Options?
                val optionsReply = OptionsReply(arrayList, reply)
                val plugin = target as MessagingPlugin
                val taskCompletionSource = TaskCompletionSource()
                FlutterFirebasePlugin.cachedThreadPool.execute(
                    OptionsTask(plugin, options, message, taskCompletionSource, 0)
                )
                plugin.listenToResponse(taskCompletionSource, optionsReply)
            }
            // Kind 20 replies with a one-element list holding the opened disposable, or with the
            // list that wrapError builds from the thrown error.
            20 -> {
                val api = target as PlatformApi.Host
                var arrayList = ArrayList<Any?>()
                val arguments = obj as ArrayList<*>
                val name = arguments[0] as String?
                val enabled = arguments[1] as Boolean?
                val recordConfig = arguments[2] as PlatformApi.Config?
                val callback = arguments[3] as PlatformApi.Callback?
                try {
                    val disposable = api.open(
                        name,
                        enabled,
                        recordConfig,
                        callback
                    )
                    arrayList.add(0, disposable)
                } catch (e: Throwable) {
                    arrayList = PlatformApi.wrapError(e)
                }
                reply.reply(arrayList)
            }
            // Clears all four instance collections in order. If one of them throws, the
            // collections cleared before it stay empty and the error is replied instead.
            22 -> {
                val instanceManager = target as InstanceManager
                val wrapped: List<Any?> = try {
                    instanceManager.identifiers.clear()
                    instanceManager.weakInstances.clear()
                    instanceManager.strongInstances.clear()
                    instanceManager.referenceIds.clear()
                    Helpers.wrapResult(null)
                } catch (e: Throwable) {
                    Helpers.wrapError(e)
                }
                reply.reply(wrapped)
            }
            23 -> {
                val request = (obj as List<*>)[0] as ClientCertRequest
                val wrapped: List<Any?> = try {
                    request.cancel()
                    Helpers.wrapResult(null)
                } catch (e: Throwable) {
                    Helpers.wrapError(e)
                }
                reply.reply(wrapped)
            }
            24 -> {
                val arguments = obj as List<*>
                val cookieManager = arguments[0] as CookieManager
                val url = arguments[1] as String
                val value = arguments[2] as String
                val wrapped: List<Any?> = try {
                    cookieManager.setCookie(url, value)
                    Helpers.wrapResult(null)
                } catch (e: Throwable) {
                    Helpers.wrapError(e)
                }
                reply.reply(wrapped)
            }
            // Registers a new wrapper around this proxy API under the identifier supplied by the
            // caller.
            25 -> {
                val identifier = (obj as List<*>)[0] as Long
                val wrapped: List<Any?> = try {
                    val instanceManager = (target as ClientProxyApi).registrar.instanceManager
                    instanceManager.addInstance(ClientProxyApi.Impl(target), identifier)
                    Helpers.wrapResult(null)
                } catch (e: Throwable) {
                    Helpers.wrapError(e)
                }
                reply.reply(wrapped)
            }
            // Registers the registrar's shared instance under the given identifier rather than
            // creating a new object.
            26 -> {
                val identifier = (obj as List<*>)[0] as Long
                val wrapped: List<Any?> = try {
                    (target as SingletonProxyApi).registrar.instanceManager.addInstance(
                        target.registrar.sharedInstance,
                        identifier
                    )
                    Helpers.wrapResult(null)
                } catch (e: Throwable) {
                    Helpers.wrapError(e)
                }
                reply.reply(wrapped)
            }
            27 -> {
                val handler = (obj as List<*>)[0] as HttpAuthHandler
                val wrapped: List<Any?> = try {
                    Helpers.wrapResult(handler.useHttpAuthUsernamePassword())
                } catch (e: Throwable) {
                    Helpers.wrapError(e)
                }
                reply.reply(wrapped)
            }
            28 -> {
                val arguments = obj as List<*>
                val permissionRequest = arguments[0] as PermissionRequest
                val resourceList = arguments[1] as List<String>
                val wrapped: List<Any?> = try {
                    permissionRequest.grant(resourceList.toTypedArray())
                    Helpers.wrapResult(null)
                } catch (e: Throwable) {
                    Helpers.wrapError(e)
                }
                reply.reply(wrapped)
            }
            else -> {
                // The default kind replies with the certificate's expiry in epoch milliseconds, or
                // null when the certificate has no not-after date.
                val certificate = (obj as List<*>)[0] as SslCertificate
                val wrapped: List<Any?> = try {
                    Helpers.wrapResult(certificate.validNotAfterDate?.time)
                } catch (e: Throwable) {
                    Helpers.wrapError(e)
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Position conversion is delegated entirely to the tracker.
     */
    override fun map(positionUs: Long): Long = (target as PositionTracker).convert(positionUs)

    /**
     * Each listener receives onEvents once per iteration, whatever the flags contain.
     */
    override fun onIterationFinished(listener: Any?, flags: FlagSet) {
        (listener as Player.Listener).onEvents()
    }
}
