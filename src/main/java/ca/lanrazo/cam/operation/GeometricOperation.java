/*
 * Stores an operation's edge and islands as path ids rather than path objects, and turns them back
 * into paths only on demand through OperationReferences, against the owning project. The
 * Path-taking methods reduce to the matching id methods. Each id mutation fires a property change
 * whose old and new values are separate list snapshots. The constructor, addIslandId and
 * copyIdentityTo keep the island list in insertion order and skip ids already present.
 */
package ca.lanrazo.cam.operation;

import ca.lanrazo.cam.geometry.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

public abstract class GeometricOperation extends AbstractOperation {

    private UUID edgeId;
    /**
     * Mutated in place and handed out only as a read-only view, so a caller's view reflects later
     * changes.
     */
    private final List<UUID> islandIds = new ArrayList<>();

    protected GeometricOperation(UUID id, String name, @Nullable Path edge, @Nullable List<Path> islands) {
        super(id, name);
        // A null edge leaves edgeId null, which OperationReferences.edge reports as an empty
        // Optional.
        this.edgeId = edge != null ? edge.getId() : null;

        if (islands != null) {
            for (Path island : islands) {
                if (island != null) {
                    UUID islandId = island.getId();
                    // Repeated islands collapse to one id, e.g. islands [A, B, A] give ids [A, B].
                    if (!this.islandIds.contains(islandId)) {
                        this.islandIds.add(islandId);
                    }
                }
            }
        }
    }


    @Override
    public UUID getEdgeId() {
        return edgeId;
    }

    @Override
    public void setEdgeId(UUID edgeId) {
        UUID old = this.edgeId;
        this.edgeId = edgeId;
        firePropertyChange("edgeId", old, edgeId);
    }

    @Override
    public List<UUID> getIslandIds() {
        // This is a view, not a copy; it changes whenever this list changes.
        return Collections.unmodifiableList(islandIds);
    }

    @Override
    public void addIslandId(UUID islandId) {
        if (islandId != null && !islandIds.contains(islandId)) {
            // The snapshot is taken before the add so the event's old value excludes the new id.
            List<UUID> old = List.copyOf(islandIds);
            islandIds.add(islandId);
            firePropertyChange("islandIds", old, List.copyOf(islandIds));
        }
    }

    /** Replace the entire island list. Fires a single PropertyChangeEvent
     *  regardless of how many IDs are added. Pass null to clear. */
    public void setIslandIds(List<UUID> ids) {
        List<UUID> old = List.copyOf(islandIds);
        islandIds.clear();
        if (ids != null) {
            islandIds.addAll(ids);
        }
        firePropertyChange("islandIds", old, List.copyOf(islandIds));
    }

    @Override
    public void removeIslandId(UUID islandId) {
        List<UUID> old = List.copyOf(islandIds);
        islandIds.remove(islandId);
        firePropertyChange("islandIds", old, List.copyOf(islandIds));
    }

    @Override
    public Optional<Path> getEdge() {
        return OperationReferences.edge(this);
    }

    @Override
    public void setEdge(Path edge) {
        setEdgeId(edge != null ? edge.getId() : null);
    }

    @Override
    public List<Path> getIslands() {
        return OperationReferences.islands(this);
    }

    @Override
    public void addIsland(Path island) {
        if (island != null) {
            addIslandId(island.getId());
        }
    }

    @Override
    public void removeIsland(Path island) {
        if (island != null) {
            removeIslandId(island.getId());
        }
    }

    @Override
    public void clearIslands() {
        List<UUID> old = List.copyOf(islandIds);
        islandIds.clear();
        // The list is empty after clear, so an empty immutable list serves as the new value.
        firePropertyChange("islandIds", old, List.of());
    }

    @Override
    protected void copyIdentityTo(AbstractOperation target) {
        super.copyIdentityTo(target);
        // A non-geometric target receives only what the superclass copies.
        if (target instanceof GeometricOperation geo) {
            // The field is assigned directly, so unlike setEdgeId no edgeId property change fires
            // on the target.
            geo.edgeId = this.edgeId;
            // Append to the target's islands, keeping any it already has.
            for (UUID islandId : this.islandIds) {
                if (!geo.islandIds.contains(islandId)) {
                    geo.islandIds.add(islandId);
                }
            }
        }
    }
}
