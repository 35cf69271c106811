/*
 * Holds a CAM job's settings in volatile fields, its parts in an insertion-ordered synchronized
 * set, and its operations under a root OperationGroup. Each setter fires a PropertyChangeSupport
 * event with old and new value. Setters for settings that generation reads (machine, stock, safe
 * Z, clearance, entry strategy, optimization config) then call invalidateToolpaths, which hands
 * off to ProjectToolpathEngine. The tool and preset registries keep a back-reference to this
 * project and invalidate through it. Lookups go to ProjectQueries, and voxel resolution goes to
 * GenerationGeometry.
 */
package ca.lanrazo.cam.project;

import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.PlungeEntry;
import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;
import ca.lanrazo.polygon.ExecutionStrategy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Root aggregate for CAM data. Owns parts, tools, operations and manages toolpath generation.
 */
public class Project {

    /**
     * Voxel cell values for the stock volume, each a distinct single bit (1, 2, 4);
     * GenerationGeometry fills every operation volume with MARKED.
     */
    public static final byte MATERIAL = 1;
    public static final byte MARKED = 2;
    public static final byte BOUNDARY = 4;

    /**
     * Volatile so a value written on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile String name;
    private volatile String material;
    private volatile Machine machine;
    private volatile Point3D stock;
    private volatile String stockColor;
    private volatile String notes;
    private volatile double safeZ;
    private volatile double clearance;
    private volatile EntryStrategy entryStrategy;
    /**
     * Starts serial, and the setter replaces null with serial, so this is never null.
     */
    private volatile ExecutionStrategy executionStrategy = ExecutionStrategy.serial();

    /**
     * Synchronized for add and remove from several threads; LinkedHashSet keeps parts in the order
     * they were added.
     */
    private final Set<Part> parts = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Only the children of this group are the project's operations; the group itself is never
     * returned by getOperations.
     */
    private final OperationGroup rootGroup = new OperationGroup("Root");
    private final ProjectToolRegistry toolRegistry = new ProjectToolRegistry(this);
    private final ProjectPresetRegistry presetRegistry = new ProjectPresetRegistry(this);

    /** Tunables for toolpath optimization. Null = not configured (defaults). */
    private volatile OptimizationConfig optimizationConfig;

    /**
     * Transient, so Java serialization skips it; this project is the source of every event.
     */
    private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Field initializers run before the constructor body, so the engine already exists when the
     * constructor attaches its listener.
     */
    private final transient ProjectToolpathEngine engine = new ProjectToolpathEngine(this);

    /**
     * Defaults are safe Z 5.0, clearance 3.0 and plunge entry. No argument is checked, and
     * GenerationGeometry's stock checks tolerate a null stock. No events fire and nothing is
     * invalidated here.
     */
    public Project(String name, String material, Machine machine, Point3D stock) {
        this.name = name;
        this.material = material;
        this.machine = machine;
        this.stock = stock;
        this.safeZ = 5.0;
        this.clearance = 3.0;
        this.entryStrategy = new PlungeEntry();
        // Gives the root group its project back-reference before listeners are attached.
        this.rootGroup.setProject(this);
        // Changes in the operation tree are forwarded to the toolpath engine.
        this.rootGroup.addPropertyChangeListener(this.engine.operationListener());
    }

    // -------------------------------------------------------------------------
    // Observable properties
    // -------------------------------------------------------------------------

    void firePropertyChangeEvent(String property, @Nullable Object oldValue, @Nullable Object newValue) {
        // Lets classes in this package send events through the same listener list as the setters;
        // PropertyChangeSupport drops the event when old and new are equal and non-null.
        this.pcs.firePropertyChange(property, oldValue, newValue);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.pcs.removePropertyChangeListener(listener);
    }

