package ca.lanrazo.tenon;

import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.export.ExportManifest;
import ca.lanrazo.tenon.client.TenonClient;

import java.nio.file.Path;
import java.util.List;
import java.util.OptionalInt;

/**
 * The GUI app's headless mode: {@code tenon --export <design.tenon> --out <dir> [--3d]}.
 * Open, export, exit — no window.
 */
public final class HeadlessExport {

    private HeadlessExport() {}

    /**
     * A complete export job. {@code threeD} is whether to write the 3D files as
     * well.
     */
    public record ExportRequest(Path design, Path out, boolean threeD) {}

    /**
     * The export request on {@code args}, or {@code null} when the app should
     * start normally.
     *
     * @throws IllegalArgumentException on a malformed request
     */
    public static ExportRequest parse(String... args) {
        // Without --export or --out anywhere, the GUI starts; a lone --3d does not trigger
        // headless mode.
        if (!isHeadless(args)) {
            return null;
        }
        Path design = null;
        Path out = null;
        boolean threeD = false;
        // The index moves by flag.next(), which is one token for inline or --3d forms and two for
        // the spaced form.
        for (int i = 0; i < args.length; ) {
            Flag flag = readFlag(args, i);
            if ("--export".equals(flag.name())) {
                // When a flag appears more than once, the last value wins.
                design = Path.of(flag.value());
            } else if ("--out".equals(flag.name())) {
                out = Path.of(flag.value());
            } else {
                // readFlag returns only --export, --out or --3d, so any other name here is --3d.
                threeD = true;
            }
            i = flag.next();
        }
        return complete(design, out, threeD);
    }

    /**
     * One argv token, consumed: the flag, its path, and where the next token
     * begins.
     */
    private record Flag(String name, String value, int next) {}

    private static Flag readFlag(String[] args, int index) {
        String arg = args[index];
        // Inline form --out=dir; the name is cut at the first '=', and the value may itself
        // contain '='.
        int eq = arg.indexOf('=');
        boolean inline = arg.startsWith("--") && eq >= 0;
        String name = inline ? arg.substring(0, eq) : arg;
        // --3d is matched on the whole token, so --3d=x is rejected as an unknown argument.
        if ("--3d".equals(arg)) {
            return new Flag("--3d", "", index + 1);
        }
        if (!"--export".equals(name) && !"--out".equals(name)) {
            throw new IllegalArgumentException("Unknown argument: " + arg);
        }
        // A spaced value is taken as is, even if it looks like another flag, e.g. --out --3d uses
        // "--3d" as the path.
        String value = inline ? arg.substring(eq + 1) : spacedValue(args, index, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " requires a path");
        }
        // The inline form consumes one token, the spaced form two.
        return new Flag(name, value, inline ? index + 1 : index + 2);
    }

    /** The token after {@code index}, or an error when there is none. */
    private static String spacedValue(String[] args, int index, String flag) {
        if (index + 1 >= args.length) {
            throw new IllegalArgumentException(flag + " requires a path");
        }
        return args[index + 1];
    }

    private static ExportRequest complete(Path design, Path out, boolean threeD) {
        if (design == null) {
            throw new IllegalArgumentException("--export <design.tenon> is required with --out");
        }
        if (out == null) {
            throw new IllegalArgumentException("--out <dir> is required with --export");
        }
        return new ExportRequest(design, out, threeD);
    }

    /**
     * Dispatch point for {@code main}. When this is a headless call, runs it and
     * returns the exit code to end in; empty means "no export — start the GUI".
     */
    public static OptionalInt maybeRun(String... args) {
        final ExportRequest request;
        try {
            request = parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: tenon --export <design.tenon> --out <dir> [--3d]");
            // Exit 2 marks a usage error, 1 a failed export and 0 success.
            return OptionalInt.of(2);
        }
        if (request == null) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(execute(request));
    }

    /**
     * Load {@code request.design} through {@code client}, export it to
     * {@code request.out}, and return the files written.
     */
    public static List<Path> run(TenonClient client, ExportRequest request) {
        DesignView design = client.loadDesign(request.design().toString());
        ExportManifest manifest =
                client.exportToFolder(design.id(), request.out().toString(), request.threeD());
        return manifest.files().stream().map(Path::of).toList();
    }

    private static int execute(ExportRequest request) {
        // An instance already answering on the port is reused and not stopped; only a daemon
        // started here is stopped in finally.
        EmbeddedServer server = EmbeddedServer.own();
        try {
            List<Path> files = run(new TenonClient(server.url()), request);
            System.out.println("Exported " + files.size() + " file(s) to " + request.out());
            return 0;
        } catch (RuntimeException e) {
            System.err.println("Export failed: " + e.getMessage());
            return 1;
        } finally {
            server.stop();
        }
    }

    private static boolean isHeadless(String... args) {
        for (String arg : args) {
            if ("--export".equals(arg)
                    || arg.startsWith("--export=")
                    || "--out".equals(arg)
                    || arg.startsWith("--out=")) {
                return true;
            }
        }
        return false;
    }
}
