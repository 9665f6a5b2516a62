/*
 * Stand-in for androidx.core's FileProvider (Google's repository only): a content provider that
 * serves the app's files under the roots named in its FILE_PROVIDER_PATHS meta-data (xml/chemins),
 * and getUriForFile that maps a file to its content:// URI.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

/** Fournisseur de fichiers de l'application, par racines nommées. */
open class FileProvider : ContentProvider() {
    private lateinit var autorite: String

    override fun onCreate() = true

    /**
     * Unlike androidx's FileProvider, which throws SecurityException when the provider is exported
     * or does not grant URI permissions, this stub only records the authority.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        autorite = info.authority
    }

    private fun fichier(uri: Uri): File {
        val morceaux = uri.pathSegments
        val racine = racines(context!!, autorite)[morceaux.first()] ?: throw IllegalArgumentException("racine inconnue : $uri")
        val f = File(racine, morceaux.drop(1).joinToString("/")).canonicalFile
        require(f.path.startsWith(racine.canonicalPath)) { "hors racine : $uri" }
        return f
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fichier(uri).extension) ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val f = fichier(uri)
        val colonnes = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(colonnes, 1).apply {
            // Columns other than display name and size get a null value here, while androidx
            // leaves them out of the cursor.
            addRow(colonnes.map { if (it == OpenableColumns.SIZE) f.length() else if (it == OpenableColumns.DISPLAY_NAME) f.name else null })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fichier(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (fichier(uri).delete()) 1 else 0

    companion object {
        /** URI content:// qui sert [f] par le fournisseur d'autorité [autorite]. */
        @JvmStatic
        fun getUriForFile(ctx: Context, autorite: String, f: File): Uri {
            val chemin = f.canonicalPath
            val (nom, racine) = racines(ctx, autorite).entries
                .filter { chemin == it.value.canonicalPath || chemin.startsWith(it.value.canonicalPath + "/") }
                .maxByOrNull { it.value.canonicalPath.length } ?: throw IllegalArgumentException("$f hors des racines de $autorite")
            return Uri.Builder().scheme("content").authority(autorite)
                .appendPath(nom).appendEncodedPath(Uri.encode(chemin.removePrefix(racine.canonicalPath).trimStart('/'), "/")).build()
        }

        /** Racines nommées du méta-fichier du fournisseur. */
        private fun racines(ctx: Context, autorite: String): Map<String, File> {
            val pm = ctx.packageManager
            val info = pm.resolveContentProvider(autorite, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("pas de fournisseur $autorite")
            val xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS") ?: return emptyMap()
            val res = mutableMapOf<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // An external-path or external-media-path tag is skipped here, while androidx maps
                // them to shared and media storage.
                val base = when (xml.name) {
                    "files-path" -> ctx.filesDir
                    "cache-path" -> ctx.cacheDir
                    "external-files-path" -> ctx.getExternalFilesDir(null)
                    "external-cache-path" -> ctx.externalCacheDir
                    "root-path" -> File("/")
                    else -> null
                } ?: continue
                val nom = xml.getAttributeValue(null, "name") ?: continue
                res[nom] = File(base, xml.getAttributeValue(null, "path").orEmpty())
            }
            return res
        }
    }
}
