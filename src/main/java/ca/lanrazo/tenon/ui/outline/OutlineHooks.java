package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.api.Decal;
import ca.lanrazo.tenon.api.SizePresetView;

/**
 * Everything the outline pane's editors reach back to the host for, so the
 * editor classes depend only on these callbacks.
 */
public interface OutlineHooks {

    /** An item's quantity changed in the editor. */
    void onQuantity(String itemId, int quantity);

    /** An item parameter changed in the generated form. */
    void onParam(String itemId, String name, Object value);

    /** The user applied a size preset to an item. */
    void onApplyPreset(String itemId, SizePresetView preset);

    /** The user asked to remove an item. */
    void onRemoveItem(String itemId);

    /** The user asked to add a decal on a part. */
    void onAddDecal(String itemId, PartInfo part);

    /** A decal at {@code decalIndex} was edited in the form. */
    void onDecalEdit(String itemId, int decalIndex, Decal updated);

    /** The user removed the decal at {@code decalIndex}. */
    void onDecalRemove(String itemId, int decalIndex);

    /**
     * Arm the preview for point placement onto {@code target}: the next part click
     * is handed to its {@link PlacementTarget#placeAt}.
     */
    void armPlacement(PlacementTarget target);

    /** Surface a message to the user. */
    void status(String message);
}
