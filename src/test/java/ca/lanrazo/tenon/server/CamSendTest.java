/*
 * Starts a real LanraZo server, then a Tenon server aimed at it, both on free ports with their
 * files in a JUnit temporary directory. It then drives Tenon through TenonClient: it lists CAM
 * tools, picks a cutting bit, sets CAM settings on a design with two plates, saves the design and
 * sends it. The checks require a single valid panel project whose project file and G-code exist on
 * disk.
 */
package ca.lanrazo.tenon.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.server.config.ServerConfig;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.cam.CamSettings;
import ca.lanrazo.tenon.api.cam.CamTabs;
import ca.lanrazo.tenon.api.cam.CamTool;
import ca.lanrazo.tenon.api.cam.PanelSend;
import ca.lanrazo.tenon.api.cam.SendRequest;
import ca.lanrazo.tenon.api.cam.SendResult;
import ca.lanrazo.tenon.client.TenonClient;

import io.javalin.Javalin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CAM routes against a real LanraZo server started in the test. */
class CamSendTest {

    @Test
    void toolsComeFromLanraZoAndSendWritesEachPanelsProject(@TempDir Path tmp) throws IOException {
        // LanraZo starts first because Tenon's base URL needs LanraZo's port.
        Javalin lanrazo = ca.lanrazo.server.Server.create(
                new ServerConfig(0, tmp.resolve("library.db")), Instant.now()).start(0);
        Javalin tenon = Server.create("http://localhost:" + lanrazo.port(), tmp.resolve("components.yaml")).start(0);
        try {
            TenonClient client = new TenonClient("http://localhost:" + tenon.port());
            List<CamTool> tools = client.camTools();
            assertFalse(tools.isEmpty());
            // Asking for "laser" must return only laser tools.
            assertTrue(client.camTools("laser").stream().allMatch(CamTool::isLaser));
            // The first tool that is neither a laser nor a V-bit; orElseThrow fails the test if
            // there is none.
            CamTool bit = tools.stream().filter(t -> !t.isLaser() && !t.isVBit()).findFirst().orElseThrow();

            // Two plates: each outer contour holds its own tabs.
            DesignView design = client.addItem(client.createDesign().id(), "plate", 2);
            // The same preset id is passed for both tool slots, and tabs are enabled.
            client.setCamSettings(design.id(), new CamSettings(bit.presetId(), bit.presetId(), new CamTabs(true, 4)));
            Path file = tmp.resolve("plate.tenon.yaml");
            client.saveDesign(design.id(), file.toString());
            SendResult result = client.sendToLanraZo(design.id(), new SendRequest(file.toString(), null));

            assertEquals(1, result.panels().size());
            PanelSend panel = result.panels().get(0);
            assertEquals("plate-panel-1", panel.projectName());
            // Each assertion passes the panel's issues as its message, so a failure shows what
            // LanraZo reported.
            assertTrue(panel.valid(), panel.issues().toString());
            assertTrue(Files.exists(Path.of(panel.mcamPath())), panel.issues().toString());
            // Exactly one G-code file is expected, next to the saved design and named after the
            // panel project.
            assertEquals(List.of(tmp.resolve("plate-panel-1.gcode").toString()), panel.gcodePaths(),
                    panel.issues().toString());
            assertTrue(Files.readString(Path.of(panel.gcodePaths().get(0))).contains("G"));
        } finally {
            tenon.stop();
            lanrazo.stop();
        }
    }
}
