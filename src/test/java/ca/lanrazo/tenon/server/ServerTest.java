/*
 * Starts one Tenon server for the whole class with its LanraZo URL on a port nothing listens on.
 * Each route group is then exercised through TenonClient and ComponentClient: products, design
 * items, sheet and parts, manual layout, saved components, design files, export, update events,
 * CAM routes, and health with OpenAPI. The server, clients and temporary directory are shared, so
 * each test makes its own design through plateDesign. Tests that touch disk or the components
 * store use names no other test uses.
 */
package ca.lanrazo.tenon.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.tenon.api.ComponentSummary;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.LayoutView;
import ca.lanrazo.tenon.api.ProductSummary;
import ca.lanrazo.tenon.api.cam.CamSettings;
import ca.lanrazo.tenon.api.cam.CamTabs;
import ca.lanrazo.tenon.api.cam.SendRequest;
import ca.lanrazo.tenon.api.event.DesignUpdatedEvent;
import ca.lanrazo.tenon.api.export.ExportBundle;
import ca.lanrazo.tenon.api.export.ExportManifest;
import ca.lanrazo.tenon.client.ComponentClient;
import ca.lanrazo.tenon.client.DesignListener;
import ca.lanrazo.tenon.client.DesignSubscription;
import ca.lanrazo.tenon.client.NotFoundException;
import ca.lanrazo.tenon.client.TenonClient;
import ca.lanrazo.tenon.client.TenonException;
import ca.lanrazo.tenon.client.ValidationException;

