/*
 * Tests FilePlugin's conversions through the bridge and runs FileDownloader directly against
 * MockWebServer. The conversion test reads a temporary text file as Base64, as a data URI or as a
 * byte array, and checks the error codes for empty, absent or unnamed files. The download helper
 * starts a FileDownloader and either pumps the main looper until onWorkFinish delivers the list,
 * or cancels once the first body has begun and waits for every entry to be flagged. Download
 * results are read from the FileDownloadInfo objects themselves, which the downloader updates in
 * place.
 */
package com.brabezo.nscreen.android

import android.util.Base64
import com.brabezo.nscreen.android.components.webview_interface.file.FilePlugin
import com.brabezo.nscreen.android.components.webview_interface.http.FileDownloadInfo
import com.brabezo.nscreen.android.components.webview_interface.http.FileDownloader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own temporary file
     * holding "hello world".
     */
    private val file = File.createTempFile("note", ".txt").apply { writeText("hello world") }

    @Test
    fun fileIsHandedToThePageAsBase64OrBytes() {
        val page = Page()
        val base64 = page.answer(page.call("FilePlugin", "toBase64", """{"localPath":"${file.path}"}"""))
        // Flag 0 is Base64.DEFAULT.
        assertEquals("hello world", String(Base64.decode(base64["data"]!!.asString(), 0)))
        assertEquals("text/plain", base64["mimeType"]!!.asString())
        val uri = page.answer(page.call("FilePlugin", "toBase64", """{"localPath":"${file.path}","attachContentType":true}"""))
        // attachContentType prefixes the data with its MIME type as a data URI.
        assertTrue(uri["data"]!!.asString().startsWith("data:text/plain;base64,aGVsbG8gd29ybGQ"))
        val bytes = page.answer(page.call("FilePlugin", "toByteArray", """{"localPath":"${file.path}"}"""))
        // The bytes arrive as a JSON array of ints and are narrowed back to bytes for comparison.
        assertEquals("hello world".toByteArray().toList(), bytes["data"]!!.asArray().map { it.asInt().toByte() })

        val empty = File.createTempFile("empty", ".txt")
        // An existing but empty file gives the same ERR_FILE_NOT_EXISTS as a missing path.
        assertEquals("ERR_FILE_NOT_EXISTS", page.answer(page.call("FilePlugin", "toByteArray", """{"localPath":"${empty.path}"}"""))["code"]!!.asString())
        assertEquals("ERR_FILE_NOT_EXISTS", page.answer(page.call("FilePlugin", "toBase64", """{"localPath":"/no/such.txt"}"""))["code"]!!.asString())
        assertEquals("ERR_PARAMS", page.answer(page.call("FilePlugin", "toBase64"))["code"]!!.asString())

        val untyped = File.createTempFile("data", ".unknownext").apply { writeText("x") }
        // An unknown extension falls back to application/octet-stream in both forms.
        assertEquals("application/octet-stream", page.answer(page.call("FilePlugin", "toBase64", """{"localPath":"${untyped.path}"}"""))["mimeType"]!!.asString())
        assertEquals("application/octet-stream", page.answer(page.call("FilePlugin", "toByteArray", """{"localPath":"${untyped.path}"}"""))["mimeType"]!!.asString())
    }

    @Test
    fun stringBufferFormSendsItsJsonAsBuilt() {
        val page = Page()
        (page.manager.findPlugin("FilePlugin") as FilePlugin).toByteArrayWithStringBuffer("bytes", mapOf("localPath" to file.path))
        val answer = page.answer("bytes")
        // The text is ASCII, so each character code equals its single byte.
        assertEquals("hello world".map { it.code }, answer["data"]!!.asArray().map { it.asInt() })
        assertEquals("text/plain", answer["mimeType"]!!.asString())
    }

    /** Runs a FileDownloader on infos, cancelling it once the first body starts when asked to. */
    private fun download(vararg infos: FileDownloadInfo, cancel: Boolean = false): List<FileDownloadInfo>? {
        // A Page is created so that run() can pump the main looper, which onWorkFinish is
        // delivered through.
        val page = Page()
        var result: List<FileDownloadInfo>? = null
        val downloader = FileDownloader().apply { onWorkFinish = { result = it } }.execute(*infos)
        val end = System.currentTimeMillis() + 10000
        if (cancel) {
            // A negative contentLength means the first response has not yet been read, so
            // cancelling only starts once its body is on the way.
            while (infos[0].contentLength < 0) Thread.sleep(5)
            // cancel(false) does not interrupt the thread, so the downloader has to notice the
            // cancellation itself; waiting on the last entry shows that entries never started get
            // flagged too.
            downloader.cancel(false)
            while (!infos.last().isCancelled && System.currentTimeMillis() < end) Thread.sleep(5)
        } else {
            while (result == null && System.currentTimeMillis() < end) page.run(20)
        }
        // A final 100 ms lets work posted late still land before the result is returned.
        page.run(100)
        return result
    }

    @Test
    fun downloadsEachEntryAndKeepsOnlyGoodFiles() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("first file"))
            server.enqueue(MockResponse().setResponseCode(404).setBody("missing"))
            server.enqueue(MockResponse().setBody(""))
            val dir = createTempDirectory()
            val infos = listOf("ok", "missing", "empty").map { FileDownloadInfo(server.url("/$it").toString(), File(dir, it)) }
            val result = download(*infos.toTypedArray())!!
            // The list handed back holds the same entries, in the same order.
            assertEquals(infos, result)
            assertTrue(infos[0].downloadSuccess)
            assertEquals("first file", infos[0].file.readText())
            // The body "first file" has ten characters, so contentLength is 10.
            assertEquals(10L, infos[0].contentLength)
            // A 404 and an empty body both count as failures and leave no file behind.
            assertFalse(infos[1].downloadSuccess || infos[1].file.exists())
            assertFalse(infos[2].downloadSuccess || infos[2].file.exists())
        }
    }

    @Test
    fun cancelStopsTheDownloadAndDropsThePartialFile() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("x".repeat(64 * 1024)).throttleBody(4096, 50, TimeUnit.MILLISECONDS))
            val dir = createTempDirectory()
            val infos = arrayOf(FileDownloadInfo(server.url("/big").toString(), File(dir, "big")), FileDownloadInfo(server.url("/next").toString(), File(dir, "next")))
            // A cancelled run never calls onWorkFinish, so the helper returns null.
            assertEquals(null, download(*infos, cancel = true))
            assertTrue(infos.all { it.isCancelled && !it.downloadSuccess && !it.file.exists() })
            // The directory is empty: the partial file is removed and the second file is never
            // written.
            assertArrayEquals(arrayOf(), dir.list())
        }
    }

    /**
     * Creating a temp file and replacing it with a directory gives a unique, empty directory path.
     */
    private fun createTempDirectory() = File.createTempFile("downloads", "").apply { delete(); mkdirs() }
}
