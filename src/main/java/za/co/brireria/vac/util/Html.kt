/*
 * Converts HTML to plain text with the platform parser, returning an empty string for null input.
 */
package za.co.brireria.vac.util

class Html {
    companion object {
        @JvmStatic
        fun decode(input: String?): String {
            if (input == null) {
                return ""
            }

            return android.text.Html.fromHtml(input, 0).toString()
        }
    }
}
