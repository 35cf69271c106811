package ca.lanrazo.generative.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ca.lanrazo.generative.Design;
import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.ManualLayout;
import ca.lanrazo.generative.PlacedPiece;
import ca.lanrazo.generative.Stock;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Catalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesignIoTest {

    @Test
    void aSavedDesignLoadsBackEqual(@TempDir Path dir) throws Exception {
        Params stock = Stock.schema().defaults().overlay(Params.of(Map.of("ORDER_NO", "A-17")));
        LineItem box = new LineItem(Catalog.byId("pinned_box"),
                Params.of(Map.of("L", 180.0, "W", 120.0, "H", 80.0)), 2,
                List.of(new Decal("front", "text", "Tools", 90, 40, 60, 12, 0, "label", "serif")));
        LineItem cabinet = new LineItem(Catalog.byId("cabinet"),
                Params.of(Map.of("OPENING_HEIGHTS", List.of(120, 160), "FRONTS", List.of("drawer", "door"))), 1,
                List.of());
        Design design = new Design(stock, List.of(box, cabinet),
                new ManualLayout(List.of(new PlacedPiece("0/front#0", 1, 12.5, 40, 90))),
                Map.of("notes", "keep dry"));

        Path file = dir.resolve("job.tenon");
        DesignIo.save(file, design);

        assertEquals(design, DesignIo.load(file));
    }

    @Test
    void aBundleMembersOwnFilesResolveAgainstItsLibrary(@TempDir Path dir) throws Exception {
        Path lib = dir.resolve("lib");
        Files.createDirectories(lib);
        Files.writeString(lib.resolve("parts.yaml"), """
                tile:
                  product: marker
                kit:
                  items:
                    - use: tile
                      params: {SVG: logo.svg}
                      decals:
                        - {part: face, kind: svg, payload: logo.svg}
                """);
        Path file = dir.resolve("job.tenon");
        Files.writeString(file, """
                libraries: [lib/parts.yaml]
                items:
                  - use: kit
                """);

        LineItem item = DesignIo.load(file).items().get(0);
        String logo = lib.toAbsolutePath().resolve("logo.svg").toString();
        assertEquals(logo, item.params().getString("SVG", ""));
        assertEquals(logo, item.decals().get(0).payload());
    }
}
