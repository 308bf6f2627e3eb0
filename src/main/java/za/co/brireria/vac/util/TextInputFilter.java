package za.co.brireria.vac.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps free-text fields (names, notes, company) to letters, digits, spaces and plain punctuation;
 * other characters typed or pasted are dropped.
 */
public class TextInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
        String input = source.subSequence(start, end).toString();
        // The hyphen is literal at the end of the class. For example, "a<b>c" keeps "abc".
        String kept = input.replaceAll("[^\\p{L}\\p{N}\\s.,'()/&@:;!?+#-]", "");
        // null tells Android to accept the input as it is; any other value replaces the typed
        // text.
        return kept.equals(input) ? null : kept;
    }
}
