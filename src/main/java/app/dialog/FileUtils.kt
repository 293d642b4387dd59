/*
 * Small file helpers: a shareable content Uri for a media path, extension-based video detection,
 * and write/read/delete of one text file at a fixed name in the app's data directory.
 * writeDataFile, readDataFile and deleteDataFile all build the same path from
 * AppConstants.adDataFile.
 */
package app.dialog

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.net.URLConnection

fun getFileUri(path: String, context: Context): Uri? {
    val file = File(path)
    // File.length is 0 for both an empty and a missing file, so both return null.
    return if (file.length() == 0L) {
        null
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24+ the authority string must match a FileProvider declared in the manifest,
            // or getUriForFile throws.
            FileProvider.getUriForFile(context, "com.sm.gpsvideolocation.provider", file)
        } else {
            Uri.fromFile(file)
        }
    }
}

fun deleteDataFile(context: Context) {
    val file = File(context.applicationInfo.dataDir + "/" + AppConstants.adDataFile)
    if (file.exists()) {
        file.delete()
    }
}

fun writeDataFile(context: Context, mJsonResponse: String)  {
    try {
        val writer = FileWriter(context.applicationInfo.dataDir + "/" + AppConstants.adDataFile)
        writer.write(mJsonResponse)
        writer.flush()
        writer.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

fun readDataFile(context: Context) : String {
    lateinit var data: String
    try {
        val myFile = File(context.applicationInfo.dataDir + "/" + AppConstants.adDataFile)
        val fileInputStream = FileInputStream(myFile)
        // The buffer is sized by available() and filled by a single read. A missing file throws
        // FileNotFoundException, an IOException, so an empty string is returned.
        val size = fileInputStream.available()
        val buffer = ByteArray(size)
        fileInputStream.read(buffer)
        fileInputStream.close()
        data = String(buffer)
    } catch (e: IOException) {
        e.printStackTrace()
        data = ""
    }
    return data
}

fun isVideoFile(path: String): Boolean {
    val mimeType = URLConnection.guessContentTypeFromName(path)
    // The MIME type is guessed from the file name only; it must begin with "video", and a null
    // guess counts as not video.
    return mimeType != null && mimeType.indexOf("video") == 0
}
