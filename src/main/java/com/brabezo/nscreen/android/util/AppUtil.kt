/*
 * Gathers Android helpers for app version data, a storage path, network state, screen geometry,
 * device identity and APK install. Version checks run from getAppVersion or a given version string
 * into compareVersions, whose VersionCheck codes isLatestVersion turns into a boolean.
 * isNetworkAvailable and isWifiAvailable pass fixed type lists to isNetworkTypesAvailable. The
 * screen helpers each read fresh metrics from the given Activity's default display. The only state
 * held in memory is the cached document path; the app UUID is kept in preferences instead.
 */
package com.brabezo.nscreen.android.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.support.v4.content.FileProvider
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest
import java.util.UUID

object AppUtil {
    private val LOGTAG = AppUtil::class.java.simpleName

    /**
     * Result codes of compareVersions: OK means the app is the same or newer, MINOR that only the
     * third number is behind, MAJOR every other case including unusable input.
     */
    object VersionCheck {
        val OK = 0
        val MINOR = 1
        val MAJOR = 2
    }

    /**
     * Diagonal screen size, in inches, above which isTabletDevice reports a tablet.
     */
    private val TABLET_INCHES = 6.5

    /**
     * Returns null, after printing the stack trace, when the package manager cannot find this
     * app's own package name.
     */
    fun getPackageInfo(context: Context): PackageInfo? {
        var pi: PackageInfo? = null
        try {
            pi = context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return pi
    }

    /**
     * Throws a NullPointerException when getPackageInfo returns null, as getAppVersionCode does
     * too.
     */
    fun getAppVersion(context: Context): String {
        val pi = getPackageInfo(context)
        return pi!!.versionName
    }

    fun getAppVersionCode(context: Context): Int {
        val pi = getPackageInfo(context)
        return pi!!.versionCode
    }

    /**
     * Set by the first getDocumentPath call and returned unchanged by every later call for the
     * life of the process.
     */
    private var documentPath: String? = null

    /**
     * Tries internal files or external files first according to useInternalFirst, and falls back
     * to the other when the first is null or not writable. Because the result is cached,
     * useInternalFirst only matters on the first call; later calls get the same path whatever flag
     * they pass. If the fallback directory is null, the !! throws.
     */
    fun getDocumentPath(context: Context, useInternalFirst: Boolean = false): String {
        if (documentPath == null) {
            var dirPath: File?
            if (useInternalFirst) {
                dirPath = context.filesDir
                if (dirPath != null && dirPath.canWrite()) {
                    Log.d(LOGTAG, "Internal Doc Path : " + dirPath.absolutePath)
                } else {
                    dirPath = context.getExternalFilesDir(null)
                    Log.d(LOGTAG, "External Doc Path : " + dirPath!!.absolutePath)
                }
                documentPath = dirPath!!.absolutePath
            } else {
                dirPath = context.getExternalFilesDir(null)
                if (dirPath != null && dirPath.canWrite()) {
                    Log.d(LOGTAG, "External Doc Path : " + dirPath.absolutePath)
                } else {
                    dirPath = context.filesDir
                    Log.d(LOGTAG, "Internal Doc Path : " + dirPath!!.absolutePath)
                }
                documentPath = dirPath!!.absolutePath
            }
        }
        return documentPath!!
    }

    /**
     * Lint's permission check is suppressed, so callers must already hold the phone permission
     * this read needs; the returned number may be null.
     */
    @SuppressLint("MissingPermission")
    fun getPhoneNumber(context: Context): String? {
        return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
    }

    /**
     * True when the active network's legacy type equals any entry of networkTypes. No active
     * network, an empty array or any exception gives false.
     */
    fun isNetworkTypesAvailable(context: Context, networkTypes: Array<Int>): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            for (i in networkTypes.indices) {
                val activeNetworkInfo = cm.activeNetworkInfo
                if (activeNetworkInfo != null) {
                    if (activeNetworkInfo.type == networkTypes[i].toInt()) {
                        return true
                    }
                }
            }
            return false
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * 일반적인 Internet 연결 가능 여부를 반환함
     * WiFi, 모바일 연결인 경우에 true
     */
    fun isNetworkAvailable(context: Context): Boolean {
        // Only Wi-Fi and mobile count, so an active Ethernet connection, for example, returns
        // false.
        return isNetworkTypesAvailable(context, arrayOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE))
    }

    /**
     * WiFi 연결 가능 여부를 반환함
     * WiFi 연결인 경우에 true
     */
    fun isWifiAvailable(context: Context): Boolean {
        // An active mobile data connection alone returns false here.
        return isNetworkTypesAvailable(context, arrayOf(ConnectivityManager.TYPE_WIFI))
    }

