/*
 * Checks the app's helpers under Robolectric: version comparison, app and device facts, Base64 and
 * byte-file helpers, the lenient parse extensions, and the energy ratio from VisualizeComputer. It
 * also covers the app.sql helpers, which map annotated fields to SQL and fill objects from JDBC
 * result sets. Member, Person and Tagged are the sample classes those SQL helpers read by
 * reflection. Member inherits name from Person, and Tagged has a List field that the helpers
 * reject.
 */
package com.brabezo.nscreen.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Base64
import app.sql.annotation.AutoIncrement
import app.sql.annotation.NotNull
import app.sql.annotation.PrimaryKey
import app.sql.annotation.Unique
import app.sql.exception.ThrowbackException
import app.sql.util.jsonAsObject
import app.sql.util.objectAsJson
import app.sql.util.parseClassName
import app.sql.util.resultSetToList
import app.sql.util.toAutoIncrement
import app.sql.util.toNotNull
import app.sql.util.toPrimaryKey
import app.sql.util.toUnique
import app.sql.util.typeToSQL
import com.brabezo.nscreen.android.components.webview_interface.player.VisualizeComputer
import com.brabezo.nscreen.android.util.AppUtil
import com.brabezo.nscreen.android.util.Base64Util
import com.brabezo.nscreen.android.util.ByteUtil
import com.brabezo.nscreen.android.util.PreferencesUtil
import com.brabezo.nscreen.android.util.getClass
import com.brabezo.nscreen.android.util.parseBoolean
import com.brabezo.nscreen.android.util.parseDouble
import com.brabezo.nscreen.android.util.parseInt
import com.brabezo.nscreen.android.util.parseString
import com.brabezo.nscreen.android.util.toEditable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.sql.DriverManager
import java.util.Date

/**
 * Holds the name column; being a superclass field, it shows that rows also fill inherited fields.
 */
open class Person {
    @JvmField var name: String = ""
}

class Member : Person() {
    @PrimaryKey @AutoIncrement @JvmField var id: Int = 0
    @NotNull @Unique @JvmField var email: String = ""
    @JvmField var active: Boolean = false
    @JvmField var points: Long = 0
    @JvmField var joined: Date? = null
}

/**
 * Holds a List field, which resultSetToList rejects with ThrowbackException.
 */
