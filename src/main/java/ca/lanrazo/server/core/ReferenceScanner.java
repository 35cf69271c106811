package ca.lanrazo.server.core;

import ca.lanrazo.cam.gcode.Machine;
import ca.lanrazo.cam.material.Material;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Walks open sessions looking for references to library objects.
 *
 * <p>For tool-preset references the scanner walks the operation
 * tree once per session and matches by {@code toolPresetId}.
 */
public final class ReferenceScanner {

    /**
     * Per-match record. {@code projectId} identifies which session
     * holds the reference; {@code kind} is a small string tag for the
     * kind of reference; {@code objectId} is the id of the referencing
     * object (the operation id, or the project id for project-level
     * references).
     */
    public record Reference(String projectId, String kind, String objectId) {}

    /** Discriminator for {@link #scan(LibraryKind, java.util.UUID)}. */
    public enum LibraryKind {
        TOOL_PRESET,
        TOOL,
        MACHINE,
        MATERIAL
    }

    private final ProjectRegistry registry;

    /**
     * Optional material id → {@link Material} resolver. ReferenceScanner
     * has no material library of its own. Wired post-construction by
     * {@link #withMaterialResolver}; left {@code null} when unset, in which
     * case no material references are found.
     */
    private @Nullable Function<UUID, Optional<Material>> materialResolver;

    public ReferenceScanner(final ProjectRegistry registry) {
        this.registry = registry;
    }

    /**
     * Wire a material id → {@link Material} resolver. Returns {@code
     * this} for fluent construction in bootstrap modules.
     */
    public ReferenceScanner withMaterialResolver(
        final Function<UUID, Optional<Material>> resolver
    ) {
        this.materialResolver = resolver;
        return this;
    }

    /** Walk every open session and collect references to the
     *  given library object. The returned list is empty when nothing
     *  references the object. */
    public List<Reference> scan(final LibraryKind kind, final UUID id) {
        final List<Reference> out = new ArrayList<>();
        // Works on a snapshot: sessions opened during the scan are missed, and closed ones are
        // still scanned.
        for (final Map.Entry<String, ProjectSession> e : registry.openSessions().entrySet()) {
            final String projectId = e.getKey();
            // Read without the session's read lock, so the walk can race with concurrent
            // mutations.
            final Project project = e.getValue().libcamProject();
            switch (kind) {
                case TOOL_PRESET -> scanOperations(out, projectId, project, id, true);
                case TOOL -> scanTool(out, projectId, project, id);
                case MACHINE -> scanMachine(out, projectId, project, id);
                case MATERIAL -> scanMaterial(out, projectId, project, id);
            }
        }
        return out;
    }

    /** Resolve the open session for {@code projectId}; returns
     *  {@code null} when the project is not currently registered. */
    public @Nullable ProjectSession session(final String projectId) {
        return registry.get(projectId);
    }

    // ---- internal walkers ------------------------------------

    private static void scanMachine(
        final List<Reference> out,
        final String projectId,
        final Project project,
        final java.util.UUID machineId
    ) {
        final Machine m = project.getMachine();
        if (m != null && m.getId().equals(machineId)) {
            out.add(new Reference(projectId, "project_machine", projectId));
        }
    }

    private void scanMaterial(
        final List<Reference> out,
        final String projectId,
        final Project project,
        final java.util.UUID materialId
    ) {
        // The project stores the material by name; resolve the
        // requested id through the resolver to a name for comparison.
        String materialName = null;
        // Returns at most one element; a resolver that is absent or finds nothing leaves the name
        // null, and then there is no match.
        for (final Material candidate : findMaterials(materialId)) {
            materialName = candidate.name();
        }
        // Matching is by name, so two materials sharing a name both match the project.
        if (materialName != null && materialName.equals(project.getMaterial())) {
            out.add(new Reference(projectId, "project_material", projectId));
        }
    }

    /**
     * Resolve a material id to zero or one {@link Material}.
     */
    private Iterable<Material> findMaterials(final java.util.UUID materialId) {
        if (materialResolver == null) {
            return java.util.List.of();
        }
        final java.util.Optional<Material> resolved = materialResolver.apply(materialId);
        // An empty Optional maps to an empty list, so the loop in scanMaterial runs zero times.
        return resolved.<Iterable<Material>>map(java.util.List::of).orElse(java.util.List.of());
    }

    private static void scanTool(
        final List<Reference> out,
        final String projectId,
        final Project project,
        final java.util.UUID toolId
    ) {
        // An operation is reported when its preset points at the requested tool.
        walkOperations(project.getRootGroup(), op -> {
            final UUID presetId = op.getToolPresetId();
            if (presetId == null) return;
            // Resolve the operation's preset and compare its canonical tool id.
            for (final ToolPreset preset : project.presets().all()) {
                final UUID presetToolId = preset.getToolId();
                if (presetId.equals(preset.getId()) && presetToolId != null
                    && canonicalToolId(project, toolId).equals(canonicalToolId(project, presetToolId))) {
                    out.add(new Reference(projectId,
                        "operation_tool_preset", op.getId().toString()));
                    return;
                }
            }
        });
    }

    private static void scanOperations(
        final List<Reference> out,
        final String projectId,
        final Project project,
        final java.util.UUID presetId,
        final boolean matchPreset
    ) {
        walkOperations(project.getRootGroup(), op -> {
            final UUID opPreset = op.getToolPresetId();
            if (matchPreset && opPreset != null && opPreset.equals(presetId)) {
                out.add(new Reference(projectId, "operation_tool_preset",
                    op.getId().toString()));
            }
        });
    }

    /** Returns true when {@code project} references the given
     *  tool preset id from at least one operation. */
    public static boolean isPresetReferenced(final Project project, final java.util.UUID presetId) {
        // A null id returns false even under the nonnull-by-default annotation.
        if (presetId == null) return false;
        final boolean[] found = {false};
        walkOperations(project.getRootGroup(), op -> {
            if (presetId.equals(op.getToolPresetId())) {
                found[0] = true;
            }
        });
        return found[0];
    }

    /** Returns {@code true} when {@code project} has at least one
     *  {@link ToolPreset} pointing at the given tool id. */
    public static boolean isToolReferenced(final Project project, final java.util.UUID toolId) {
        if (toolId == null) return false;
        // Compare canonical tool ids so an id that resolves to a
        // project tool matches that tool's own id.
        final java.util.UUID canonical = canonicalToolId(project, toolId);
        for (final ToolPreset preset : project.presets().all()) {
            final java.util.UUID presetToolId = preset.getToolId();
            if (presetToolId != null && canonical.equals(canonicalToolId(project, presetToolId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Map a tool id to the id of the matching {@link Tool} in the
     * project. Returns the input unchanged when no matching tool is
     * found.
     */
    private static java.util.UUID canonicalToolId(final Project project, final java.util.UUID toolId) {
        final Tool t = project.tools().get(toolId);
        return t != null ? t.getId() : toolId;
    }

    @FunctionalInterface
    private interface OpVisitor {
        void visit(Operation op);
    }

    /**
     * Depth-first, pre-order: a group is visited before its children, and groups themselves are
     * passed to the visitor.
     */
    private static void walkOperations(final OperationGroup root, final OpVisitor visitor) {
        // Recursive walk over OperationGroup children.
        for (final var child : root.getChildren()) {
            visitor.visit(child);
            if (child instanceof OperationGroup g) {
                walkOperations(g, visitor);
            }
        }
    }
}
