package ca.lanrazo.tenon.server.api;

import ca.lanrazo.generative.Design;
import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.io.DesignIo;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.render.Export;
import ca.lanrazo.tenon.api.cam.CamSettings;
import ca.lanrazo.tenon.api.export.ExportManifest;
import ca.lanrazo.tenon.api.json.JsonMappers;
import ca.lanrazo.tenon.server.catalog.ProductRegistry;
import ca.lanrazo.tenon.server.design.DesignRegistry;
import ca.lanrazo.tenon.server.design.DesignSession;
import ca.lanrazo.tenon.server.design.SessionLayout;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A design session's files: load a saved design ({@link DesignIo}) into a new session, save a
 * session back, and write its export bundle into a folder. The CAM settings travel in the design
 * file under the {@code cam:} key (the wire form, snake_case); every other key the loader does not
 * interpret is kept on the session and written back.
 */
final class DesignFiles {

    /** The design-file key holding the session's {@link CamSettings}. */
    static final String CAM_KEY = "cam";

    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private DesignFiles() {}

    /**
     * Open a new session in {@code designs} from the design file: its stock, items, manual layout
     * and CAM settings. A file that cannot be adopted leaves no session behind.
     *
     * @throws IOException              the file is missing or unreadable
     * @throws IllegalArgumentException the content is malformed or fails validation
     */
    static DesignSession load(Path file, ProductRegistry products, DesignRegistry designs) throws IOException {
        Design design = DesignIo.load(file);
        // The session exists from here on, so every later failure must close it again.
        DesignSession session = designs.create();
        try {
            session.setStock(design.stock().toMap());
            for (LineItem item : design.items()) {
                String id = item.product().id();
                // Items are rebuilt against the server's product registry. A product id it does
                // not know fails the whole load.
                Product product = products.get(id)
                        .orElseThrow(() -> new IllegalArgumentException("unknown product: " + id));
                session.addItem(product, item.params().toMap(), item.quantity(), item.decals());
            }
            new SessionLayout(session).adopt(design.layout());
            Map<String, Object> extras = new LinkedHashMap<>(design.extras());
            // The CAM settings are taken out of the kept keys so they are not held twice on the
            // session.
            Object cam = extras.remove(CAM_KEY);
            session.setExtras(extras);
            if (cam != null) {
                // The snake_case map read from the file is converted into CamSettings through the
                // shared mapper.
                session.setCam(JSON.convertValue(cam, CamSettings.class));
            }
        } catch (RuntimeException e) {
            // Closing on any runtime failure leaves no half-built session in the registry. An
            // IOException from DesignIo.load is thrown before the session is created, so there is
            // nothing to close.
            designs.close(session.id());
            throw e;
        }
        return session;
    }

    /** Write the session (stock, items, manual layout, CAM settings, kept keys) to {@code file}. */
    static void save(Path file, DesignSession session) throws IOException {
        Map<String, Object> extras = session.extras();
        CamSettings cam = session.cam();
        // Default CAM settings leave no cam key in the file.
        if (!CamSettings.empty().equals(cam)) {
            extras.put(CAM_KEY, JSON.convertValue(cam, Map.class));
        }
        Design design = new Design(Params.of(session.stock()), session.lineItems(),
                new SessionLayout(session).saved(), extras);
        DesignIo.save(file, design);
    }

    /**
     * Write the session's export bundle into {@code dir} (created if missing), plus its 3D files
     * (STL and STEP) when {@code includeStep}; the manifest names every file written.
     */
    static ExportManifest exportToFolder(Path dir, DesignSession session, boolean includeStep) throws IOException {
        Files.createDirectories(dir);
        List<String> written = new ArrayList<>();
        // Files are written one at a time. A failure partway leaves the earlier ones on disk and
        // returns no manifest.
        for (Export.ExportFile file : session.exportBundle()) {
            write(dir, file.name(), file.content(), written);
        }
        if (includeStep) {
            for (DesignSession.ThreeDFile file : session.threeDFiles()) {
                write(dir, file.name(), file.content(), written);
            }
        }
        return new ExportManifest(dir.toString(), written);
    }

    private static void write(Path dir, String name, String content, List<String> written) throws IOException {
        // Each file is written as UTF-8 text under its own name in dir, replacing any file already
        // there.
        Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8);
        written.add(name);
    }
}
