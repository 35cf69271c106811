package ca.lanrazo.generative.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.generative.Layout;
import ca.lanrazo.generative.Stock;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.param.NumberParam;
import ca.lanrazo.generative.param.ParamSchema;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.Polygon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class ProductsTest {

    /** Each product's parts at its defaults on default stock: name, quantity and outline size (mm). */
    private static final Map<String, String> EXPECTED = new TreeMap<>(Map.ofEntries(
            Map.entry("cabinet", "side x2 438.0x560.0, top_bottom x2 598.0x560.0, back x1 598.0x438.0, "
                    + "drawer_face x1 586.0x136.0, drawer_face x1 586.0x136.0, drawer_face x1 586.0x136.0, "
                    + "drawer1_bottom x1 562.0x498.0, drawer1_front_back x2 562.0x121.0, drawer1_side x2 498.0x121.0, "
                    + "drawer2_bottom x1 562.0x498.0, drawer2_front_back x2 562.0x121.0, drawer2_side x2 498.0x121.0, "
                    + "drawer3_bottom x1 562.0x498.0, drawer3_front_back x2 562.0x121.0, drawer3_side x2 498.0x121.0"),
            Map.entry("divider", "divider_long x1 440.0x110.0, divider_cross x2 240.0x110.0"),
            Map.entry("drawer", "bottom x1 398.0x298.0, front_back x2 398.0x100.0, side x2 298.0x100.0"),
            Map.entry("marker", "marker x1 120.0x150.0"),
            Map.entry("panel", "panel x1 100.0x60.0"),
            Map.entry("pinned_box", "bottom x1 460.0x260.0, long_wall x2 460.0x120.0, end_wall x2 250.0x129.6, "
                    + "hook_pin x10 15.0x25.0"),
            Map.entry("plate", "plate x1 47.0x22.0"),
            Map.entry("produce_box", "bottom x1 298.0x198.0, long_wall x2 298.0x100.0, end_wall x2 198.0x109.6"),
            Map.entry("project_box", "bottom x1 298.0x198.0, long_wall x2 298.0x100.0, end_wall x2 198.0x109.6"),
            Map.entry("skadis_panel", "skadis_panel x1 240.0x240.0"),
            Map.entry("tray", "floor x1 450.0x250.0, long_wall x2 450.0x65.0, short_wall x2 240.0x65.0, "
                    + "cross_divider_1 x1 240.0x65.0, cross_divider_2 x1 240.0x65.0, row_divider_0 x1 151.7x65.0, "
                    + "row_divider_1 x1 156.7x65.0, row_divider_2 x1 151.7x65.0")));

    @Test
    void everyProductBuildsItsPartsAtItsDefaults() {
        Map<String, String> built = new TreeMap<>();
        for (Product product : Catalog.all()) {
            // Stock defaults and product defaults are merged the same way for every product, so
            // EXPECTED reflects default stock.
            var params = Layout.buildParams(Stock.schema().defaults(), product.schema().defaults());
            product.validate(params);
            List<String> parts = new ArrayList<>();
            for (PartInstance instance : product.build(params).parts()) {
                BoundingBox b = instance.part().outline().bounds();
                // Locale.ROOT keeps the decimal point as "." whatever the JVM locale. %.1f rounds,
                // which is why the tray's row dividers read 151.7 and 156.7.
                parts.add(String.format(Locale.ROOT, "%s x%d %.1fx%.1f", instance.part().name(),
                        instance.quantity(), b.maxX() - b.minX(), b.maxY() - b.minY()));
            }
            built.put(product.id(), String.join(", ", parts));
        }
        // Any product added to the catalog must also be added to EXPECTED, because the key sets
        // are compared. TreeMap keeps failure output sorted by id.
        assertEquals(EXPECTED, built);
    }

    @Test
    void aNarrowPanelKeepsItsHolesInsideTheOutline() {
        assertFeaturesInside(onlyPart("panel", Map.of("width", 12.0)));
    }

    @Test
    void theThinnestSkadisBorderKeepsEverySlotInsideThePanel() {
        Product skadis = Catalog.byId("skadis_panel");
        // Reading the minimum from the schema keeps this test on the real bound if MARGIN's range
        // changes.
        double thinnest = skadis.schema().specs().stream().filter(s -> s.name().equals("MARGIN"))
                .map(s -> ((NumberParam) s).min()).findFirst().orElseThrow();
        assertFeaturesInside(onlyPart("skadis_panel", Map.of("MARGIN", thinnest)));
    }

    @Test
    void anOpenTopCabinetBackHasNoTabsOnItsTopEdge() {
        BoundingBox closed = cabinetBack(List.of()).outline().bounds();
        BoundingBox openTop = cabinetBack(List.of("top")).outline().bounds();
        // The bottom tabs reach as far below the back as the top tabs would reach above it.
        assertEquals(closed.maxY() + closed.minY(), openTop.maxY(), 1e-9);
        assertEquals(closed.minY(), openTop.minY(), 1e-9);
    }

    @Test
    void aSchemaLabelWithALineBreakStaysValidJson() throws Exception {
        // The tab and newline must be escaped by toJsonSchema. Parsing with Jackson proves the
        // output is valid JSON and that both strings come back unchanged.
        ParamSchema schema = new ParamSchema(List.of(
                new NumberParam("W", "Size", "Width\t(mm)", "outer width,\nwalls included", 100, 10, 2000)));
        JsonNode width = new ObjectMapper().readTree(schema.toJsonSchema()).path("properties").path("W");
        assertEquals("Width\t(mm)", width.path("x-label").asText());
        assertEquals("outer width,\nwalls included", width.path("description").asText());
    }

    private static Part cabinetBack(List<String> openPanels) {
        Product cabinet = Catalog.byId("cabinet");
        var params = Layout.buildParams(Stock.schema().defaults(),
                cabinet.schema().defaults().overlay(Params.of(Map.of("OPEN_PANELS", openPanels))));
        return cabinet.build(params).parts().stream().map(PartInstance::part)
                .filter(p -> p.name().equals("back")).findFirst().orElseThrow();
    }

    private static Part onlyPart(String id, Map<String, Object> overrides) {
        Product product = Catalog.byId(id);
        var params = Layout.buildParams(Stock.schema().defaults(),
                product.schema().defaults().overlay(Params.of(overrides)));
        // Validating first makes an out-of-range override fail here rather than produce an odd
        // part.
        product.schema().validate(params);
        // Only the first part is checked; panel and skadis_panel each build exactly one part.
        return product.build(params).parts().getFirst().part();
    }

    private static void assertFeaturesInside(Part part) {
        BoundingBox outline = part.outline().bounds();
        for (Polygon feature : part.features()) {
            BoundingBox b = feature.bounds();
            // Containment is checked on bounding boxes, and a feature may touch the outline's box.
            assertTrue(b.minX() >= outline.minX() && b.maxX() <= outline.maxX()
                    && b.minY() >= outline.minY() && b.maxY() <= outline.maxY(),
                    part.name() + " feature " + b + " leaves the outline " + outline);
        }
    }
}
