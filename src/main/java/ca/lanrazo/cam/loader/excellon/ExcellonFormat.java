package ca.lanrazo.cam.loader.excellon;

import ca.lanrazo.cam.geometry.Units;

import java.nio.file.Path;

/**
 * Stateless text helpers for the Excellon loader: comment stripping,
 * zero padding of suppressed-digit coordinates, diameter labels and
 * output naming. No interpretation state.
 */
final class ExcellonFormat {

    private ExcellonFormat() {
    }

    /** The line without its {@code ;} comment (e.g. {@code "T1C0.8 ;via" -> "T1C0.8 "}). */
    static String stripComment(String line) {
        int semi = line.indexOf(';');
        // Without a semicolon the whole line comes back. Text before it keeps its trailing spaces.
        return semi >= 0 ? line.substring(0, semi) : line;
    }

    /** File name without its final extension (e.g. {@code "board.drl"} -> {@code "board"}). */
    static String baseName(Path filePath) {
        Path fileNamePath = filePath.getFileName();
        // getFileName is null for a root path, so the whole path text is used instead.
        String fileName = fileNamePath != null ? fileNamePath.toString() : filePath.toString();
        // Only the last dot counts: "board.top.drl" gives "board.top", and ".drl" gives an empty
        // name.
        return fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    }

    /** Zeros added in front up to {@code width} digits (leading zeros were suppressed). */
    static String padLeft(String digits, int width) {
        StringBuilder sb = new StringBuilder(width);
        // padLeft("125", 6) gives "000125". Digits already at or over width come back unchanged,
        // never cut.
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }

    /** Zeros added behind up to {@code width} digits (trailing zeros were suppressed). */
    static String padRight(String digits, int width) {
        StringBuilder sb = new StringBuilder(digits);
        // padRight("125", 6) gives "125000". Longer input is not truncated.
        while (sb.length() < width) {
            sb.append('0');
        }
        return sb.toString();
    }

    /** A diameter in mm as a short label: at most three decimals, no trailing zeros ({@code 0.800 -> "0.8"}). */
    static String formatDiameter(double diameterMm) {
        return Units.format(diameterMm);
    }
}
