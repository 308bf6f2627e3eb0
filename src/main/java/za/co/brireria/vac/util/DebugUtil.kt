/*
 * Writes a throwable's class name, message and top-level stack frames to a file in app-private
 * storage, named by the current time in milliseconds. Any write failure is logged rather than
 * thrown.
 */
package za.co.brireria.vac.util

import android.content.Context
import android.util.Log
import java.io.File
import za.co.brireria.vac.Config

class DebugUtil {

    companion object {
        @JvmStatic
        fun saveStackTraceToFile(
            context: Context,
            throwable: Throwable,
            tag: String = "DebugUtil"
        ) {
            // Generate a timestamp filename
            val timestamp = System.currentTimeMillis()
            // Two calls in the same millisecond get the same name, and the later write overwrites
            // the earlier file.
            val filename = "stack_trace_$timestamp.st.txt"
            val outFile = File(context.filesDir, filename)

            try {
                outFile.bufferedWriter().use { writer ->
                    // Metadata
                    writer.write("Tag: $tag\n")
                    writer.write("Exception: ${throwable::class.java.name}\n")
                    // A null message is written as the text null.
                    writer.write("Message: ${throwable.message}\n")
                    writer.write("StackTrace:\n")

                    // Iteratively write stack frames
                    for (element in throwable.stackTrace) {
                        writer.write("$element\n")
                    }
                }
            } catch (e: Exception) {
                Log.e(Config.TAG, "Error saving stack trace to file: ${e.message}")
            }
        }
    }

}
