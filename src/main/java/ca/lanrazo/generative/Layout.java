package ca.lanrazo.generative;

import ca.lanrazo.generative.mark.DecalMetrics;
import ca.lanrazo.generative.mark.Decals;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.param.Params;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes a design's line items against the shared stock: each item's
 * parameters are resolved over the stock's ({@link #buildParams}) and the
 * products built into one {@link Assembly} ({@link #assemble}).
 */
public final class Layout {

    private Layout() { }

    /** The parameters an item is built with: the stock's, with the item's own laid over them. */
    public static Params buildParams(Params stock, Params item) {
        // Where both define a value, the item's value replaces the stock's.
        return stock.overlay(item);
    }

    /**
     * Every line item built against {@code stock}, with its decals applied and
     * scaled to its quantity, merged in item order.
     */
    public static Assembly assemble(Params stock, List<LineItem> items) {
        List<Assembly> built = new ArrayList<>(items.size());
        for (LineItem item : items) {
            Params params = buildParams(stock, item.params());
            // Decal metrics are filled from the same resolved params the product was built with.
            Assembly one = Decals.apply(item.product().build(params),
                    DecalMetrics.fill(item.decals(), item.product(), params));
            // Scaling comes after the decals are applied, so every copy carries them.
            built.add(one.scaled(item.quantity()));
        }
        return Assembly.merge(built);
    }
}