    /**
     * 리턴결과 0 = 같은버전 , 1 = 마이너 업데이트 , 2 = 메이저(필수) 업데이트
     */
    fun compareVersions(appVersion: String?, latestVersion: String?): Int {

        // Compares the first three dot-separated numbers in order: major, then minor, then patch,
        // and ignores any further parts. A lower major or minor gives MAJOR, a lower patch alone
        // gives MINOR, and the first higher part ends at OK. For example, 1.2.3 against 1.3.0 is
        // MAJOR, 1.2.3 against 1.2.4 is MINOR, and 2.0.0 against 1.9.9 is OK.
        var ret = VersionCheck.OK

        Log.d(LOGTAG, "Begin compare versions : " + appVersion + " , " + latestVersion)
        if (appVersion == null || latestVersion == null) {
            return VersionCheck.MAJOR
        }

        // A string shorter than five characters cannot hold three numbers and two dots, so "1.2"
        // counts as MAJOR without parsing.
        if (appVersion.length < 5 || latestVersion.length < 5) {
            return VersionCheck.MAJOR
        }

        try {
            // 1.0.0 형식을 가정
            val arrApp = appVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val arrLatest = latestVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            Log.d(LOGTAG, "Arrs Count For App : " + arrApp.size)
            Log.d(LOGTAG, "Arrs Count For Latest : " + arrLatest.size)

            // "12.345" passes the length check but has only two parts, so it is MAJOR.
            if (arrApp.size < 3 || arrLatest.size < 3) {
                return VersionCheck.MAJOR
            }

            // Equal major and minor with an equal or higher patch leave ret at OK.
            if (arrApp[0].toInt() < arrLatest[0].toInt()) {
                ret = VersionCheck.MAJOR
            } else if (arrApp[0].toInt() > arrLatest[0].toInt()) {
                ret = VersionCheck.OK
            } else {
                if (arrApp[1].toInt() < arrLatest[1].toInt()) {
                    ret = VersionCheck.MAJOR
                } else if (arrApp[1].toInt() > arrLatest[1].toInt()) {
                    ret = VersionCheck.OK
                } else {
                    if (arrApp[2].toInt() < arrLatest[2].toInt()) {
                        ret = VersionCheck.MINOR
                    }
                }
            }
        } catch (e: Exception) {
            // A part that is not a whole number, such as "3-beta" in "1.2.3-beta", makes toInt
            // throw, and the result becomes MAJOR.
            e.printStackTrace()
            ret = VersionCheck.MAJOR
        }

        return ret

    }

    /**
     * appVersion == latestVersion 또는
     * appVersion > latestVersion 인 경우 true, 그렇지 않으면 모두 false 반환
     */
    fun isLatestVersion(appVersion: String, latestVersion: String): Boolean {
        // True for both equal and newer app versions, since compareVersions reports both as OK;
        // MINOR and MAJOR give false.
        var result = false

        if (compareVersions(appVersion, latestVersion) == VersionCheck.OK) {
            result = true
        }

        return result
    }

    private fun convertStringArrayToIntArray(s: Array<String>): Array<Int> {
        val i = arrayOf(s.size)
        for (v in s.indices) {
            i[v] = s[v].toInt()
        }
        return i
    }

    /**
     * Divides each pixel dimension by that axis's physical dpi to get inches, then takes the
     * diagonal. For 1080x1920 at 420 dpi on both axes, this gives 2.57 and 4.57 inches and a
     * diagonal near 5.25, so not a tablet.
     */
    fun isTabletDevice(activity: Activity): Boolean {
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)

        val widthPixels = dm.widthPixels.toFloat()
        val heightPixels = dm.heightPixels.toFloat()
        val wi = widthPixels / dm.xdpi
        val hi = heightPixels / dm.ydpi

        // 화면 대각선 길이(인치)
        val screenInches = Math.sqrt((wi * wi + hi * hi).toDouble())

        Log.d(LOGTAG, "Device [ width:" + widthPixels +
                ", height:" + heightPixels +
                ", xDpi:" + dm.xdpi +
                ", yDpi:" + dm.ydpi +
                ", widthCm:" + wi * 2.54f +
                ", heightCm:" + hi * 2.54f +
                ", Inch : " + screenInches + " ]")

