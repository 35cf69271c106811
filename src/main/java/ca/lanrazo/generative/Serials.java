package ca.lanrazo.generative;

/**
 * Per-copy serial numbers for a line item built copy by copy.
 *
 * <p>The {@code SERIAL_NO} param carries a base number; this turns it into one
 * value per copy.
 *
 * <ul>
 *   <li><b>The base must parse as an integer outright</b> to auto-increment;
 *       anything else, such as {@code ABC-005}, is shared by every copy.
 *   <li><b>Copy 0 keeps the base verbatim</b>; copy {@code n} carries the base
 *       plus {@code n}.
 * </ul>
 */
final class Serials {

    private Serials() { }

    /**
     * Whether {@code base} auto-increments: it parses as an integer outright.
     *
     * @param base the configured base number, empty for none
     * @return true when copies past the first take advancing numbers
     */
    static boolean autoIncrements(String base) {
        // Null does not increment; the caller trims the value first.
        if (base == null) {
            return false;
        }
        try {
            // Leading and trailing spaces are allowed; a value outside the long range does not
            // auto-increment.
            Long.parseLong(base.trim());
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * The serial for copy {@code copy} (0-based) of a {@code base} series.
     *
     * @param base the configured base number
     * @param copy the 0-based copy index
     * @return the number this copy carries
     */
    static String forCopy(String base, int copy) {
        // Copy 0 returns the base untrimmed and unformatted, so "007" stays "007" while copy 1
        // becomes "8".
        if (copy == 0 || base == null) {
            return base;
        }
        try {
            // Leading zeros are lost on later copies because the sum is printed as a plain long.
            return Long.toString(Long.parseLong(base.trim()) + copy);
        } catch (NumberFormatException ignored) {
            return base;
        }
    }
}
