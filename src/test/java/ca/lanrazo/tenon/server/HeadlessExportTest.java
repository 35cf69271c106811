/*
 * Writes a minimal design YAML with one tray item and starts Tenon with its LanraZo URL set to
 * localhost port 1. It then runs HeadlessExport with parsed command-line arguments through a
 * TenonClient. The returned paths must include the combined panel SVG and a STEP file, and each
 * file must be non-empty under the output directory.
 */
package ca.lanrazo.tenon.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.tenon.HeadlessExport;
import ca.lanrazo.tenon.client.TenonClient;

import io.javalin.Javalin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code tenon --export <design> --out <dir> --3d} writes the design's files, with no display. */
class HeadlessExportTest {

    @Test
    void exportWritesTheDesignFiles(@TempDir Path tmp) throws IOException {
        Path design = Files.writeString(tmp.resolve("tray.tenon.yaml"), "items:\n  - product: tray\n");
        Path out = tmp.resolve("out");
        // The export must complete with LanraZo unreachable at that URL.
        Javalin app = Server.create("http://localhost:1", tmp.resolve("components.yaml")).start(0);
        try {
            List<Path> files = HeadlessExport.run(new TenonClient("http://localhost:" + app.port()),
                    HeadlessExport.parse("--export", design.toString(), "--out", out.toString(), "--3d"));
            assertTrue(files.contains(Path.of("panel-1-combined.svg")));
            assertTrue(files.stream().anyMatch(f -> f.toString().endsWith(".step")));
            for (Path file : files) {
                // The returned paths are relative, so each is resolved against out before its size
                // is checked.
                assertTrue(Files.size(out.resolve(file)) > 0, file.toString());
            }
        } finally {
            app.stop();
        }
    }
}
