/*
 * Starts the server on a free port and creates a design holding one plate item through the HTTP
 * client. It then parses the sheet the server renders. The geometry must have positive size and at
 * least one path whose class list includes contour_outside. Every path needs a nonblank class and
 * a start point inside the sheet bounds.
 */
package ca.lanrazo.tenon.ui.preview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.server.Server;

import io.javalin.Javalin;

import java.util.List;

import org.junit.jupiter.api.Test;

class SheetParserTest {

    @Test
    void readsTheSheetTenonServerRenders() {
        // Port 0 lets the server pick any free port, read back later with server.port().
        Javalin server = Server.create().start(0);
        try {
            TenonClient client = new TenonClient("http://localhost:" + server.port());
            DesignView design = client.createDesign();
            client.addItem(design.id(), "plate", 1);

            SheetGeometry sheet = SheetParser.parse(client.sheet(design.id()));

            assertTrue(sheet.width() > 0 && sheet.height() > 0);
            List<SheetPath> paths = sheet.paths();
            // Padding with spaces matches contour_outside only as a whole class token, not inside
            // a longer class name.
            assertTrue(paths.stream().anyMatch(p -> (" " + p.cssClass() + " ").contains(" contour_outside ")));
            for (SheetPath path : paths) {
                // Each contour lands on the sheet by its start point, so every start must lie on it.
                double[] start = PanelLayout.start(path.d());
                assertTrue(start[0] >= sheet.minX() && start[0] <= sheet.minX() + sheet.width(), path.d());
                assertTrue(start[1] >= sheet.minY() && start[1] <= sheet.minY() + sheet.height(), path.d());
                assertFalse(path.cssClass().isBlank());
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
