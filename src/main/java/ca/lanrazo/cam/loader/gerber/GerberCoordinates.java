package ca.lanrazo.cam.loader.gerber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * RS274X coordinate state: the FS integer/decimal format and the MO unit scale
 * (inches to mm), plus raw field extraction and scaled-integer coordinate
 * parsing. All values handed out are in millimetres.
 */
final class GerberCoordinates {

    private static final double INCH_TO_MM = 25.4;

    private boolean omitLeadingZeros = true;
    private int decDigits = 6;
    private int intDigits = 6;
    private double unitScale = 1.0;

    void setFormat(boolean omitLeadingZeros, int intDigits, int decDigits) {
        this.omitLeadingZeros = omitLeadingZeros;
        this.intDigits = intDigits;
        this.decDigits = decDigits;
    }

    void setUnitInches(boolean inches) {
        this.unitScale = inches ? INCH_TO_MM : 1.0;
    }

    /** Multiplier applied to the scaled-integer coordinates: 25.4 for inches, else 1. */
    double unitScale() { return unitScale; }

    /** The signed value of coordinate field {@code axis} ('X'/'Y'/'I'/'J') in {@code op}, or null when absent. */
    @Nullable
    Double extractCoord(String op, char axis) {
        // Only digits with an optional sign are matched, so decimal-point coordinates are read
        // only up to the dot.
        Matcher m = Pattern.compile(axis + "([+-]?\\d+)").matcher(op);
        if (!m.find()) return null;
        return parseCoord(m.group(1));
    }

    /**
     * Parses a scaled-integer coordinate per FS (intDigits.decDigits, leading
     * or trailing zeros omitted), in mm.
     */
    private double parseCoord(String token) {
        boolean neg = token.startsWith("-");
        String digits = (neg || token.startsWith("+")) ? token.substring(1) : token;
        double value;
        if (omitLeadingZeros) {
            // With leading zeros omitted the digit string is already right-aligned: "12345" with 6
            // decimals is 0.012345 before unit scaling.
            value = Double.parseDouble(digits) / Math.pow(10, decDigits);
        } else {
            int width = intDigits + decDigits;
            // With trailing zeros omitted the digits are left-aligned: in 2.4 format "12" pads to
            // "120000", which is 12.0.
            String padded = digits.length() >= width ? digits
                    : digits + "0".repeat(width - digits.length());
            value = Double.parseDouble(padded) / Math.pow(10, decDigits);
        }
        return (neg ? -value : value) * unitScale;
    }
}
