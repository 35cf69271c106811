/*
 * Wraps a set of source paths under a fixed id and answers lookups, bounds and size queries by
 * scanning those paths on every call, keeping no cached results. The constructor passes the paths
 * through PathSimplifier once, and every later read goes through unmodifiable views of that set.
 * replacePath is the one way to change the geometry in place, and it is the only method here that
 * notifies the registered change listener. Path groups are kept in a separate list, and adding or
 * removing a group sends no notification.
 */
package ca.lanrazo.cam.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Provider-backed part: holds a set of {@code sourcePaths} from a data
 * provider.
 *
 * <p>{@link #replacePath} swaps an individual path in a BasePart (e.g. a
 * dogbone over a single selected path).
 */
public class BasePart implements Part {

    /**
     * Identity of the part, and the only field that equals and hashCode use.
     */
    private final UUID id;
    private final String name;
    /**
     * Ordered by each Path's compareTo; BasePath compares by id.
     */
    private final SortedSet<Path> sourcePaths;
    private final List<PathGroup> pathGroups;
    /**
     * Holds a single listener, so setting a new one replaces the previous one; transient keeps it
     * out of Java serialization.
     */
    private transient Runnable changeListener;

    /**
     * @param id   stable part id (from the provider); must not be {@code null}
     * @param name part name
     * @param paths source paths, simplified on construction; {@code null}
     *              gives an empty part
     */
    public BasePart(UUID id, String name, SortedSet<Path> paths) {
        if (id == null) {
            throw new IllegalArgumentException("ID cannot be null");
        }
        this.id = id;
        this.name = name;
        this.pathGroups = new ArrayList<>();
        // A null paths argument gives an empty TreeSet rather than a null field, so later loops
        // never need a null check.
        this.sourcePaths = paths != null
                ? PathSimplifier.simplify(paths)
                : new TreeSet<>();
    }

    public BasePart(String name, SortedSet<Path> paths) {
        this(UUID.randomUUID(), name, paths);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SortedSet<Path> getPaths() {
        // Returns the same view as getSourcePaths; both reflect later replacePath calls because
        // they wrap the live set rather than a snapshot.
        return Collections.unmodifiableSortedSet(sourcePaths);
    }

    @Override
    public SortedSet<Path> getSourcePaths() {
        return Collections.unmodifiableSortedSet(sourcePaths);
    }

    @Override
    public Optional<Path> getPath(UUID pathId) {
        // Linear scan by id; a null or unknown pathId matches nothing and gives Optional.empty().
        for (Path path : sourcePaths) {
            if (path.getId().equals(pathId)) {
                return Optional.of(path);
            }
        }
        return Optional.empty();
    }

    @Override
    public Collection<Path> getSelectablePaths() {
        return Collections.unmodifiableCollection(sourcePaths);
    }

    @Override
    public List<PathGroup> getPathGroups() {
        return Collections.unmodifiableList(pathGroups);
    }

    @Override
    public void addPathGroup(PathGroup group) {
        if (group != null) {
            pathGroups.add(group);
        }
    }

    @Override
    public void removePathGroup(UUID groupId) {
        pathGroups.removeIf(g -> g.getId().equals(groupId));
    }

    public void replacePath(UUID pathId, Path replacement) {
        if (replacement == null) {
            throw new IllegalArgumentException("Replacement path cannot be null");
        }
        // The replacement must carry the same id, so the set's id-based ordering and lookups still
        // find the path in the same place.
        if (!replacement.getId().equals(pathId)) {
            throw new IllegalArgumentException("Replacement path must keep the same id");
        }
        Path existing = null;
        for (Path path : sourcePaths) {
            if (path.getId().equals(pathId)) {
                existing = path;
                break;
            }
        }
        // An id that is not in the set is ignored silently and fires no change.
        if (existing != null) {
            // Removing first matters: with id-based equality, as in BasePath, add would treat the
            // replacement as already present and keep the old path.
            sourcePaths.remove(existing);
            sourcePaths.add(replacement);
            fireChanged();
        }
    }

    @Override
    public void setChangeListener(Runnable listener) {
        this.changeListener = listener;
    }

    private void fireChanged() {
        // Reading the field into a local once means the null check and the call see the same
        // listener.
        Runnable listener = changeListener;
        if (listener != null) {
            listener.run();
        }
    }

    @Override
    public Part.BoundingBox getBoundingBox() {
        // The extremes start inverted so the first endpoint seen sets all four bounds.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        boolean hasPoints = false;

        for (Path path : sourcePaths) {
            for (PathSegment segment : path.getSegments()) {
                double x1 = segment.start().x();
                double y1 = segment.start().y();
                double x2 = segment.end().x();
                double y2 = segment.end().y();

                minX = Math.min(minX, Math.min(x1, x2));
                minY = Math.min(minY, Math.min(y1, y2));
                maxX = Math.max(maxX, Math.max(x1, x2));
                maxY = Math.max(maxY, Math.max(y1, y2));
                hasPoints = true;

                // An arc can bulge past its endpoints; a half circle from (1,0) to (-1,0) round
                // the origin, counter-clockwise, reaches y=1, while the endpoints alone give maxY
                // 0.
                if (segment instanceof ArcSegment arc) {
                    ca.lanrazo.polygon.BoundingBox ab = arc.boundingBox();
                    minX = Math.min(minX, ab.minX());
                    minY = Math.min(minY, ab.minY());
                    maxX = Math.max(maxX, ab.maxX());
                    maxY = Math.max(maxY, ab.maxY());
                }
            }
        }

        // A part with no segments reports a zero box at the origin instead of the inverted
        // extremes.
        return hasPoints ?
            new Part.BoundingBox(minX, minY, maxX, maxY) :
            new Part.BoundingBox(0, 0, 0, 0);
    }

    @Override
    public double getWidth() {
        // Each call recomputes the whole box, so reading width and height costs two full scans.
        return getBoundingBox().width();
    }

    @Override
    public double getHeight() {
        return getBoundingBox().height();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BasePart that = (BasePart) obj;
        // Parts with the same id are equal even if their paths differ.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "BasePart[id=" + id + ", name=" + name + ", paths=" + sourcePaths.size() + "]";
    }
}
