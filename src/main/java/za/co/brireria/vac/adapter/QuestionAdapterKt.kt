@file:JvmName("QuestionAdapterKt")

package za.co.brireria.vac.adapter

import android.content.Context

// Utility function to convert dp to pixels
fun Int.dpToPx(context: Context): Int {
    // Truncates toward zero, e.g. 200dp at density 2.625 gives 525px, and 1dp at density 0.75
    // gives 0.
    return (this * context.resources.displayMetrics.density).toInt()
}
