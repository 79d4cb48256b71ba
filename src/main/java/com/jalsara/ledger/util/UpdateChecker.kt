package com.jalsara.ledger.util

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.jalsara.ledger.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the update source (the string resource update_url) for its version document:
 * {"versionCode": 2, "versionName": "1.1", "notes": "…", "apkUrl": "app.apk"}, apkUrl relative to it.
 */
object UpdateChecker {
    data class UpdateInfo(val versionCode: Long, val versionName: String, val notes: String, val apkUrl: String)

    fun currentVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /** The newer version on offer, or null when there is none or the source cannot be reached. */
    suspend fun checkForUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL(context.getString(R.string.update_url))
            val json = JSONObject(open(url).inputStream.use { it.readBytes().decodeToString() })
            val installed = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0))
            UpdateInfo(
                json.getLong("versionCode"), json.getString("versionName"),
                json.optString("notes"), URL(url, json.getString("apkUrl")).toString(),
            ).takeIf { it.versionCode > installed }
        }.getOrNull()
    }

    /** Downloads the APK into the app's cache (updates/), reporting 0–100 when the size is known. */
    suspend fun downloadApk(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            val conn = open(URL(info.apkUrl))
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
            val total = conn.contentLengthLong
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update-${info.versionName}.apk")
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                    if (total > 0 && done != total) error("download cut short at $done of $total bytes")
                }
            }
            file
        }

    private fun open(url: URL) = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 5000
        readTimeout = 15000
    }
}
