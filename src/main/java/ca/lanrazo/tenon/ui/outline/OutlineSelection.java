package ca.lanrazo.tenon.ui.outline;

/**
 * The outline's current selection: an item, optionally one of its parts, and
 * optionally a decal on that part ({@code -1} when none).
 */
public record OutlineSelection(String itemId, String part, int decalIndex) {

    /**
     * -1 marks no decal; a null part means the item itself is selected.
     */
    public static final OutlineSelection NONE = new OutlineSelection(null, null, -1);

    /** The selection an outline row represents. */
    public static OutlineSelection ofNode(OutlineNode node) {
        // The sealed interface makes this switch exhaustive, so a new node type fails to compile
        // here until it is handled.
        return switch (node) {
            case OutlineNode.Item item -> new OutlineSelection(item.item().id(), null, -1);
            case OutlineNode.Part part -> new OutlineSelection(part.item().id(), part.part().name(), -1);
            case OutlineNode.DecalRef decal ->
                    new OutlineSelection(decal.item().id(), decal.part().name(), decal.decalIndex());
        };
    }
}