import io.javalin.Javalin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every route family of {@link Server#create} over HTTP, through the Tenon client; LanraZo is not running. */
class ServerTest {

    @TempDir
    static Path tmp;

    private static Javalin app;
    private static TenonClient client;
    private static ComponentClient components;

    @BeforeAll
    static void start() throws IOException {
        // The LanraZo URL points at a port from freePort, so any call that needs LanraZo fails.
        app = Server.create("http://localhost:" + freePort(), tmp.resolve("components.yaml")).start(0);
        String url = "http://localhost:" + app.port();
        client = new TenonClient(url);
        components = new ComponentClient(url);
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /** A port nothing listens on. */
    private static int freePort() throws IOException {
        // Binding port 0 gets a free port, and closing the socket frees it again, so nothing
        // listens there unless another process takes it in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static DesignView plateDesign() {
        DesignView design = client.createDesign();
        // One plate item, which the tests below expect at index 0.
        return client.addItem(design.id(), "plate", 1);
    }

    @Test
    void productsListAndDescribe() {
        assertTrue(client.listProducts().stream().map(ProductSummary::id).anyMatch("plate"::equals));
        assertTrue(client.describeProduct("plate").contains("properties"));
        assertThrows(NotFoundException.class, () -> client.describeProduct("no-such-product"));
    }

    @Test
    void designItemsAreAddedChangedAndRemoved() {
        DesignView design = plateDesign();
        String item = design.items().get(0).id();
        // Quantity 3 is accepted and returned; quantity 0 is rejected with ValidationException.
        assertEquals(3, client.setItem(design.id(), item, null, 3).items().get(0).quantity());
        assertThrows(ValidationException.class, () -> client.setItem(design.id(), item, null, 0));
        assertTrue(client.removeItem(design.id(), item).items().isEmpty());
        client.closeDesign(design.id());
        // After closeDesign the id no longer resolves.
        assertThrows(NotFoundException.class, () -> client.getDesign(design.id()));
    }

    @Test
    void sheetAndPartsDescribeTheDesign() {
        String id = plateDesign().id();
        assertTrue(client.sheet(id).contains("<svg"));
        assertFalse(client.parts(id).isEmpty());
        assertTrue(client.sizing(id).parts() > 0);
        assertFalse(client.placements(id).isEmpty());
    }

    @Test
    void manualLayoutPlacesAndUnplacesPieces() {
        String id = plateDesign().id();
        LayoutView manual = client.setLayoutMode(id, "manual");
        assertEquals("manual", manual.mode());
        String piece = manual.placements().get(0).pieceId();
        // Unplacing moves the piece to the unplaced list; autoFillLayout must then place every
        // piece.
        assertEquals(piece, client.unplacePiece(id, piece).unplaced().get(0).pieceId());
        assertTrue(client.autoFillLayout(id).unplaced().isEmpty());
        assertFalse(client.pieceOutline(id, piece).path().isBlank());
    }

    @Test
    void componentsAreSavedAddedAndRemoved() {
        DesignView source = plateDesign();
        components.save(source.id(), "one plate", source.items().get(0).id());
        assertTrue(components.list().stream().map(ComponentSummary::name).anyMatch("one plate"::equals));
        // The component is added as a second item with quantity 2, hence index 1.
        assertEquals(2, components.add(source.id(), "one plate", 2, null).items().get(1).quantity());
        components.remove("one plate");
        // The list is empty after removal because no other test saves components to the shared
        // components.yaml.
        assertTrue(components.list().isEmpty());
        assertThrows(NotFoundException.class, () -> components.remove("one plate"));
    }

    @Test
    void designFilesSaveAndLoadWithCamSettings() {
        DesignView design = plateDesign();
        // The cut tool and the tabs flag are checked after a save and load through YAML.
        client.setCamSettings(design.id(), "engrave-preset", "cut-preset", new CamTabs(true, 4), null, false);
        Path file = tmp.resolve("plate.tenon.yaml");
        client.saveDesign(design.id(), file.toString());
        DesignView loaded = client.loadDesign(file.toString());
        assertEquals(1, loaded.items().size());
        assertEquals("cut-preset", loaded.cam().cutTool());
        assertTrue(loaded.cam().tabs().enabled());
        // Loading a file that does not exist surfaces as TenonException.
        assertThrows(TenonException.class, () -> client.loadDesign(tmp.resolve("missing.yaml").toString()));
    }

    @Test
    void exportReturnsAndWritesTheBundle() {
        String id = plateDesign().id();
        ExportBundle bundle = client.export(id);
        assertTrue(bundle.files().stream().anyMatch(f -> f.name().equals("panel-1-combined.svg")));
        ExportManifest manifest = client.exportToFolder(id, tmp.resolve("out").toString());
        assertTrue(manifest.files().contains("panel-1-combined.svg"));
        // export only returns the bundle; exportToFolder also writes the files, which the
        // existence check confirms.
        assertTrue(Files.exists(tmp.resolve("out").resolve("panel-1-combined.svg")));
    }

    @Test
    void eventsAnnounceEveryRevision() throws InterruptedException {
        String id = client.createDesign().id();
        BlockingQueue<DesignUpdatedEvent> updates = new ArrayBlockingQueue<>(10);
        try (DesignSubscription ignored = client.subscribe(id, new DesignListener() {
            @Override
            public void onDesignUpdated(DesignUpdatedEvent event) {
                // The queue holds ten events, and add throws if it is full.
                updates.add(event);
            }
        })) {
            // Subscribing first delivers the current revision, 0 for a new design; poll returns
            // null after ten seconds, and the dereference then fails the test.
            assertEquals(0, updates.poll(10, TimeUnit.SECONDS).revision());
            int revision = client.addItem(id, "plate", 1).revision();
            // The next event carries the revision that addItem returned.
            assertEquals(revision, updates.poll(10, TimeUnit.SECONDS).revision());
        }
    }

    @Test
    void camRoutesNeedLanraZo() {
        DesignView design = plateDesign();
        DesignView withCam = client.setCamSettings(design.id(),
                new CamSettings("engrave-preset", "cut-preset", CamTabs.off()));
        // CAM settings are stored even though LanraZo is down; only the tools and send routes need
        // it.
        assertEquals("cut-preset", withCam.cam().cutTool());
        TenonException tools = assertThrows(TenonException.class, client::camTools);
        // With no LanraZo reachable, tool listing fails with the code cam_unavailable.
        assertEquals("cam_unavailable", tools.code());
        TenonException send = assertThrows(TenonException.class, () -> client.sendToLanraZo(design.id(),
                new SendRequest(tmp.resolve("plate.tenon.yaml").toString(), null)));
        assertEquals("cam_unavailable", send.code());
        // A request with no file path is rejected as a validation error, not as cam_unavailable.
        assertThrows(ValidationException.class,
                () -> client.sendToLanraZo(design.id(), new SendRequest(null, null)));
    }

    @Test
    void healthAndOpenApiAreServed() throws IOException, InterruptedException {
        try (HttpClient http = HttpClient.newHttpClient()) {
            String base = "http://localhost:" + app.port();
            assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(base + "/health")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());
            String spec = http.send(HttpRequest.newBuilder(URI.create(base + "/openapi.json")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // The spec must list the send route under its path template.
            assertTrue(spec.contains("\"/designs/{id}/send\""));
        }
    }
}
