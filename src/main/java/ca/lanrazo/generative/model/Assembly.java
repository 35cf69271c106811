package ca.lanrazo.generative.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of parts, each with a quantity — the four doors (x2), the five
 * shelves (x2), the two sides... This does not know HOW it was made. It is just
 * the parts and how many of each.
 *
 * <p>This is what makes multiplicity concrete: an {@link Assembly} of one is the
 * "one generator -> parts" case, and scaling a quantity is how "2x2x20 -> 4x4x20"
 * happens — the same parts, just more of them.
 */
public record Assembly(List<PartInstance> parts) {

    public Assembly {
        // Copying here makes the record immune to later changes in the caller's list; List.copyOf
        // also rejects null elements.
        parts = List.copyOf(parts);
    }

    /** Total pieces counting multiplicity. */
    public int totalParts() {
        // Sums quantities, not entries: parts [doors x4, sides x2] gives 6.
        return parts.stream().mapToInt(PartInstance::quantity).sum();
    }

    /**
     * Scale every quantity by an integer factor — the "2x2x20 -> 4x4x20" iteration.
     * factor of 2 turns 4 doors into 8. Geometry is untouched; only how many change,
     * and that in whole steps.
     */
    public Assembly scaled(int factor) {
        if (factor < 1) {
            throw new IllegalArgumentException("factor must be >= 1, got " + factor);
        }
        List<PartInstance> out = new ArrayList<>(parts.size());
        for (PartInstance instance : parts) {
            // int multiplication can overflow silently for very large quantity * factor; a wrapped
            // negative result is then rejected by PartInstance.
            out.add(new PartInstance(instance.part(), instance.quantity() * factor));
        }
        return new Assembly(out);
    }

    /** Combine assemblies (all the doors + all the shelves + the sides -> one assembly). */
    public static Assembly merge(List<Assembly> assemblies) {
        List<PartInstance> out = new ArrayList<>();
        for (Assembly assembly : assemblies) {
            // Entries are concatenated, not combined: the same part in two assemblies stays as two
            // PartInstances.
            out.addAll(assembly.parts());
        }
        return new Assembly(out);
    }
}
