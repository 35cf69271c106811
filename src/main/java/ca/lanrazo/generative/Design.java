package ca.lanrazo.generative;

import ca.lanrazo.generative.param.Params;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A whole design as stored in a design file: the stock it is cut from, its
 * line items, the operator's manual layout (empty for a solved one) and any
 * top-level keys the loader does not interpret, kept verbatim.
 *
 * @param stock  the stock params
 * @param items  the line items, in order
 * @param layout the manual layout, {@link ManualLayout#empty()} for none
 * @param extras uninterpreted top-level keys, in file order
 */
public record Design(Params stock, List<LineItem> items, ManualLayout layout, Map<String, Object> extras) {

    public Design {
        // List.copyOf rejects null items. Extras is copied into a LinkedHashMap so the source
        // order survives behind a read-only view.
        items = List.copyOf(items);
        extras = Collections.unmodifiableMap(new LinkedHashMap<>(extras));
    }
}
