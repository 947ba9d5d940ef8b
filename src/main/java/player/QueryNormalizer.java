package player;

import java.util.Locale;

/**
 * Brings a search word to the form of the book's search index keys: lower case, letters and digits
 * only, Arabic without diacritics or tatweel and with one alef. From format version 6 the index
 * also folds teh marbuta into heh and alef maksura into yeh.
 */
public final class QueryNormalizer {
    private QueryNormalizer() {}

    public static String normalize(int formatVersion, String text) {
        StringBuilder result = new StringBuilder(text.length());
        // Locale.ROOT keeps lower-casing the same on every device locale, so Turkish dotless i
        // rules never apply.
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            // These marks are dropped explicitly: tatweel would otherwise pass the letter test
            // below.
            if ((c >= '\u064B' && c <= '\u0652') || c == '\u0670' || c == '\u0640') {
                continue;
            }
            if (c == '\u0622' || c == '\u0623' || c == '\u0625' || c == '\u0671') {
                c = '\u0627';
            } else if (formatVersion >= 6 && c == '\u0629') {
                c = '\u0647';
            } else if (formatVersion >= 6 && c == '\u0649') {
                c = '\u064A';
            }
            // Spaces and punctuation are dropped, so "al-kitab 2" becomes "alkitab2".
            if (Character.isLetterOrDigit(c)) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
