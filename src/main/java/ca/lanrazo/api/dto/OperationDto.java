package ca.lanrazo.api.dto;

import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.operation.PropertyDescriptor;
import ca.lanrazo.cam.operation.contour.TabCapable;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.operation.selector.PathSelector;
import ca.lanrazo.cam.operation.selector.SelectorCapable;
import ca.lanrazo.cam.operation.surface.SurfaceOperation;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.validation.ValidationIssue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API mirror of an {@link Operation}.
 *
 * <p>{@link #parentGroupId()} is null for top-level operations (children of the root group).
 *
 * @param id                operation id
 * @param type              discriminator string for the operation type
 * @param name              user-facing operation name
 * @param enabled           the user's explicit enabled flag
 * @param effectiveEnabled  mirrored from {@link Operation#isEffectivelyEnabled()}
 * @param parentGroupId     null when this operation is a direct child of the root group
 * @param toolPresetId      tool preset binding; null when unset
 * @param edge              the selected edge; null when none is set or found
 * @param islands           the island refs that resolve to a project path
 * @param properties        type-specific property values read from the operation's getters
 * @param resolved          property values with any {@code resolve<Name>Value()} hook
 *                          applied; empty for groups
 * @param tabs              optional tab spec — non-null only on tab-capable operations
 * @param selector          selector source — non-null only on selector-driven operations
 * @param validation        the critical messages among the operation's
 *                          {@code validateOperation()} issues; empty when there are none
 * @param entryPoint        user-pinned entry point; null when none is pinned or the
 *                          operation is not a {@link BaseOperation}
 * @param opEntryStrategy   per-operation entry-strategy override; null when unset or the
 *                          operation is not a {@link BaseOperation}
 * @param matchedPaths      the (part, path) pairs the selector currently matches; null for
 *                          operations without a selector
 * @param surfaceAttached   true iff the operation is a {@link SurfaceOperation}
 *                          with a non-null surface source
 */
public record OperationDto(
        String id,
        String type,
        String name,
        boolean enabled,
        boolean effectiveEnabled,
        @Nullable String parentGroupId,
        @Nullable String toolPresetId,
        @Nullable PathRefDto edge,
        List<PathRefDto> islands,
        Map<String, Object> properties,
        Map<String, Object> resolved,
        @Nullable TabsSpecDto tabs,
        @Nullable PathSelectorDto selector,
        List<String> validation,
        @Nullable Vec3 entryPoint,
        @Nullable EntryStrategyDto opEntryStrategy,
        @Nullable List<PathRefDto> matchedPaths,
        boolean surfaceAttached) {

    private static final Logger LOG = LoggerFactory.getLogger(OperationDto.class);

    /**
     * islands and properties must be non-null, or construction throws. resolved and validation
     * fall back to empty when null, and matchedPaths stays null to mean "no selector" rather than
     * "no matches".
     */
    public OperationDto {
        islands         = List.copyOf(islands);
        matchedPaths    = matchedPaths == null ? null : List.copyOf(matchedPaths);
        // LinkedHashMap copies keep order and allow null values.
        properties      = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        // A LinkedHashMap copy is used here, not Map.copyOf, because resolved values may be null.
        resolved        = resolved == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(resolved));
        validation      = validation == null ? List.of() : List.copyOf(validation);
    }

    /**
     * The parent id is null for a missing parent and also for the root group, so top-level
     * operations look the same whichever of the two the caller passes in.
     */
    public static OperationDto from(String discriminator, Operation op, @Nullable OperationGroup parentGroup, Project project) {
        // Groups carry no per-type property getters, so their maps stay empty.
        var props = op instanceof OperationGroup
                ? Map.<String, Object>of()
                : reflectProperties(op);
        // Both maps are built from the same descriptors, so properties and resolved share keys and
        // order. They differ only where a resolve hook exists.
        var resolvedProps = op instanceof OperationGroup
                ? Map.<String, Object>of()
                : resolveProperties(op);
        // Selector-driven ops derive their source from the selector rather than edge/islands.
        var librarySelector = selectorOf(op);
        var selector = librarySelector == null
                ? null
                : PathSelectorDto.from(librarySelector);
        // Matching is run on every call and scans every path of every part, so the cost grows with
        // project size.
        var matched = librarySelector == null
                ? null
                : matchedPathRefs(librarySelector, project);
        return new OperationDto(
                op.getId().toString(),
                discriminator,
                op.getName(),
                op.isEnabled(),
                op.isEffectivelyEnabled(),
                parentGroup == null || isRoot(parentGroup) ? null : parentGroup.getId().toString(),
                op.getToolPresetId() == null ? null : op.getToolPresetId().toString(),
                edgeRef(op, project),
                islandRefs(op, project),
                props,
                resolvedProps,
                tabsOf(op),
                selector,
                validationErrors(op),
                entryPointOf(op),
                opEntryStrategyOf(op),
                matched,
                surfaceAttachedOf(op));
    }

    /** The critical validation messages for one operation. */
    private static List<String> validationErrors(Operation op) {
        List<String> out = new ArrayList<>();
        for (ValidationIssue issue : op.validateOperation()) {
            // Only critical issues are sent. Issues that are not critical are dropped.
            if (issue.isCritical()) out.add(issue.message());
        }
        return out;
    }

    private static boolean surfaceAttachedOf(Operation op) {
        return op instanceof SurfaceOperation so
                && so.getSurfaceSource() != null;
    }

    private static @Nullable EntryStrategyDto opEntryStrategyOf(Operation op) {
        // Only BaseOperation carries a per-operation entry strategy.
        if (op instanceof BaseOperation base) {
            return EntryStrategyDto.from(base.getOpEntryStrategy());
        }
        return null;
    }

    private static @Nullable Vec3 entryPointOf(Operation op) {
        // Only BaseOperation carries an entry point.
        if (op instanceof BaseOperation base) {
            // When no entry point is pinned, the empty Optional becomes null on the wire.
            return base.getEntryPoint().map(Vec3::from).orElse(null);
        }
        return null;
    }

    /**
     * The root is told apart only by the exact name "Root". A user group with that name would also
     * lose its parent id.
     */
    private static boolean isRoot(OperationGroup group) {
        // The root group is recognised by its name.
        return "Root".equals(group.getName());
    }

    private static @Nullable PathRefDto edgeRef(Operation op, Project project) {
        UUID edgeId = op.getEdgeId();
        // When no edge is set, the result is null without scanning the project.
        if (edgeId == null) return null;
        // Also null when the id matches no source path of any part.
        return findPath(project, edgeId);
    }

    private static List<PathRefDto> islandRefs(Operation op, Project project) {
        List<UUID> ids = op.getIslandIds();
        List<PathRefDto> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            // Island ids that resolve to no source path are dropped silently, so this list can be
            // shorter than getIslandIds.
            var ref = findPath(project, id);
            if (ref != null) out.add(ref);
        }
        return out;
    }

    /** Walk the selector over the project's parts to pair each matched path with its owning part. */
    private static List<PathRefDto> matchedPathRefs(PathSelector selector, Project project) {
        // An empty list means the selector matched nothing, unlike the null returned for
        // operations without a selector.
        List<PathRefDto> out = new ArrayList<>();
        for (var part : project.getParts()) {
            for (var path : part.getPaths()) {
                // Unlike findPath, this walks getPaths, not getSourcePaths.
                if (selector.matches(part, path)) {
                    out.add(new PathRefDto(part.getId().toString(), path.getId().toString()));
                }
            }
        }
        return out;
    }

    private static @Nullable TabsSpecDto tabsOf(Operation op) {
        if (op instanceof TabCapable tc) {
            Tabs tabs = tc.getTabs();
            // A tab-capable operation with no tabs gives null, the same as a non-tab-capable one.
            return tabs == null ? null : TabsSpecDto.from(tabs);
        }
        return null;
    }

    private static @Nullable PathSelector selectorOf(Operation op) {
        return op instanceof SelectorCapable sc ? sc.getSelector() : null;
    }

    /**
     * Only source paths are searched, and the first part containing the id wins.
     */
    private static @Nullable PathRefDto findPath(Project project, UUID pathId) {
        for (Part part : project.getParts()) {
            for (Path candidate : part.getSourcePaths()) {
                if (candidate.getId().equals(pathId)) {
                    return new PathRefDto(part.getId().toString(), pathId.toString());
                }
            }
        }
        return null;
    }

    /**
     * Reflectively pull each declared property's live value off the operation via its
     * {@code is<Name>} / {@code get<Name>} getter.
     */
    private static Map<String, Object> reflectProperties(Operation op) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<PropertyDescriptor> all = new ArrayList<>();
        all.addAll(op.requiredProperties());
        all.addAll(op.optionalProperties());
        // Required descriptors come before optional ones, and the LinkedHashMap keeps that order
        // on the wire. A duplicate name keeps its first position and takes the later value.
        for (PropertyDescriptor descriptor : all) {
            // Complex properties are skipped here.
            if (descriptor.type().startsWith("complex:")) continue;
            // A null value also covers the case where no getter is found or the getter fails.
            var value = reflectOne(op, descriptor);
            out.put(descriptor.name(), value == null ? null : wireValue(value));
        }
        return out;
    }

    /**
     * Reflectively pull each declared property's <em>resolved</em> value — the same raw
     * getter as {@link #reflectProperties}, but overridden by a
     * {@code resolve<Name>Value()} hook when one exists.
     */
    private static Map<String, Object> resolveProperties(Operation op) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<PropertyDescriptor> all = new ArrayList<>();
        all.addAll(op.requiredProperties());
        all.addAll(op.optionalProperties());
        for (PropertyDescriptor descriptor : all) {
            if (descriptor.type().startsWith("complex:")) continue;
            var value = resolveOne(op, descriptor);
            out.put(descriptor.name(), value == null ? null : wireValue(value));
        }
        return out;
    }

    /** Probe {@code resolve<Capitalised>Value()} first, falling back to the raw getter. */
    private static @Nullable Object resolveOne(Operation op, PropertyDescriptor descriptor) {
        // charAt(0) throws on an empty property name. For example, "stepover" gives
        // "resolveStepoverValue".
        String capitalised = Character.toUpperCase(descriptor.name().charAt(0)) + descriptor.name().substring(1);
        var viaResolve = tryInvoke(op, "resolve" + capitalised + "Value");
        // Sentinel identity tells apart a hook that exists and returns null, whose null is kept,
        // from a hook that is absent, which falls back to the getter.
        return viaResolve != NOT_FOUND ? viaResolve : reflectOne(op, descriptor);
    }

    private static @Nullable Object reflectOne(Operation op, PropertyDescriptor descriptor) {
        // Boolean properties may use either an is<X> or a get<X> getter, so probe both.
        String capitalised = Character.toUpperCase(descriptor.name().charAt(0)) + descriptor.name().substring(1);
        // Only "bool" properties probe is<X>, which wins over get<X> when both exist.
        if ("bool".equals(descriptor.type())) {
            var viaIs = tryInvoke(op, "is" + capitalised);
            if (viaIs != NOT_FOUND) return viaIs;
        }
        var viaGet = tryInvoke(op, "get" + capitalised);
        return viaGet == NOT_FOUND ? null : viaGet;
    }

    /**
     * Private sentinel, because null is a legitimate getter result and cannot mark "no method".
     */
    private static final Object NOT_FOUND = new Object();

    private static Object tryInvoke(Operation op, String methodName) {
        try {
            // getMethod sees only public methods, including inherited ones, so a non-public getter
            // counts as a miss.
            Method getter = op.getClass().getMethod(methodName);
            return getter.invoke(op);
        } catch (NoSuchMethodException noSuchMethod) {
            // The class doesn't declare this getter form; a normal miss.
            return NOT_FOUND;
        } catch (ReflectiveOperationException other) {
            // Getter exists but could not be invoked or threw.
            LOG.debug("reflectOne {} on {} failed: {}", methodName, op.getClass().getSimpleName(), other.getMessage());
            // A getter that throws is treated like a missing one and reported only at debug level.
            return NOT_FOUND;
        }
    }

    /**
     * Wire shape for property values: enums are sent as their {@code name()}; everything
     * else passes through.
     */
    private static Object wireValue(Object raw) {
        // Collections and other objects pass through as they are, for the JSON mapper to
        // serialise.
        if (raw instanceof Enum<?> e) return e.name();
        return raw;
    }
}
