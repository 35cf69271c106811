package ca.lanrazo.tenon;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Path arithmetic for Tenon's {@code .tenon} design files, kept free of JavaFX.
 */
public final class DesignFilePaths {

    private DesignFilePaths() { }

    /**
     * Ensures {@code chosen} carries a {@code .tenon} extension, appending it when the user typed a bare name
     * (e.g. {@code ask-cost-demo} → {@code ask-cost-demo.tenon}). A name that already contains a dot is left untouched.
     */
    public static Path ensureTenonExtension(Path chosen) {
        Path fileName = chosen.getFileName();
        // A path with no file name, such as a root, is returned unchanged.
        if (fileName == null) {
            return chosen;
        }
        String name = fileName.toString();
        // Any dot counts, including a leading one, so ".notes" or "a.b" gets no .tenon added.
        if (name.indexOf('.') >= 0) {
            return chosen;
        }
        return chosen.resolveSibling(name + ".tenon");
    }

    /**
     * The first positional argument (the design file to open), or empty when none was given. Flags (leading {@code -})
     * are skipped, and only the first bare argument is used.
     *
     * @param rawArgs the raw launch arguments
     */
    public static Optional<Path> designFileArg(List<String> rawArgs) {
        for (String arg : rawArgs) {
            // Any argument starting with "-" is skipped, including a lone "-", and only the first
            // remaining argument is used.
            if (!arg.startsWith("-")) {
                return Optional.of(Path.of(arg));
            }
        }
        return Optional.empty();
    }
}
