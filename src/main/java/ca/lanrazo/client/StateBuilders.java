/*
 * Builders that turn an immutable project, operation or group record into a mutable copy, let
 * callers overwrite chosen fields through chained setters, and produce a fresh record with
 * build(). Each builder's constructor reads every component of its source record, each setter
 * assigns one field and returns the same builder, and build passes the fields back to the record's
 * constructor in component order. Fields with no setter are carried over unchanged. Lists, maps
 * and nested records are carried by reference, and nothing here copies them.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;

import java.util.List;
import java.util.Map;

/** Copy builders for the state records. */
final class StateBuilders {
    /**
     * No instances; only the static factory methods are used.
     */
    private StateBuilders() {}

    /**
     * Each factory snapshots its record on creation, so later setters affect only the record
     * returned by build, never the source; for example env(p).dirty(true).build() matches p in
     * every component except dirty.
     */
    static EnvBuilder env(ProjectDto p) { return new EnvBuilder(p); }
    static OpBuilder op(OperationDto o) { return new OpBuilder(o); }
    static GroupBuilder group(GroupDto g) { return new GroupBuilder(g); }

    /**
     * Mutable mirror of ProjectDto; its package-visible fields are set only by the constructor and
     * the setters below.
     */
    static final class EnvBuilder {
        /**
         * id is final and has no setter, so the project identity always survives a copy.
         */
        final String id; String name; String path; long revision; boolean dirty;
        /**
         * subscribers is final too, so the copy keeps the source's value, while clients can be
         * changed.
         */
        int clients; final int subscribers;
        String machineId; String material; Vec3 stock; double clearance; double safeZ;
        String stockColor; String notes; EntryStrategyDto entryStrategy;
        String executionStrategy; OptimizationConfigDto optimization;
        boolean autoGenerateToolpaths; long generationDebounceMs;

        /**
         * Copies every component of p; a new ProjectDto component needs a field, a line here and a
         * slot in build at the same position.
         */
        EnvBuilder(ProjectDto p) {
            id = p.id(); name = p.name(); path = p.path(); revision = p.revision();
            dirty = p.dirty(); clients = p.clients(); subscribers = p.subscribers();
            machineId = p.machineId(); material = p.material(); stock = p.stock();
            clearance = p.clearance(); safeZ = p.safeZ(); stockColor = p.stockColor();
            notes = p.notes(); entryStrategy = p.entryStrategy();
            executionStrategy = p.executionStrategy(); optimization = p.optimization();
            autoGenerateToolpaths = p.autoGenerateToolpaths();
            generationDebounceMs = p.generationDebounceMs();
        }
        /**
         * Each setter replaces one field, accepts any value including null for reference types,
         * and returns this so calls can be chained before build.
         */
        EnvBuilder name(String v) { name = v; return this; }
        EnvBuilder revision(long v) { revision = v; return this; }
        EnvBuilder dirty(boolean v) { dirty = v; return this; }
        EnvBuilder path(String v) { path = v; return this; }
        EnvBuilder clients(int v) { clients = v; return this; }
        EnvBuilder machineId(String v) { machineId = v; return this; }
        EnvBuilder material(String v) { material = v; return this; }
        EnvBuilder stock(Vec3 v) { stock = v; return this; }
        EnvBuilder clearance(double v) { clearance = v; return this; }
        EnvBuilder safeZ(double v) { safeZ = v; return this; }
        EnvBuilder stockColor(String v) { stockColor = v; return this; }
        EnvBuilder notes(String v) { notes = v; return this; }
        EnvBuilder entryStrategy(EntryStrategyDto v) { entryStrategy = v; return this; }
        EnvBuilder executionStrategy(String v) { executionStrategy = v; return this; }
        EnvBuilder optimization(OptimizationConfigDto v) { optimization = v; return this; }
        EnvBuilder autoGenerateToolpaths(boolean v) { autoGenerateToolpaths = v; return this; }
        EnvBuilder generationDebounceMs(long v) { generationDebounceMs = v; return this; }

        /**
         * Creates a new ProjectDto from the current field values; the builder stays usable, so
         * calling build twice yields two records with the same components.
         */
        ProjectDto build() {
            // Arguments must follow ProjectDto's component order; adjacent fields of the same
            // type, such as clearance and safeZ, would still compile if swapped but would land in
            // the wrong components.
            return new ProjectDto(id, name, path, revision, dirty, clients, subscribers,
                    machineId, material, stock, clearance, safeZ, stockColor, notes,
                    entryStrategy, executionStrategy, optimization,
                    autoGenerateToolpaths, generationDebounceMs);
        }
    }

    /**
     * Mutable mirror of OperationDto for copy-with updates of one operation.
     */
    static final class OpBuilder {
        /**
         * id and type are final and have no setters, so an operation's identity and kind never
         * change through this builder.
         */
        final String id; final String type;
        /**
         * effectiveEnabled is read-only here: changing enabled leaves the copied effectiveEnabled
         * exactly as it was in the source.
         */
        String name; boolean enabled; final boolean effectiveEnabled;
        /**
         * islands, properties and resolved hold the caller's list or map references; a setter
         * stores the given object without copying it.
         */
        String parentGroupId; String toolPresetId; PathRefDto edge; List<PathRefDto> islands;
        Map<String, Object> properties; Map<String, Object> resolved; TabsSpecDto tabs;
        /**
         * validation, like matchedPaths below, has no setter and reaches the new record as the
         * same list.
         */
        PathSelectorDto selector; final List<String> validation;
        Vec3 entryPoint; EntryStrategyDto opEntryStrategy;
        final List<PathRefDto> matchedPaths; boolean surfaceAttached;

