/*
 * Tests SwitchDispatcher, which is built from a target object and a kind number and implements
 * many callback interfaces. Each test wraps a real object, makes one call, and then checks that
 * object's state. The first tests call the interface methods directly. The later ones send
 * argument lists through the channels that MainActivity's engine registers and check the answers:
 * a success is [value], and an error list starts with the exception's simple class name. A
 * recording Player.Listener and a weights-file builder are shared helpers.
 */
package app.dispatch2

import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Looper
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import auth.AuthResult
import auth.UserRecord
import bridge.BridgePlugin
import channel.MessageChannel
import com.almenix.apps.creators.MainActivity
import com.google.firebase.messaging.FirebaseMessaging
import drm.DrmEvents
import fcm.NotificationIntents
import fcm.TopicsSubscriber
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import logging.DroppedEvent
import media.DeviceInfo
import media.FlagSet
import media.MediaMetadata
import media.PlaybackParameters
import media.Player
import media.TrackGroup
import messaging.MessagingApi
import messaging.MessagingPlugin
import model.ModelManager
import model.ModelRegistry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import persistence.EventStore
import player.Session
import player.SessionConfig
import player.SessionHost
import playback.PositionTracker
import subtitles.CuesWithTiming
import subtitles.SubtitleExtractor
import tasks.TaskCompletionSource
import trackselection.TrackSelector
import userauth.UserTasks
import webview.ClientProxyApi
import webview.InstanceManager
import webview.ProxyRegistrar
import webview.SingletonProxyApi

