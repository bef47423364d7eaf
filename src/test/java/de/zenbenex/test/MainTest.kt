/*
 * Checks that main loads the logging configuration, logs its startup line to standard error and
 * then serves a file written under downloads.
 */
package de.zenbenex.test

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ConnectException

class MainTest {

    @Test
    fun mainLoadsLoggingAndStartsServer() {
        TestServerTest.write("downloads/a.txt", "a")
        // logging.properties' console handler writes to the System.err it finds
        val console = ByteArrayOutputStream()
        val err = System.err
        // Standard error is swapped before main runs, so the console handler binds to the
        // capturing stream; restored in finally even if main throws.
        System.setErr(PrintStream(console, true))
        try {
            main(arrayOf())
        } finally {
            System.setErr(err)
        }
        assertTrue(console.toString().contains("server started - version 2.0.3 built"))
        // Polls up to 500 times, 10 ms apart, treating ConnectException as not yet listening;
        // gives null if the server never answers.
        val body = (1..500).firstNotNullOfOrNull {
            Thread.sleep(10)
            try {
                TestServerTest.send("/files/a.txt").body()
            } catch (e: ConnectException) {
                null
            }
        }
        assertEquals("a", body)
    }
}
