package io.github.pritavio.sendapp.util

import android.net.Uri
import android.os.Environment
import java.io.File

// Resolves the part of the URI path after the last ':' against the external storage root
fun Uri.getFilePath(): String {
    // Without a ':' in the path, last() returns the whole path, which is then appended.
    return Environment.getExternalStorageDirectory().absolutePath + File.separator + path.split(":").last()
}
