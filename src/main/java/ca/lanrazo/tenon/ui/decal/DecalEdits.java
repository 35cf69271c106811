package ca.lanrazo.tenon.ui.decal;

import ca.lanrazo.tenon.api.Decal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The add, replace and delete of the designed decal set, plus the default a fresh text decal starts from —
 * pure, so the set-level rules sit outside the web layer.
 *
 * <p>Every operation returns a new list and leaves {@code current} untouched.
 */
public final class DecalEdits {

    private DecalEdits() {
    }

    /**
     * An engraved label to start from: the default word in a {@code size} square box, centred on the part
     * (or at the origin along an axis with no positive extent).
     */
    public static Decal defaultText(String part, double localWidth, double localHeight, double size) {
        // A non-positive extent centres at 0 on that axis instead of a negative or zero midpoint.
        double cx = localWidth > 0 ? localWidth / 2 : 0;
        double cy = localHeight > 0 ? localHeight / 2 : 0;
        // Width and height are both size, and the turns start at 0.
        return new Decal(part, "text", "TEXT", cx, cy, size, size, 0, "text");
    }

    /** The set with {@code decal} on its end. */
    public static List<Decal> withAdded(List<Decal> current, Decal decal) {
        List<Decal> next = new ArrayList<>(current);
        next.add(decal);
        return next;
    }

    /** The set with the decal at {@code index} replaced by {@code decal}, or empty when no such decal exists. */
    public static Optional<List<Decal>> withReplaced(List<Decal> current, int index, Decal decal) {
        // An out-of-range index returns empty instead of throwing, so callers report a stale index
        // themselves.
        if (index < 0 || index >= current.size()) {
            return Optional.empty();
        }
        List<Decal> next = new ArrayList<>(current);
        next.set(index, decal);
        return Optional.of(next);
    }

    /** The set with the decal at {@code index} removed, or empty when no such decal exists. */
    public static Optional<List<Decal>> withRemoved(List<Decal> current, int index) {
        if (index < 0 || index >= current.size()) {
            return Optional.empty();
        }
        List<Decal> next = new ArrayList<>(current);
        // remove takes an int here, so it drops by position rather than by equal value.
        next.remove(index);
        return Optional.of(next);
    }
}
