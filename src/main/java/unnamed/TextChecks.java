/*
 * Scans char by char with Character.isWhitespace and returns at the first other char; null text
 * throws NullPointerException.
 */
package unnamed;

public final class TextChecks {
    private TextChecks() {
    }

    /** True when the text is empty or all whitespace. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