@RunWith(RobolectricTestRunner::class)
class SwitchDispatcherTest {
    /**
     * The listener callbacks' names in the order they were called, checked by the invoke test.
     */
    private val calls = ArrayList<String>()
    private val listener = object : Player.Listener {
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) { calls.add("metadata") }
        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) { calls.add("deviceInfo") }
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) { calls.add("playbackParameters") }
        override fun onEvents() { calls.add("events") }
    }

    @Test
    fun acceptHandsDrmErrorsOnAndWritesCuesNotBeforeAPendingSeek() {
        val error = IllegalStateException("drm")
        var received: Exception? = null
        // With an exception as its target, accept is expected to pass that same instance to the
        // DRM listener.
        SwitchDispatcher(error, 6).accept(DrmEvents.Listener { received = it })
        assertSame(error, received)

        val extractor = SubtitleExtractor()
        // No seek is pending yet, so this cue at time 0 goes to output.
        SwitchDispatcher(extractor, 0).accept(CuesWithTiming(listOf("first"), 0, 500))
        extractor.seekTimeUs = 2000
        // Every cue is kept as a sample at its start time, but one that starts before seekTimeUs
        // is held back from output: 1000 < 2000 is held back, while 3000 is written.
        SwitchDispatcher(extractor, 0).accept(CuesWithTiming(listOf("early"), 1000, 500))
        SwitchDispatcher(extractor, 0).accept(CuesWithTiming(listOf("late"), 3000, 500))
        assertEquals(listOf(0L, 1000L, 3000L), extractor.samples.map { it.timeUs })
        assertEquals(listOf(0L, 3000L), extractor.output.map { it.timeUs })
        // The written data equals the encoder's bytes for that cue's texts and its duration.
        assertArrayEquals(extractor.encoder.encode(listOf("late"), 500), extractor.output[1].data)
    }

    @Test
    fun applyGroupsRowsByIdOrRecordsThemAsDropped() {
        // Rows sharing an id are grouped into one set of name/value entries: ids 1, 1, 2 give two
        // keys.
        val rows = MatrixCursor(arrayOf("id", "name", "value"))
        rows.addRow(arrayOf(1L, "a", "x"))
        rows.addRow(arrayOf(1L, "b", "y"))
        rows.addRow(arrayOf(2L, "c", "z"))
        val grouped = HashMap<Long, MutableSet<EventStore.Entry>>()
        // apply answers null and fills the map it was built with in place.
        assertNull(SwitchDispatcher(grouped, 11).apply(rows))
        assertEquals(mapOf(1L to setOf(EventStore.Entry("a", "x"), EventStore.Entry("b", "y")), 2L to setOf(EventStore.Entry("c", "z"))), grouped)

        val counts = MatrixCursor(arrayOf("count", "key"))
        counts.addRow(arrayOf(3, "k"))
        counts.addRow(arrayOf(2, "k"))
        val store = EventStore()
        // With an EventStore as its target, rows with the same key add up, 3 + 2 = 5, under
        // MAX_RETRIES_REACHED.
        SwitchDispatcher(store, 0).apply(counts)
        assertEquals(mapOf(("k" to DroppedEvent.Reason.MAX_RETRIES_REACHED) to 5L), store.dropped)
    }

    @Test
    fun onSuccessSyncsTopicsOnlyWithAutoInit() {
        val enabled = TopicsSubscriber().apply { pendingTopics.add("news") }
        // A FirebaseMessaging built with true is expected to move pending topics to subscribed;
        // one built with false leaves them pending.
        SwitchDispatcher(FirebaseMessaging(true), 0).onSuccess(enabled)
        assertEquals(setOf("news"), enabled.subscribedTopics)

        val disabled = TopicsSubscriber().apply { pendingTopics.add("news") }
        SwitchDispatcher(FirebaseMessaging(false), 0).onSuccess(disabled)
        assertEquals(setOf("news"), disabled.pendingTopics)
        assertTrue(disabled.subscribedTopics.isEmpty())
    }

    // A weights file: the JSON's length, the JSON of name to shape, then the floats.
    private fun weights(json: String, vararg floats: Float): File {
        // Layout: a little-endian 4-byte JSON length, the JSON bytes, then 4 bytes per float;
        // {"a":[1]} with one float makes 4 + 9 + 4 = 17 bytes.
        val meta = json.toByteArray()
        val buffer = ByteBuffer.allocate(4 + meta.size + 4 * floats.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(meta.size).put(meta)
        floats.forEach { buffer.putFloat(it) }
        return File.createTempFile("weights", ".bin").apply { writeBytes(buffer.array()) }
    }

    @Test
    fun onCompleteBuildsTheModelAndHandsItToEachTask() {
        val rule = File.createTempFile("rule", ".txt").apply { writeText("rule") }
        // The rule directory survives between runs, so any download_1_rule left in it is deleted
        // first.
        File(ModelManager.getRuleDir(), "download_1_rule").delete()
        val local = ModelRegistry.TaskInfo("local", 1, null)
        val downloaded = ModelRegistry.TaskInfo("download", 1, Uri.fromFile(rule).toString())

        // dense1.weight is renamed to fc1.weight by keyMapping and other keeps its name; the
        // expected values show dense1.weight's floats 1f and 2f coming before other's 3f, even
        // though other is first in the JSON.
        SwitchDispatcher(listOf(local, downloaded), 0).onComplete(weights("{\"other\":[1],\"dense1.weight\":[2]}", 1f, 2f, 3f))
        val model = local.model!!
        assertArrayEquals(floatArrayOf(1f, 2f), model.weights.getValue("fc1.weight").data, 0f)
        assertArrayEquals(floatArrayOf(3f), model.weights.getValue("other").data, 0f)
        // A task with no rule URI gets useCase_version_rule in the rule directory: "local" and 1
        // give local_1_rule.
        assertEquals(File(ModelManager.getRuleDir(), "local_1_rule"), local.ruleFile)

        // The downloaded task's rule is copied on a background thread, so the test polls for up to
        // five seconds until ruleFile is set.
        val deadline = System.currentTimeMillis() + 5000
        while (downloaded.ruleFile == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Both tasks get the same model instance.
        assertSame(model, downloaded.model)
        assertEquals("rule", downloaded.ruleFile!!.readText())
    }

    @Test
    fun onCompleteBuildsNoModelFromABrokenFile() {
        // None of these should build a model: two bytes are too short for the length prefix, a
        // first byte of 99 claims more JSON than the file holds, and shape [2] needs two floats
        // where only one follows.
        val broken = listOf(
            File.createTempFile("short", ".bin").apply { writeBytes(byteArrayOf(1, 2)) },
            weights("{\"a\":[1]}", 1f).apply { writeBytes(readBytes().also { it[0] = 99 }) },
            weights("{\"a\":[2]}", 1f)
        )
        for (file in broken) {
            val task = ModelRegistry.TaskInfo("broken", 1, null)
            SwitchDispatcher(listOf(task), 0).onComplete(file)
            assertNull(task.model)
        }
    }

    @Test
    fun buildSessionTakesTheHostsValues() {
        // A position of 350 with a start offset of 100 gives 250 as the session's position.
        val tracker = PositionTracker(100).apply { positionUs = 350 }
        val host = SessionHost("sender", "timeline", tracker, "clock", Looper.getMainLooper())
        val config = SessionConfig()
        // Session is a data class, so equals compares all seven fields: sender, timeline, clock
        // and looper come from the host, and the config and id 7 come from the call.
        assertEquals(
            Session("sender", 7, "timeline", 250, "clock", config, Looper.getMainLooper()),
            SwitchDispatcher(host, 0).buildSession(config, 7)
        )
    }

    @Test
    fun createMakesOneTrackInfoPerGroup() {
        val parameters = TrackSelector.Parameters()
        val group = TrackGroup(6)
        // Six infos are expected for a group of length 6, each carrying the presentation index 3,
        // its own group index and the requirement at that index.
        val requirements = intArrayOf(10, 11, 12, 13, 14, 15)
        assertEquals(
            (0 until 6).map { TrackSelector.GroupTrackInfo(3, group, it, parameters, requirements[it]) },
            SwitchDispatcher(parameters, 0).create(3, group, requirements)
        )
    }

    @Test
    fun onCompleteOfATaskHandsOnIntentsOrReleasesTheSession() {
        val intent = Intent().putExtra("message", "hello")
        // The task passed in was never completed, yet the intent's extras are expected to be
        // stored as the opened notification's extras.
        SwitchDispatcher(intent, 15).onComplete(TaskCompletionSource().task)
        assertEquals("hello", NotificationIntents.openedExtras!!.getString("message"))

        val errors = ArrayList<String?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { errors.add("$errorCode: $errorMessage") }
            override fun notImplemented() {}
        }
        val messenger = BinaryMessenger()
        // The session's channel gets a handler so that its removal can be checked later.
        val channel = MessageChannel(messenger, "session").apply { setMessageHandler(SwitchDispatcher(Any(), 22)) }
        val handler = BridgePlugin.ResultHandler(result, BridgePlugin.Session(channel))

        // A failed task reports "status: Failed to disconnect." and leaves the handler registered.
        SwitchDispatcher(handler, 0).onComplete(TaskCompletionSource().apply { setException(Exception()) }.task)
        assertEquals(listOf("status: Failed to disconnect."), errors)
        assertTrue(messenger.handlers.isNotEmpty())

        // A successful task unregisters the channel's handler and clears the handler's session.
        SwitchDispatcher(handler, 0).onComplete(TaskCompletionSource().apply { setResult(null) }.task)
        assertTrue(messenger.handlers.isEmpty())
        assertNull(handler.session)
    }

    @Test
    fun invokeAndOnIterationFinishedCallTheListener() {
        // Each value type calls its matching listener method, and onIterationFinished calls
        // onEvents; the recorded order must match exactly.
        SwitchDispatcher(MediaMetadata(), 2).invoke(listener)
        SwitchDispatcher(DeviceInfo(), 3).invoke(listener)
        SwitchDispatcher(PlaybackParameters(), 0).invoke(listener)
        SwitchDispatcher(Any(), 0).onIterationFinished(listener, FlagSet())
        assertEquals(listOf("metadata", "deviceInfo", "playbackParameters", "events"), calls)
    }

    @Test
    fun thenLooksTheUserUp() {
        val record = UserRecord("u1")
        // A direct executor runs work on the calling thread, so the task that then returns can be
        // read at once.
        val direct = Executor { it.run() }
        val dispatcher = SwitchDispatcher(UserTasks(direct, direct, mapOf("u1" to record)), 0)
        assertSame(record, dispatcher.then(AuthResult(record)).result)

        // An unknown uid fails the returned task with NoSuchElementException, while a null input
        // and an empty uid throw directly instead of producing a task.
        assertTrue(dispatcher.then(AuthResult(UserRecord("unknown"))).exception is NoSuchElementException)
        assertThrows(NullPointerException::class.java) { dispatcher.then(null) }
        assertThrows(IllegalArgumentException::class.java) { dispatcher.then(AuthResult(UserRecord(""))) }
    }

    // Plays the Dart side on one of the channels that MainActivity's engine set up.
    private val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger

    /**
     * The messenger is a field, so JUnit sets up a new MainActivity for every test. This sends the
     * arguments as one list and waits up to five seconds; if no reply comes, poll returns null and
     * !! throws.
     */
    private fun send(name: String, vararg arguments: Any?): List<*> {
        // A capacity of 1 is enough, since each send gets one reply.
        val answer = ArrayBlockingQueue<List<*>>(1)
        messenger.send("com.almenix.apps.creators/$name", arrayListOf(*arguments)) { answer.add(it as List<*>) }
        return answer.poll(5, TimeUnit.SECONDS)!!
    }

    @Test
    fun messagingChannelsWhitelistTopicsAndKeepOptions() {
        // whitelistedTopics is static and shared by all tests, so the topic is removed again to
        // leave the set as it began.
        assertEquals(listOf(null), send("messaging/topic", "news", true))
        assertTrue("news" in MessagingPlugin.whitelistedTopics)
        assertEquals(listOf(null), send("messaging/topic", "news", false))
        assertTrue("news" !in MessagingPlugin.whitelistedTopics)
        // A null topic is answered with the wrapped error, whose first item is the exception's
        // class name.
        assertEquals("NullPointerException", send("messaging/topic", null, true)[0])

        val options = MessagingApi.Options()
        // The options object itself comes back as the answer's only item.
        assertEquals(listOf(options), send("messaging/options", "message", options))
        assertEquals("NullPointerException", send("messaging/options", null, options)[0])
    }

    @Test
    fun platformChannelOpensAndAnswersItsId() {
        // The first open on this engine's host answers id 1, and a null name answers
        // IllegalArgumentException.
        assertEquals(listOf(1L), send("platform/open", "camera", true, null, null))
        assertEquals("IllegalArgumentException", send("platform/open", null, true, null, null)[0])
    }

    @Test
    fun webviewChannelsActOnTheObjectsTheyCarry() {
        var cancelled = false
        val request = object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "host"
            override fun getPort() = 443
            override fun proceed(privateKey: PrivateKey?, chain: Array<X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() { cancelled = true }
        }
        // The request object travels in the argument list, and the handler calls cancel on it.
        assertEquals(listOf(null), send("webview/cancelClientCertRequest", request))
        assertTrue(cancelled)

        val cookies = CookieManager.getInstance()
        assertEquals(listOf(null), send("webview/setCookie", cookies, "https://example.com", "a=b"))
        assertEquals("a=b", cookies.getCookie("https://example.com"))

        val handler = object : HttpAuthHandler() {
            override fun useHttpAuthUsernamePassword() = true
        }
        // The handler's own answer, true, is passed back.
        assertEquals(listOf(true), send("webview/useHttpAuthUsernamePassword", handler))

        val granted = ArrayList<String>()
        val permission = object : PermissionRequest() {
            override fun getOrigin() = Uri.EMPTY
            override fun getResources() = arrayOf<String>()
            override fun grant(resources: Array<String>) { granted.addAll(resources) }
            override fun deny() {}
        }
        // The given resource list is what grant receives.
        assertEquals(listOf(null), send("webview/grantPermission", permission, listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        @Suppress("DEPRECATION")
        val certificate = SslCertificate("to", "by", Date(1000), Date(2000))
        // The expiry comes back as epoch milliseconds: Date(2000) gives 2000.
        assertEquals(listOf(2000L), send("webview/certificateExpiry", certificate))

        // These three only check for a null success; their effect on the instance manager is
        // tested below.
        assertEquals(listOf(null), send("webview/newClient", 1L))
        assertEquals(listOf(null), send("webview/sharedCookieManager", 2L))
        assertEquals(listOf(null), send("webview/clear"))
    }

    @Test
    fun instanceHandlersFillAndClearTheInstanceManager() {
        val registrar = ProxyRegistrar(InstanceManager(), CookieManager.getInstance())
        val client = ClientProxyApi(registrar)
        // The client handler adds an Impl wrapping the client under id 1, the singleton handler
        // adds the shared cookie manager under id 2, and the clear handler then empties the maps.
        SwitchDispatcher(client, 25).onMessage(listOf(1L)) {}
        SwitchDispatcher(SingletonProxyApi(registrar), 26).onMessage(listOf(2L)) {}
        val instances = registrar.instanceManager.strongInstances
        assertSame(client, (instances.getValue(1L) as ClientProxyApi.Impl).api)
        assertSame(CookieManager.getInstance(), instances[2L])

        SwitchDispatcher(registrar.instanceManager, 22).onMessage(null) {}
        assertTrue(instances.isEmpty() && registrar.instanceManager.identifiers.isEmpty())
    }

    @Test
    fun mapConvertsPositions() {
        // 350 − 100 = 250.
        assertEquals(250L, SwitchDispatcher(PositionTracker(100), 0).map(350))
    }
}
