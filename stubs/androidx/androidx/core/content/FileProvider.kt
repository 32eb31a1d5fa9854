// Stand-in for androidx.core's FileProvider, which no registry reachable here serves: it gives
// content:// Uris for files under the folders named in the provider's
// android.support.FILE_PROVIDER_PATHS meta-data (cache-path, files-path) and lets the receiver
// read them. Only what Updater and the package installer use.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String =
        if (uri.path.orEmpty().endsWith(".apk")) "application/vnd.android.package-archive"
        else "application/octet-stream"

    /**
     * The mode argument is ignored and the file always opens read-only, unlike androidx
     * FileProvider, which opens it in the requested mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val f = fileOf(context!!, uri)
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols, 1).apply {
            // Every column other than SIZE gets the file name, whereas androidx fills only
            // DISPLAY_NAME and SIZE and drops other columns.
            addRow(cols.map { if (it == OpenableColumns.SIZE) f.length() else f.name })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
    /**
     * This stub always throws here, whereas androidx FileProvider deletes the file and returns 1
     * or 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        private const val META = "android.support.FILE_PROVIDER_PATHS"

        // name -> folder, from the provider's meta-data
        private fun roots(c: Context, authority: String): Map<String, File> {
            val info = c.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("no provider for $authority")
            val xml = info.loadXmlMetaData(c.packageManager, META)
                ?: throw IllegalArgumentException("no $META for $authority")
            val out = LinkedHashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path are read here; androidx also maps root-path and
                // the external-* tags.
                val base = when (xml.name) {
                    "cache-path" -> c.cacheDir
                    "files-path" -> c.filesDir
                    else -> continue
                }
                out[xml.getAttributeValue(null, "name")] =
                    File(base, xml.getAttributeValue(null, "path") ?: "").canonicalFile
            }
            return out
        }

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path == it.value.path || path.startsWith(it.value.path + "/") }
                ?: throw IllegalArgumentException("$file is outside the configured roots")
            val rel = path.substring(root.path.length).trimStart('/')
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name).appendEncodedPath(Uri.encode(rel, "/")).build()
        }

        private fun fileOf(c: Context, uri: Uri): File {
            val segs = uri.pathSegments
            val root = roots(c, uri.authority!!)[segs.firstOrNull()] ?: throw FileNotFoundException(uri.toString())
            val f = File(root, segs.drop(1).joinToString("/")).canonicalFile
            if (!f.path.startsWith(root.path + "/") || !f.isFile) throw FileNotFoundException(uri.toString())
            return f
        }
    }
}
