/*
 * Tests TestServer over real HTTP on localhost port 8080. A class-level setup writes fixture files
 * relative to the working directory, starts one server and waits on a shared future. The tests
 * then check file serving, refusal of names escaping downloads, CORS handling, and that a second
 * server cannot bind the same port. MainTest reuses write and send.
 */
package de.zenbenex.test

import io.vertx.core.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.net.BindException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration

// Runs in a JVM of its own in target/ (pom.xml): the server serves target/downloads.
class TestServerTest {

    companion object {
        private val client = HttpClient.newHttpClient()
        /**
         * Completed by the class-level start, so the last test can check that startup succeeded.
         */
        private val started = Future.future<Void>()

        fun write(name: String, content: String) {
            val path = Paths.get(name)
            // The absolute path gives a bare name such as outside.txt a parent, the working
            // directory, to create.
            Files.createDirectories(path.toAbsolutePath().parent)
            Files.writeString(path, content)
        }

        /**
         * Headers come as alternating name and value strings; each request times out after 5
         * seconds.
         */
        fun send(path: String, vararg headers: String, method: String = "GET"): HttpResponse<String> {
            val request = HttpRequest.newBuilder(URI("http://localhost:8080$path"))
                    .method(method, HttpRequest.BodyPublishers.noBody()).timeout(Duration.ofSeconds(5))
            if (headers.isNotEmpty()) request.headers(*headers)
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        }

        private fun await(future: Future<Void>): Future<Void> {
            // Waits at most about 10 seconds; the future is returned even if still incomplete.
            repeat(1000) { if (!future.isComplete) Thread.sleep(10) }
            return future
        }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            write("downloads/a.txt", "a")
            write("downloads/sub/b.txt", "b")
            // Sits beside downloads, so the traversal test has a real file it must not reach.
            write("outside.txt", "outside")
            TestServer().start(started)
            await(started)
        }
    }

    @Test
    fun servesFilesUnderDownloads() {
        assertEquals("a", send("/files/a.txt").body())
        assertEquals("b", send("/files/sub/b.txt").body())
    }

    @Test
    fun refusesNamesOutsideDownloadsAndDownloadsItself() {
        // %2f encodes a slash, aiming at the parent of downloads and at downloads itself; both
        // must give 404.
        assertEquals(404, send("/files/..%2foutside.txt").statusCode())
        assertEquals(404, send("/files/sub%2f..").statusCode())
    }

    @Test
    fun corsAllowsListedOriginsOnly() {
        val preflight = send("/files/a.txt", "Origin", "https://web.example",
                "Access-Control-Request-Method", "GET", method = "OPTIONS").headers()
        assertEquals("https://web.example", preflight.firstValue("access-control-allow-origin").get())
        assertEquals("true", preflight.firstValue("access-control-allow-credentials").get())
        assertTrue(preflight.firstValue("access-control-allow-headers").get().contains("Authorization"))
        assertEquals(403, send("/files/a.txt", "Origin", "http://other.example").statusCode())
    }

    @Test
    fun startCompletesOnceListeningAndFailsOnTakenPort() {
        assertTrue(started.succeeded())
        val second = Future.future<Void>()
        // Port 8080 is already held by the class-level server, so this start must fail with a
        // BindException.
        TestServer().start(second)
        assertTrue(await(second).cause() is BindException)
    }
}