        if (screenInches > TABLET_INCHES) {
            Log.d(LOGTAG, "This is Tablet Device")
            return true
        }
        return false
    }

    /**
     * The width cancels out: pixels per centimetre equal xdpi / 2.54. At 254 dpi, 1.5 cm gives 150
     * pixels, and toInt truncates any fraction toward zero.
     */
    fun convertCentimeterToPixel(activity: Activity, centimeter: Float): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val widthPixels = metrics.widthPixels

        val widthCm = widthPixels / metrics.xdpi * 2.54f

        val pixelForOneCentimeter = widthPixels / widthCm

        Log.d(LOGTAG, "1 centi is : $pixelForOneCentimeter pixel")
        return (centimeter * pixelForOneCentimeter).toInt()
    }

    /**
     * Walks every interface and its addresses in enumeration order and returns the first
     * non-loopback IPv4 address as text; null when none exists or listing the interfaces throws
     * SocketException.
     */
    val localIpv4Address: String?
        get() {
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val ni = en.nextElement()
                    val ee = ni.inetAddresses
                    while (ee.hasMoreElements()) {
                        val ia = ee.nextElement()
                        if (!ia.isLoopbackAddress) {
                            if (ia is Inet4Address) {
                                return ia.hostAddress
                            }
                        }
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }

            return null
        }

    /**
     * Same walk as localIpv4Address, but returns the first non-loopback IPv6 address.
     */
    val localIpv6Address: String?
        get() {
            try {
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val ni = en.nextElement()
                    val ee = ni.inetAddresses
                    while (ee.hasMoreElements()) {
                        val ia = ee.nextElement()
                        if (!ia.isLoopbackAddress) {
                            if (ia is Inet6Address) {
                                return ia.hostAddress
                            }
                        }
                    }
                }
            } catch (ex: SocketException) {
                ex.printStackTrace()
            }

            return null
        }

    /**
     * Returns the display's density bucket, not the physical xdpi or ydpi that the methods above
     * use.
     */
    fun getDensityDpi(activity: Activity): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.densityDpi
    }

    /**
     * The second pattern matches any PRODUCT containing "sdk", such as "sdk_gphone_x86" or
     * "google_sdk", so it covers every case of the first.
     */
    val isEmulator: Boolean
        get() {
            Log.d(LOGTAG, "IS Emulator? : " + Build.PRODUCT)
            return Build.PRODUCT.matches("^sdk_?.*".toRegex()) || Build.PRODUCT.matches(".*_?sdk_?.*".toRegex())
        }

    /**
     * The id is random, not tied to the hardware: when nothing is stored under "__UUID__", a new
     * one is made and saved there for later calls to read.
     */
    fun getAppUUID(context: Context): String {
        var uuid = PreferencesUtil.getString(context, "__UUID__", null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()

            PreferencesUtil.putString(context, "__UUID__", uuid)
        }

        return uuid
    }

    /**
     * From API 13, getSize fills the point; older releases fall back to the Display width and
     * height getters.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun getDisplaySize(activity: Activity): Point {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size)
        } else {
            size.x = display.width
            size.y = display.height
        }

        return size
    }


    /**
     * Takes the pixel size from DisplayMetrics instead; the round trip through Float leaves
     * screen-sized integers unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun getDisplayPixelSize(activity: Activity): Point {
        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)

        val widthPixels = dm.widthPixels.toFloat()
        val heightPixels = dm.heightPixels.toFloat()

        val size = Point()
        size.x = widthPixels.toInt()
        size.y = heightPixels.toInt()

        return size
    }

    /**
     * Logs, under the tag "Hash key", a Base64 SHA digest of each signing signature and returns
     * nothing; any failure is logged, not thrown.
     */
    fun getAppKeyHash(context: Context) {
        try {
            val info = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val something = String(Base64.encode(md.digest(), 0))
                Log.d("Hash key", something)
            }
        } catch (e: Exception) {
            Log.e("name not found", e.toString())
        }

    }

    /**
     * Lint's permission check is suppressed; any exception, including a missing Wi-Fi service,
     * yields an empty string instead of a throw.
     */
    @SuppressLint("MissingPermission")
    fun getMacAddress(context: Context): String {
        try {
            val wifiOem = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiOemInfo = wifiOem.connectionInfo
            return wifiOemInfo.macAddress
        } catch (e: Exception) {
            Log.i("", "getMacAddress Exception : " + e);
            return ""
        }

    }

    fun canExecuteCommand(command: String): Boolean {
        var executedSuccesfully: Boolean
        try {
            // True only means the process started. It is destroyed at once, and its exit status is
            // never checked.
            Runtime.getRuntime().exec(command).destroy()
            executedSuccesfully = true
        } catch (e: Exception) {
            executedSuccesfully = false
        }

        return executedSuccesfully
    }

    fun apkInstall(activity: Activity, apkfile: File) {
        // From Android 7 a file URI may not leave the app, so the installer gets a content URI
        // from the app's FileProvider, with leave to read it.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apkfile)
        else Uri.fromFile(apkfile)
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A failure to start the installer, such as no activity handling the intent, is
            // printed and swallowed, so the caller gets no signal.
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
