package ca.lanrazo.cam.gcode;

import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Has no instance state; it only holds a static helper.
 */
@Immutable
public final class NamedEntityComparator {

    /**
     * Private so the class can never be instantiated.
     */
    private NamedEntityComparator() {}

    /**
     * Compares two named entities for use as a shared {@link Comparable#compareTo} implementation.
     *
     * @param thisName the name of this entity (may be null)
     * @param thisId   the ID of this entity
     * @param otherName the name of the entity to compare to (may be null)
     * @param otherId  the ID of the entity to compare to
     * @return negative if this &lt; other, zero if equal, positive if this &gt; other
     */
    public static int compare(String thisName, UUID thisId, String otherName, UUID otherId) {
        // Handle null names
        if (thisName == null && otherName == null) {
            // IDs are never null-checked, so a null ID throws here or at the tiebreak below.
            return thisId.compareTo(otherId);
        }
        // A null name sorts after any non-null name, whichever side it is on.
        if (thisName == null) return 1;  // null names sort after non-null
        // The mirror of the rule above keeps the ordering symmetric.
        if (otherName == null) return -1;

        // Compare by name (primary key)
        int nameComparison = thisName.compareTo(otherName);
        // The name order is case-sensitive, so "B" comes before "a".
        if (nameComparison != 0) {
            // Returns the raw String difference, so callers should test only its sign.
            return nameComparison;
        }

        // If names are equal, use ID as tiebreaker
        return thisId.compareTo(otherId);
    }

}
