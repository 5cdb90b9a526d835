package unnamed

import com.syviro.PlayerEvent
import com.syviro.PlayerState
import com.syviro.bus.EventBus
import com.syviro.db.repository.DbRepository
import com.syviro.model.PlayableChannel
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.net.ServerSocket
import java.sql.DriverManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class ApplicationTest {
    companion object {
        // 10 s of MPEG-TS: more than a pipe holds, so ffmpeg waits for the client that reads it
        private val source = File("target/source.ts")
        private val fifo = File("target/source.fifo")

        @BeforeAll
        @JvmStatic
        fun makeSources() {
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "10", "-f", "mpegts", source.path).waitFor()
            if (!fifo.exists()) ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        }

        private fun ffmpeg(vararg args: String): Process =
            ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).inheritIO().start()

        // A live source in the named pipe, ten times faster than real time, until it is ended or nobody reads it
        private fun feed() =
            ffmpeg("-readrate", "10", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "mpegts", fifo.path)

        private fun addChannel(id: Int, url: String, format: String = "MPEG-TS") =
            DriverManager.getConnection(System.getenv("DB_URL")).use {
                it.createStatement().executeUpdate(File("src/main/resources/schema.sql").readText())
                it.createStatement().executeUpdate(
                    "INSERT OR REPLACE INTO providers VALUES ($id, 'test', '$format');" +
                        "INSERT OR REPLACE INTO channels (id, name, url, provider) VALUES ($id, 'ch$id', '${File(url).absolutePath}', $id)"
                )
            }

        private fun await(condition: () -> Boolean) {
            repeat(300) {
                if (condition()) return
                Thread.sleep(100)
            }
            throw AssertionError("Timed out")
        }
    }

    private fun test(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        block()
    }

    @Test
    fun pageIsServed() = test {
        assertTrue("/state" in client.get("/").bodyAsText())
    }

    @Test
    fun infoAnswersPlayingChannelAsJson() = test {
        addChannel(21, source.path)
        val bad = client.get("/info/x")
        assertEquals(HttpStatusCode.BadRequest, bad.status)
        assertEquals("No id in request", bad.bodyAsText())
        assertEquals(HttpStatusCode.NotFound, client.get("/info/21").status)

        EventBus.emitEvent(PlayerEvent.Start(21))
        val info = client.get("/info/21")
        assertEquals(DbRepository.getPlayableChannel(21), Json.decodeFromString<PlayableChannel>(info.bodyAsText()))
        EventBus.emitEvent(PlayerEvent.Stop(21))
    }

    // Under testApplication the route's own cancel at the end of a stream fails the test client's call: this job runs on Netty
    @Test
    fun tsStreamsChannelUntilSourceEndsAndSocketFollowsIt() {
        addChannel(31, source.path)
        addChannel(32, source.path, "HLS")
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port, module = Application::module).start()
        runBlocking { streamAndFollow(port) }
        server.stop()
    }

    private suspend fun streamAndFollow(port: Int) {
        val client = HttpClient(CIO) { install(WebSockets) }
        val url = "http://localhost:$port"
        assertEquals(HttpStatusCode.NotFound, client.get("$url/32/ts").status)

        val states = CopyOnWriteArrayList<String>()
        val socket = CoroutineScope(Dispatchers.IO).launch {
            client.webSocket("ws://localhost:$port/state") {
                for (frame in incoming) states += (frame as Frame.Text).readText()
            }
        }
        // Stopped when its source ends, then started again by the next request
        repeat(2) {
            val response = client.get("$url/31/ts")
            assertEquals(ContentType.parse("video/mpeg"), response.contentType())
            val bytes = response.readBytes()
            assertTrue(bytes.size > 100_000 && bytes[0].toInt() == 0x47 && bytes[188].toInt() == 0x47)
            await { 31 !in EventBus.activeChannelsIds }
        }
        await { states.isNotEmpty() && "\"id\":31" !in states.last() }
        socket.cancel()
        val initialize = states.indexOfLast { "\"name\":\"Initialize\",\"id\":31" in it }
        val online = Regex("\"name\":\"Online\",\"id\":31,\"status\":\\{[^}]*\"frame\":[1-9]")
        assertTrue(states.drop(initialize).any { online.containsMatchIn(it) })
    }

    @Test
    fun failedStartsEndInErrorAndLaterStartsStillWork() = runBlocking<Unit> {
        val late = File("target/late.ts").apply { delete() }
        addChannel(41, late.path)
        addChannel(42, source.path)
        for (id in 40..42) EventBus.emitEvent(PlayerEvent.Start(id))
        assertTrue(EventBus.statesMap[40] is PlayerState.Error)
        assertTrue("No such file" in (EventBus.statesMap[41] as PlayerState.Error).message)
        assertTrue(EventBus.isChannelOnline(42))
        // A failed channel starts again once its source is there
        source.copyTo(late)
        EventBus.emitEvent(PlayerEvent.Start(41))
        assertTrue(EventBus.isChannelOnline(41))

        // Starts sent while a channel is still starting are all handled after it
        addChannel(43, fifo.path)
        addChannel(44, source.path)
        addChannel(45, source.path)
        CoroutineScope(Dispatchers.IO).launch { EventBus.emitEvent(PlayerEvent.Start(43)) }
        await { EventBus.statesMap[43] != null }
        for (id in 44..45) EventBus.emitEvent(PlayerEvent.Start(id))
        val writer = feed()
        await { (43..45).all(EventBus::isChannelOnline) }
        for (id in 40..45) EventBus.emitEvent(PlayerEvent.Stop(id))
        writer.waitFor()
    }

    @Test
    fun savedHlsChannelIsRestartedByLoadAndServesSegments() = test {
        addChannel(51, fifo.path, "HLS")
        EventBus.activeChannelsIds.toList().forEach { EventBus.emitEvent(PlayerEvent.Stop(it)) }
        assertEquals("Nothing to save", client.get("/api/state/save").bodyAsText())

        var writer = feed()
        EventBus.emitEvent(PlayerEvent.Start(51))
        assertEquals("Saving 1 channels", client.get("/api/state/save").bodyAsText())
        EventBus.emitEvent(PlayerEvent.Stop(51))
        writer.waitFor()

        writer = feed()
        assertEquals("Starting channels with delay 0", client.get("/api/state/load?delay=0").bodyAsText())
        // Buffering until it has counted 750 frames
        assertEquals(HttpStatusCode.NotFound, client.get("/51/hls/playlist.m3u8").status)
        await { EventBus.isChannelOnline(51) }
        val playlist = client.get("/51/hls/playlist.m3u8").bodyAsText()
        val segment = client.get("/51/hls/" + playlist.lines().last { it.endsWith(".ts") }).readBytes()
        assertEquals(0x47, segment[0].toInt())

        // The source ends: ffmpeg ends and the channel stops
        writer.destroy()
        await { 51 !in EventBus.activeChannelsIds }
        assertEquals(HttpStatusCode.NotFound, client.get("/51/hls/playlist.m3u8").status)
    }
}
