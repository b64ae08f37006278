// Stand-in for androidx core-ktx's Uri.toFile(): the File of a file: URI.
package androidx.core.net

import android.net.Uri
import java.io.File

fun Uri.toFile(): File {
    require(scheme == "file") { "Uri lacks 'file' scheme: $this" }
    return File(path!!)
}
