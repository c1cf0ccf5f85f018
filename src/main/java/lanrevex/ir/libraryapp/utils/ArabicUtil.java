package lanrevex.ir.libraryapp.utils;

/**
 * Writes numbers with Persian digits.
 */
public class ArabicUtil {

    /** Replaces each digit 0-9 with its Persian form (U+06F0 to U+06F9); other characters stay. */
    public static String convertDigits(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (chars[i] >= '0' && chars[i] <= '9')
                chars[i] = (char) ('\u06F0' + chars[i] - '0');
        return new String(chars);
    }
}
