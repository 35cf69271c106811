package ca.lanrazo.tenon.server.api;

import ca.lanrazo.generative.Stock;
import ca.lanrazo.generative.mark.font.LineFonts;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.generative.product.SizePreset;
import ca.lanrazo.tenon.api.ProductSummary;
import ca.lanrazo.tenon.api.SizePresetView;
import ca.lanrazo.tenon.server.catalog.ProductRegistry;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

/**
 * Catalog introspection over the {@link ProductRegistry}: {@code GET /products}
 * returns the registered product ids with their size presets; {@code GET /products/{product}}
 * returns that product's parameter-schema JSON Schema. {@code GET /stock} serves the
 * stock-field schema, and {@code GET /engraving-fonts} the engraving-font names.
 * An unknown product id is a 404.
 */
public final class ProductsHandler {

    private final ProductRegistry products;

    /**
     * @param products the registry whose schemas drive this handler
     */
    public ProductsHandler(ProductRegistry products) {
        this.products = products;
    }

    /** Register the catalog-introspection endpoints on the given configuration. */
    public void register(JavalinConfig cfg) {
        cfg.routes.get("/products", this::list);
        cfg.routes.get("/products/{product}", this::describe);
        cfg.routes.get("/stock", this::describeStock);
        cfg.routes.get("/engraving-fonts", this::engravingFonts);
    }

    /** List the registered product ids, each with its sizing presets. */
    private void list(Context ctx) {
        // Entries follow the order of products.ids().
        ctx.json(products.ids().stream().map(this::summarize).toList());
    }

    /** The wire summary for one product id — an unknown id summarises to no presets. */
    private ProductSummary summarize(String id) {
        // Optional.stream turns an unknown id into an empty preset list instead of an error.
        var presets = products.get(id).stream()
                .flatMap(product -> product.sizePresets().stream())
                .map(ProductsHandler::toView)
                .toList();
        return new ProductSummary(id, presets);
    }

    /** The wire form of one engine size preset. */
    private static SizePresetView toView(SizePreset preset) {
        // Preset params go to the wire as the engine holds them.
        return new SizePresetView(preset.id(), preset.label(), preset.params());
    }

    /** Describe one product's parameter schema, by id. */
    private void describe(Context ctx) {
        String id = ctx.pathParam("product");
        // An unknown product is a 404 and names the id given.
        Product product = products.get(id).orElseThrow(
                () -> HttpError.notFound("unknown product: " + id));
        // The schema is already JSON text. Sending it through ctx.json would serialize it a second
        // time as a quoted string.
        ctx.contentType("application/json").result(product.schema().toJsonSchema());
    }

    /** Describe the stock-field schema. */
    private void describeStock(Context ctx) {
        // One shared schema, independent of any product.
        ctx.contentType("application/json").result(Stock.schema().toJsonSchema());
    }

    /** The engraving-font names. */
    private void engravingFonts(Context ctx) {
        // Whatever LineFonts.names() returns is serialized as the JSON body.
        ctx.json(LineFonts.names());
    }
}