class Tagged {
    @JvmField var tags: List<String> = listOf()
}

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun versionsCompareByMajorMinorAndPatch() {
        // Parts are compared as numbers: 3 against 10 in the last part gives MINOR, a higher
        // middle part gives MAJOR, and a first version ahead of the second gives OK.
        assertEquals(AppUtil.VersionCheck.OK, AppUtil.compareVersions("1.2.3", "1.2.3"))
        assertEquals(AppUtil.VersionCheck.MINOR, AppUtil.compareVersions("1.2.3", "1.2.10"))
        assertEquals(AppUtil.VersionCheck.MAJOR, AppUtil.compareVersions("1.2.3", "1.3.0"))
        assertEquals(AppUtil.VersionCheck.OK, AppUtil.compareVersions("2.0.0", "1.9.9"))
        // Anything that is not three numeric parts, including null, is treated as MAJOR.
        for (bad in listOf(null, "1.2", "1.2.x", "1.2345")) assertEquals(AppUtil.VersionCheck.MAJOR, AppUtil.compareVersions(bad, "1.2.3"))
        assertTrue(AppUtil.isLatestVersion("1.3.0", "1.2.9"))
        assertFalse(AppUtil.isLatestVersion("1.2.2", "1.2.3"))
    }

    @Test
    fun appDeviceAndNetworkFacts() {
        assertEquals(78, AppUtil.getAppVersionCode(activity))
        val documents = AppUtil.getDocumentPath(activity)
        assertTrue(File(documents).canWrite())
        // Under Robolectric the internal-first lookup resolves to the same directory.
        assertEquals(documents, AppUtil.getDocumentPath(activity, useInternalFirst = true))
        val uuid = AppUtil.getAppUUID(activity)
        // The UUID is stored under the __UUID__ preference key, so a second call returns the same
        // value.
        assertEquals(uuid, AppUtil.getAppUUID(activity))
        assertEquals(uuid, PreferencesUtil.getString(activity, "__UUID__", null))
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        // Even with READ_PHONE_STATE granted, no number is available here, and the helper returns
        // null.
        assertNull(AppUtil.getPhoneNumber(activity))
        AppUtil.apkInstall(activity, File(activity.cacheDir, "update.apk").apply { writeText("x") })
        val install = shadowOf(activity).nextStartedActivity
        // The APK is handed to the installer as a content URI with read permission granted.
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // A connected mobile network counts as network available but not Wi-Fi; with no active
        // network both checks are false.
        assertTrue(AppUtil.isNetworkAvailable(activity))
        assertFalse(AppUtil.isWifiAvailable(activity))
        connectivity.setActiveNetworkInfo(null)
        assertFalse(AppUtil.isNetworkAvailable(activity))

        val metrics = activity.resources.displayMetrics
        assertEquals(metrics.widthPixels, AppUtil.getDisplayPixelSize(activity).x)
        assertEquals(metrics.densityDpi, AppUtil.getDensityDpi(activity))
        // 2 cm is 2 / 2.54 inches, so the expected size is that times xdpi, allowed to differ by
        // one pixel.
        assertEquals(2 * metrics.xdpi / 2.54, AppUtil.convertCentimeterToPixel(activity, 2f).toDouble(), 1.0)
    }

    @Test
    fun base64RoundTripsBitmapsAndFiles() {
        val encoded = Base64Util.convert(Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888))
        // The bitmap encoding has no padding and no line breaks.
        assertFalse(encoded.endsWith("=") || encoded.contains("\n"))
        // A data URI prefix is stripped before decoding, and the next check shows that plain
        // Base64 decodes as well.
        val decoded = Base64Util.convert("data:image/png;base64,$encoded")
        assertEquals(6 to 3, decoded!!.width to decoded.height)
        assertEquals(6, Base64Util.convert(encoded)!!.width)
        // A data URI without a base64 part is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Base64Util.convert("data:,a") }

        val file = File.createTempFile("text", ".txt").apply { writeText("hello") }
        // "hello" is aGVsbG8= in standard Base64: getStringFile drops the padding by default,
        // convertFromFile keeps it and ends with a newline, and NO_WRAP keeps the padding with no
        // newline.
        assertEquals("aGVsbG8", Base64Util.getStringFile(file))
        assertEquals("aGVsbG8=\n", Base64Util.convertFromFile(file))
        assertEquals("aGVsbG8=", Base64Util.getStringFile(file, Base64.NO_WRAP))
        // A missing file yields an empty string rather than an exception.
        assertEquals("", Base64Util.getStringFile(File("/no/such")))
    }

    @Test
    fun bytesAreSizedAndReadOneByOne() {
        val file = File.createTempFile("bytes", ".bin").apply { writeBytes(byteArrayOf(1, -1) + ByteArray(2046)) }
        // 2 + 2046 = 2048 bytes is exactly 2.0 KB; a missing file gives 0.0.
        assertEquals(2.0, ByteUtil.getKbSize(file), 0.0)
        assertEquals(0.0, ByteUtil.getKbSize(File("/no/such")), 0.0)
        val read = mutableListOf<Int>()
        ByteUtil.readFile(file) { read.add(it) }
        // Bytes reach the callback one at a time as unsigned ints, so -1 arrives as 255.
        assertEquals(listOf(1, 255), read.take(2))
        assertEquals(2048, read.size)
    }

    @Test
    fun parsersConvertOrFallBack() {
        // Strings and doubles are rounded: "3.6" gives 4 and 2.5 gives 3. A value that can't be
        // read, like "x" or a Boolean, gives the fallback, 7 here and -1 when none is passed.
        assertEquals(4, "3.6".parseInt())
        assertEquals(3, 2.5.parseInt())
        assertEquals(7, "x".parseInt(7))
        assertEquals(-1, true.parseInt())
        assertEquals(2.5, "2.5".parseDouble(), 0.0)
        // parseString leaves a Long unconverted and gives an empty string, while an Int gives "5";
        // likewise 1 is not read as true.
        assertEquals("", 5L.parseString())
        assertEquals("5", 5.parseString())
        assertTrue("true".parseBoolean())
        assertFalse(1.parseBoolean())
        // The top-level forms return their fallback for null.
        assertEquals(3, parseInt(null, 3))
        assertEquals("d", parseString(null, "d"))
        assertTrue(parseBoolean(null, true))
        assertEquals("abc", "abc".toEditable().toString())
        assertEquals(String::class, "x".getClass())
    }

    @Test
    fun energyRatioOfPcmAndFftData() {
        // PCM: the bytes 192 and 128 give 64 squared over 32768, that is 4096 / 32768 = 0.125.
        assertEquals(64.0 * 64 / 32768, VisualizeComputer.computeEnergyRatio(byteArrayOf(192.toByte(), 128.toByte()), true), 1e-9)
        // FFT: each byte is squared and the squares summed, 100 + 9801 + 9 + 16 = 9926, over
        // 32768.
        assertEquals((100.0 + 99 * 99 + 9 + 16) / 32768, VisualizeComputer.computeEnergyRatio(byteArrayOf(10, 99, 3, 4), false), 1e-9)
        // Four bytes of -1 read as PCM, and an empty array, both give 0.
        assertEquals(0.0, VisualizeComputer.computeEnergyRatio(ByteArray(4) { -1 }, true), 0.0)
        assertEquals(0.0, VisualizeComputer.computeEnergyRatio(ByteArray(0), true), 0.0)
    }

    @Test
    fun annotationsGiveSqlTypesAndConstraints() {
        val field = { name: String -> Member::class.java.getDeclaredField(name) }
        // Int and Boolean both map to INTEGER, String to TEXT, Long to BIGINT and Date to DATE.
        assertEquals(listOf("INTEGER", "TEXT", "INTEGER", "BIGINT", "DATE"),
            listOf("id", "email", "active", "points", "joined").map { typeToSQL(field(it).genericType) })
        assertEquals("PRIMARY KEY AUTOINCREMENT", "${toPrimaryKey(field("id"))} ${toAutoIncrement(field("id"))}")
        assertEquals("NOT NULL UNIQUE", "${toNotNull(field("email"))} ${toUnique(field("email"))}")
        // Fields without those annotations produce empty strings.
        assertEquals("", toNotNull(field("id")) + toUnique(field("points")))
        assertEquals("Member", parseClassName(Member()))
    }

    @Test
    fun resultSetRowsBecomeObjectsAndObjectsJson() {
        // An in-memory SQLite database over JDBC; use closes the connection and each statement.
        DriverManager.getConnection("jdbc:sqlite::memory:").use { db ->
            db.createStatement().use {
                it.execute("CREATE TABLE member (id INTEGER PRIMARY KEY, name TEXT, email TEXT, active INTEGER, points BIGINT, joined DATE)")
                // The first row stores active as 3 and points beyond the Int range; the second
                // leaves active and joined NULL.
                it.execute("INSERT INTO member VALUES (1, 'Ann', 'ann@x', 3, 9000000000, '2024-01-02 03:04:05.678'), (2, 'Bo', 'bo@x', NULL, 0, NULL)")
            }
            val rows = db.createStatement().use { resultSetToList(it.executeQuery("SELECT * FROM member ORDER BY id"), Member()) }.map { it as Member }
            assertEquals(listOf("Ann", "Bo"), rows.map { it.name })
            // A non-zero active reads as true and NULL as false.
            assertEquals(listOf(true, false), rows.map { it.active })
            assertEquals(9000000000L, rows[0].points)
            // The deprecated Date constructor counts years from 1900 and months from 0, so it
            // rebuilds the inserted value to the second; the 678 milliseconds are added on top.
            assertEquals(Date(124, 0, 2, 3, 4, 5).time + 678, rows[0].joined!!.time)
            assertEquals(null, rows[1].joined)

            val json = objectAsJson(rows[0])
            assertEquals("ann@x", json.getString("email", null))
            // Feeding the JSON back into a fresh Member restores the Date and the inherited name.
            val back = jsonAsObject(Member(), json) as Member
            assertEquals(rows[0].joined, back.joined)
            assertEquals("Ann", back.name)

            assertThrows(ThrowbackException::class.java) {
                // A List field cannot be filled from a column, so the call throws
                // ThrowbackException.
                db.createStatement().use { resultSetToList(it.executeQuery("SELECT 'a' AS tags"), Tagged()) }
            }
        }
    }
}