    /**
     * Listeners added with a name are notified only for events of that property.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.pcs.removePropertyChangeListener(propertyName, listener);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        String old = this.name;
        this.name = name;
        this.pcs.firePropertyChange("name", old, name);
    }

    public String getMaterial() {
        return this.material;
    }

    public void setMaterial(String material) {
        String old = this.material;
        this.material = material;
        this.pcs.firePropertyChange("material", old, material);
    }

    public Machine getMachine() {
        return this.machine;
    }

    public void setMachine(Machine machine) {
        Machine old = this.machine;
        this.machine = machine;
        this.pcs.firePropertyChange("machine", old, machine);
        // The event fires first, so listeners see the new machine before toolpaths are marked
        // stale.
        invalidateToolpaths();
    }

    public Point3D getStock() {
        return this.stock;
    }

    public void setStock(Point3D stock) {
        Point3D old = this.stock;
        this.stock = stock;
        this.pcs.firePropertyChange("stock", old, stock);
        // Stock size also feeds the derived voxel resolution (small-stock check and auto floor),
        // so new stock can change the resolution the next run uses.
        invalidateToolpaths();
    }

    public String getStockColor() {
        return this.stockColor;
    }

    public void setStockColor(String stockColor) {
        String old = this.stockColor;
        this.stockColor = stockColor;
        // Colour and notes fire an event but leave toolpaths valid.
        this.pcs.firePropertyChange("stockColor", old, stockColor);
    }

    /** User's free-form job notes. Null means no notes have been entered yet. */
    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        String old = this.notes;
        this.notes = notes;
        this.pcs.firePropertyChange("notes", old, notes);
    }

    public double getSafeZ() {
        return this.safeZ;
    }

    public void setSafeZ(double safeZ) {
        double old = this.safeZ;
        this.safeZ = safeZ;
        // The doubles are boxed for the event, so setting an unchanged value fires nothing but
        // still invalidates.
        this.pcs.firePropertyChange("safeZ", old, safeZ);
        invalidateToolpaths();
    }

    public double getClearance() {
        return this.clearance;
    }

    public void setClearance(double clearance) {
        double old = this.clearance;
        this.clearance = clearance;
        this.pcs.firePropertyChange("clearance", old, clearance);
        invalidateToolpaths();
    }

    public EntryStrategy getEntryStrategy() {
        return this.entryStrategy;
    }

    public void setEntryStrategy(EntryStrategy entryStrategy) {
        EntryStrategy old = this.entryStrategy;
        // A null strategy becomes a fresh PlungeEntry, and the event reports that replacement
        // rather than null.
        this.entryStrategy = entryStrategy != null ? entryStrategy : new PlungeEntry();
        this.pcs.firePropertyChange("entryStrategy", old, this.entryStrategy);
        invalidateToolpaths();
    }

    public ExecutionStrategy getExecutionStrategy() {
        return this.executionStrategy;
    }

    public void setExecutionStrategy(ExecutionStrategy strategy) {
        // Fires no event and does not invalidate toolpaths.
        this.executionStrategy = strategy != null ? strategy : ExecutionStrategy.serial();
    }

    /** The project's optimization config (a defensive copy), or defaults if unset. */
    public OptimizationConfig getOptimizationConfig() {
        OptimizationConfig config = this.optimizationConfig;
        // Callers get a copy, so editing it changes nothing until it is passed back to
        // setOptimizationConfig. Unset yields fresh defaults, never null.
        return config != null ? config.copy() : OptimizationConfig.defaults();
    }

    /** Sets the optimization config (may be null) and invalidates the toolpaths. */
    public void setOptimizationConfig(OptimizationConfig config) {
        // Stores the given instance as is, without copying, and fires no event.
        this.optimizationConfig = config;
        invalidateToolpaths();
    }

    // -------------------------------------------------------------------------
    // Parts
    // -------------------------------------------------------------------------

    public Set<Part> getParts() {
        // A read-only view of the live set, so it reflects later adds and removes.
        return Collections.unmodifiableSet(this.parts);
    }

    public void addPart(Part part) {
        if (part == null) {
            throw new IllegalArgumentException("Part cannot be null");
        }
        // An equal part already present is kept and the new one ignored; adding a part does not
        // invalidate toolpaths.
        this.parts.add(part);
    }

    public boolean removePart(Part part) {
        return this.parts.remove(part);
    }

    // -------------------------------------------------------------------------
    // Operations
    // -------------------------------------------------------------------------

    public List<Operation> getOperations() {
        return this.rootGroup.getChildren();
    }

    public OperationGroup getRootGroup() {
        return this.rootGroup;
    }

    public void addOperation(Operation operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Operation cannot be null");
        }
        this.rootGroup.addOperation(operation);
    }

    /** Removes the operation and resets its project back-reference. */
    public void removeOperation(Operation operation) {
        // The back-reference is cleared only when the root group reports a removal, so an
        // operation it did not remove keeps its project.
        if (this.rootGroup.removeOperation(operation)) {
            operation.setProject(null);
        }
    }

    // -------------------------------------------------------------------------
    // Tools & presets
    // -------------------------------------------------------------------------

    public ProjectToolRegistry tools() {
        return this.toolRegistry;
    }

    public ProjectPresetRegistry presets() {
        return this.presetRegistry;
    }

    public ProjectToolpathEngine generation() {
        return this.engine;
    }

    // -------------------------------------------------------------------------
    // Toolpath generation
    // -------------------------------------------------------------------------

    /** Marks all generated toolpaths stale. */
    public void invalidateToolpaths() {
        this.engine.invalidateToolpaths();
    }

    public void operationChanged(Operation operation) {
        // The operation argument is ignored; any change marks every toolpath stale.
        this.engine.invalidateToolpaths();
    }

    /**
     * The voxel resolution generation actually runs with
     * (see {@link GenerationGeometry#effectiveVoxelResolution}).
     */
    public double effectiveVoxelResolution() {
        // Recomputed on each call from the current config, stock and operations; nothing is
        // cached.
        return GenerationGeometry.effectiveVoxelResolution(this);
    }

    /** Test hook: passes a progress snapshot straight to the engine. */
    void simulateProgressForTest(GenerationProgress progress) {
        this.engine.simulateProgressForTest(progress);
    }

    /** Test hook: runs one generation pass synchronously on the calling thread. */
    void runGenerationSyncForTest() {
        this.engine.runOnceSyncForTest();
    }

    // -------------------------------------------------------------------------
    // Query helpers (simple tree walks; no cached indexes)
    // -------------------------------------------------------------------------

    /** Look up an operation anywhere in the tree, including nested groups. */
    public Optional<Operation> getOperation(UUID operationId) {
        // A depth-first walk that starts at the root group's children, where a null id gives an
        // empty result.
        return ProjectQueries.operation(this, operationId);
    }

    /** Look up a path across all parts. */
    @Nullable
    public Path getPath(UUID pathId) {
        // Returns null rather than an empty Optional when no part has the path.
        return ProjectQueries.path(this, pathId);
    }

    @Override
    public String toString() {
        // The tool count comes from the registry's view, and presets are not counted.
        return "Project[name=" + this.name + ", parts=" + this.parts.size()
                + ", operations=" + this.rootGroup.size() + ", tools=" + this.toolRegistry.all().size() + "]";
    }
}