        /**
         * Reads all components of o; the same ordering rule as for projects applies when
         * OperationDto gains a component.
         */
        OpBuilder(OperationDto o) {
            id = o.id(); type = o.type(); name = o.name(); enabled = o.enabled();
            effectiveEnabled = o.effectiveEnabled(); parentGroupId = o.parentGroupId();
            toolPresetId = o.toolPresetId(); edge = o.edge(); islands = o.islands();
            properties = o.properties(); resolved = o.resolved(); tabs = o.tabs();
            selector = o.selector(); validation = o.validation();
            entryPoint = o.entryPoint(); opEntryStrategy = o.opEntryStrategy();
            matchedPaths = o.matchedPaths(); surfaceAttached = o.surfaceAttached();
        }
        OpBuilder surfaceAttached(boolean v) { surfaceAttached = v; return this; }
        OpBuilder name(String v) { name = v; return this; }
        OpBuilder enabled(boolean v) { enabled = v; return this; }
        OpBuilder parentGroupId(String v) { parentGroupId = v; return this; }
        OpBuilder toolPresetId(String v) { toolPresetId = v; return this; }
        OpBuilder edge(PathRefDto v) { edge = v; return this; }
        OpBuilder islands(List<PathRefDto> v) { islands = v; return this; }
        OpBuilder properties(Map<String, Object> v) { properties = v; return this; }
        OpBuilder resolved(Map<String, Object> v) { resolved = v; return this; }
        OpBuilder tabs(TabsSpecDto v) { tabs = v; return this; }
        OpBuilder selector(PathSelectorDto v) { selector = v; return this; }
        OpBuilder entryPoint(Vec3 v) { entryPoint = v; return this; }
        OpBuilder opEntryStrategy(EntryStrategyDto v) { opEntryStrategy = v; return this; }

        /**
         * Builds a new OperationDto; arguments follow the record's component order.
         */
        OperationDto build() {
            return new OperationDto(id, type, name, enabled, effectiveEnabled, parentGroupId,
                    toolPresetId, edge, islands, properties, resolved, tabs, selector,
                    validation, entryPoint, opEntryStrategy, matchedPaths, surfaceAttached);
        }
    }

    /**
     * Mutable mirror of GroupDto; StateOps uses it to rebuild each group with recomputed childIds.
     */
    static final class GroupBuilder {
        final String id; final String type;
        /**
         * childIds is the field StateOps overwrites when it derives children from operation parent
         * links.
         */
        List<String> childIds; String toolPresetId;
        /**
         * The cutting parameters are boxed, so null is a distinct value that the copy keeps and
         * that setters can write.
         */
        Double hFeedRate; Double vFeedRate; Double depthOfCut; Double stepover;
        Integer rpm; String direction; String coolant; Double finishPass;
        Boolean springPass; Boolean clearShoulders;
        /**
         * expanded and autoOptimize are primitives and always carry a true or false value.
         */
        boolean expanded; boolean autoOptimize; EntryStrategyDto entryStrategy;

        /**
         * Copies every component of g, including nulls in the boxed fields.
         */
        GroupBuilder(GroupDto g) {
            id = g.id(); type = g.type(); childIds = g.childIds(); toolPresetId = g.toolPresetId();
            hFeedRate = g.hFeedRate(); vFeedRate = g.vFeedRate(); depthOfCut = g.depthOfCut();
            stepover = g.stepover(); rpm = g.rpm(); direction = g.direction();
            coolant = g.coolant(); finishPass = g.finishPass(); springPass = g.springPass();
            clearShoulders = g.clearShoulders(); expanded = g.expanded();
            autoOptimize = g.autoOptimize(); entryStrategy = g.entryStrategy();
        }
        GroupBuilder childIds(List<String> v) { childIds = v; return this; }
        GroupBuilder toolPresetId(String v) { toolPresetId = v; return this; }
        GroupBuilder hFeedRate(Double v) { hFeedRate = v; return this; }
        GroupBuilder vFeedRate(Double v) { vFeedRate = v; return this; }
        GroupBuilder depthOfCut(Double v) { depthOfCut = v; return this; }
        GroupBuilder stepover(Double v) { stepover = v; return this; }
        GroupBuilder rpm(Integer v) { rpm = v; return this; }
        GroupBuilder direction(String v) { direction = v; return this; }
        GroupBuilder coolant(String v) { coolant = v; return this; }
        GroupBuilder finishPass(Double v) { finishPass = v; return this; }
        GroupBuilder springPass(Boolean v) { springPass = v; return this; }
        GroupBuilder clearShoulders(Boolean v) { clearShoulders = v; return this; }
        GroupBuilder expanded(boolean v) { expanded = v; return this; }
        GroupBuilder autoOptimize(boolean v) { autoOptimize = v; return this; }
        GroupBuilder entryStrategy(EntryStrategyDto v) { entryStrategy = v; return this; }

        /**
         * Returns a new GroupDto with the current values; for example
         * group(g).childIds(List.of("a")).build() differs from g only in childIds.
         */
        GroupDto build() {
            return new GroupDto(id, type, childIds, toolPresetId, hFeedRate, vFeedRate,
                    depthOfCut, stepover, rpm, direction, coolant, finishPass, springPass,
                    clearShoulders, expanded, autoOptimize, entryStrategy);
        }
    }
}
