package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.api.Decal;
import ca.lanrazo.tenon.api.DesignItemView;
import ca.lanrazo.tenon.ui.decal.DecalKind;

/**
 * A node in the hierarchical outline: an {@link Item} (a design line), a
 * {@link Part} (a cuttable piece the item produces), or a {@link DecalRef} (a
 * decal stack entry on a part).
 */
public sealed interface OutlineNode permits OutlineNode.Item, OutlineNode.Part, OutlineNode.DecalRef {

    String label();

    /** A design line — a product with its quantity. */
    record Item(DesignItemView item) implements OutlineNode {
        @Override
        public String label() {
            return item.product() + "  ×" + item.quantity();
        }
    }

    /** One cuttable part the item produces. */
    record Part(DesignItemView item, PartInfo part) implements OutlineNode {
        @Override
        public String label() {
            return part.name();
        }
    }

    /** A decal on one part, by its index within that part's stack. */
    record DecalRef(DesignItemView item, PartInfo part, int decalIndex, Decal decal) implements OutlineNode {
        private static final int MAX_LABEL = 30;
        /** A file-based decal with no block text falls back to this generic label. */
        private static final String GENERIC_SVG_LABEL = "SVG file";

        @Override
        public String label() {
            // The prefix uses the raw kind string from the decal, not the DecalKind label.
            String prefix = decal.kind() + ": ";
            // A file-based decal (an imported SVG) carries inline markup as its payload,
            // so label it by its block text, never the markup.
            String detail = DecalKind.from(decal.kind()).fileBased() ? svgDetail() : payloadPreview(prefix.length());
            return prefix + detail;
        }

        private String svgDetail() {
            String block = decal.block();
            return block == null || block.isEmpty() ? GENERIC_SVG_LABEL : block;
        }

        private String payloadPreview(int prefixLength) {
            String payload = decal.payload() == null ? "" : decal.payload();
            // Room is at least 1, so a very long prefix still leaves space; e.g. a 6-character
            // prefix leaves 24 and a longer payload shows 23 characters plus "…".
            int room = Math.max(1, MAX_LABEL - prefixLength);
            // Cutting to room - 1 keeps the ellipsis inside the budget, so the whole label stays
            // at 30 characters or fewer.
            return payload.length() > room ? payload.substring(0, room - 1) + "…" : payload;
        }
    }
}
