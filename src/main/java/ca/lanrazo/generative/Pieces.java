package ca.lanrazo.generative;

import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.mark.DecalMetrics;
import ca.lanrazo.generative.mark.Decals;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;
import ca.lanrazo.generative.nest.ShapeNester;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the scoped, id-stamped piece list the packer imposes — either from the
 * job's line items ({@link #fromItems}) or from an already-built
 * {@link Assembly} ({@link #fromAssembly}).
 */
final class Pieces {

    private Pieces() { }

    /**
     * The identifier for one part copy: {@code "<item>/<partName>#<ordinal>"}.
     *
     * <p>{@code item} is the line-item index and {@code ordinal} counts copies of
     * {@code partName} within that item, in assembly order.
     */
    static String id(int item, String partName, int ordinal) {
        return item + "/" + partName + "#" + ordinal;
    }

    /** Materialise the line items into a scoped, id-stamped piece list. */
    static List<ScopedPart> fromItems(Params stock, List<LineItem> items,
                                       ProgressListener progress) {
        List<ScopedPart> parts = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            LineItem item = items.get(i);
            // One namespace per line item, naming its index and product.
            String scope = "item-" + i + " product-" + item.product().id();
            // Each item's params are resolved against the stock before building, so item values
            // are layered over the sheet's.
            appendItem(parts, item, Layout.buildParams(stock, item.params()), i, scope);
            // Reported after the item is appended, so done runs from 1 to items.size().
            progress.onStage(ProgressListener.ASSEMBLE, i + 1, items.size());
        }
        return parts;
    }

    /**
     * A line's copies. When the quantity is above one and {@code SERIAL_NO}
     * auto-increments, each copy is built separately with its own serial;
     * otherwise one copy is built and scaled to the quantity.
     */
    private static void appendItem(List<ScopedPart> out, LineItem item,
                                    Params buildParams, int itemIndex, String scope) {
        // Ordinals are shared by all copies of an item, so serial-by-serial copies still get ids
        // #0, #1, … rather than restarting.
        Map<String, Integer> ordinals = newOrdinals();
        String serial = buildParams.getText("SERIAL_NO", "").trim();
        // Building copy by copy is needed only when each copy carries a different serial;
        // otherwise one build is scaled to the quantity.
        if (item.quantity() > 1 && Serials.autoIncrements(serial)) {
            for (int copy = 0; copy < item.quantity(); copy++) {
                // The serial overlay replaces only SERIAL_NO; every other resolved param is kept.
                Params cp = buildParams.overlay(Params.builder()
                        .set("SERIAL_NO", Serials.forCopy(serial, copy))
                        .build());
                appendCopies(out, oneCopy(item, cp), itemIndex, scope, ordinals);
            }
        } else {
            appendCopies(out, oneCopy(item, buildParams).scaled(item.quantity()),
                itemIndex, scope, ordinals);
        }
    }

    /** One product copy: built, then its placed decals applied. */
    private static Assembly oneCopy(LineItem item, Params buildParams) {
        Assembly built = item.product().build(buildParams);
        List<Decal> decals = DecalMetrics.fill(item.decals(), item.product(), buildParams);
        return Decals.apply(built, decals);
    }

    /** Build a scoped, id-stamped piece list from an already-materialised assembly. */
    static List<ScopedPart> fromAssembly(Assembly assembly) {
        List<ScopedPart> parts = new ArrayList<>();
        // Item index 0 and an empty scope: an assembly brings no line-item origin.
        appendCopies(parts, assembly, 0, "", newOrdinals());
        return parts;
    }

    /** A fresh ordinal counter — copies are counted per part name within an item. */
    private static Map<String, Integer> newOrdinals() {
        return new HashMap<>();
    }

    /** Expand an assembly's instances into scoped copies carrying ids. */
    private static void appendCopies(List<ScopedPart> out, Assembly assembly,
                                      int item, String scope, Map<String, Integer> ordinals) {
        for (PartInstance instance : assembly.parts()) {
            String name = instance.part().name();
            for (int copy = 0; copy < instance.quantity(); copy++) {
                // merge returns the new count, so subtracting one makes the first copy of a name
                // ordinal 0.
                int ordinal = ordinals.merge(name, 1, Integer::sum) - 1;
                out.add(new ScopedPart(instance.part(), scope, id(item, name, ordinal)));
            }
        }
    }

    /**
     * Project scoped parts down to nesting shapes: the part's index, its outline,
     * whether it may rotate (no grain), and its windows.
     *
     * @param nestWindows whether a part's openings are handed to the nester;
     *        opt-in per sheet ({@code SHEET_NEST})
     */
    static List<ShapeNester.Shape> shapes(List<ScopedPart> parts, boolean nestWindows) {
        List<ShapeNester.Shape> shapes = new ArrayList<>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i).part();
            List<Polygon> windows = nestWindows ? part.windows() : List.of();
            // The shape index is the part's position in the list, which placements hand back as
            // place.index().
            shapes.add(new ShapeNester.Shape(i, part.outline(),
                part.grain() == Grain.NONE, windows));
        }
        return shapes;
    }

}
