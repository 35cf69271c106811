/*
 * Round-trips a whole project through the project store's file and compares what comes back. The
 * main test builds a project with a machine, stock, optimisation settings, a tool and preset, a
 * transformed part with nested path groups, and one operation of each type the store's registry
 * lists. It saves to a temporary file and loads with a fresh store. Most comparisons go through
 * scalars, which reflects over public getters, so a new simple property is compared without
 * editing the test; tabs, islands, origin ids and group children get their own assertions.
 */
package ca.lanrazo.cam.persistence.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.BasePart;
import ca.lanrazo.cam.geometry.BasePath;
import ca.lanrazo.cam.geometry.LineSegment;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathGroup;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.geometry.TransformPart;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.operation.chamfer.ChamferOperation;
import ca.lanrazo.cam.operation.chamfer.ChamferSide;
import ca.lanrazo.cam.operation.contour.ContourOperation;
import ca.lanrazo.cam.operation.contour.ContourSide;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.operation.drill.DrillOperation;
import ca.lanrazo.cam.operation.engrave.image.DitherMethod;
import ca.lanrazo.cam.operation.laser.LaserContourOperation;
import ca.lanrazo.cam.operation.laser.LaserEngraveOperation;
import ca.lanrazo.cam.operation.laser.LaserFillOperation;
import ca.lanrazo.cam.operation.laser.LaserHalftoneOperation;
import ca.lanrazo.cam.operation.laser.LaserRasterOperation;
import ca.lanrazo.cam.operation.laser.LaserStipplingOperation;
import ca.lanrazo.cam.operation.pocket.BaseClearingOperation;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingOrder;
import ca.lanrazo.cam.operation.pocket.clearing.ZigZagClearingStrategy;
import ca.lanrazo.cam.operation.surface.SurfaceFinishOperation;
import ca.lanrazo.cam.operation.surface.SurfaceRoughingOperation;
import ca.lanrazo.cam.operation.vcarve.VCarveOperation;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.RampEntry;
import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.polygon.ExecutionStrategy;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectStoreTest {

    @TempDir
    java.nio.file.Path dir;

    @Test
    void savedProjectLoadsBackWhole() throws Exception {
        ProjectStore store = new ProjectStore();
        // Each of these positional values is compared after load through scalars(machine), so a
        // field the save drops shows up as a mismatch under its getter name.
        BaseMachine machine = new BaseMachine(UUID.randomUUID(), "Mill", 1000, 24000, 4000.0, 2000.0,
                new Point3D(400, 300, 80), true, 1.5, CoolantConfig.MIST, null, true, true, false,
                GCodeDialect.LINUXCNC, 500.0, 400.0, 200.0, 0.25);
        Project project = new Project("Job", "Plywood", machine, new Point3D(100, 80, 12));
        project.setSafeZ(8);
        project.setClearance(4);
        project.setNotes("two passes");
        project.setStockColor("#aabbcc");
        project.setEntryStrategy(new RampEntry(5.0));
        // The loaded execution strategy is only checked for being the common-pool variant.
        project.setExecutionStrategy(ExecutionStrategy.commonPool());
        OptimizationConfig oc = OptimizationConfig.defaults();
        oc.setArcFitEnabled(false);
        oc.setVoxelResolution(0.5);
        project.setOptimizationConfig(oc);

        FlatEndmill tool = new FlatEndmill(UUID.randomUUID(), "3mm", 3.0, 12.0, 3.0, 2);
        tool.setToolNumber(4);
        // Origin ids are compared by their own assertion after load rather than through scalars.
        tool.addOriginId(UUID.randomUUID());
        // The tool is never added to the project on its own; the assertions below still expect it
        // in the loaded project's tools, reached through this preset.
        BaseToolPreset preset = new BaseToolPreset(UUID.randomUUID(), "Ply", tool, "Plywood");
        preset.setHFeedRate(1000.0);
        preset.setVFeedRate(300.0);
        preset.setEntryStrategy(new RampEntry(2.0));
        project.presets().add(preset);

        // A closed square carrying an attribute map and an open single-arc path; describe compares
        // their ids, names, closure, attributes and segment endpoints after load.
        BasePath square = new BasePath(UUID.randomUUID(), "square", List.of(
                line(0, 0, 40, 0), line(40, 0, 40, 40), line(40, 40, 0, 40), line(0, 40, 0, 0)),
                true, Map.of("layer", "cut"));
        BasePath arc = new BasePath(UUID.randomUUID(), "arc", List.of(
                new ArcSegment(new Point3D(10, 20), new Point3D(30, 20), new Point3D(20, 20), true)), false);
        BasePart base = new BasePart(UUID.randomUUID(), "Panel", new TreeSet<Path>(List.of(square, arc)));
        PathGroup group = new PathGroup(UUID.randomUUID(), "outer");
        group.addPath(square.getId());
        PathGroup child = new PathGroup(UUID.randomUUID(), "inner");
        child.addPath(arc.getId());
        // Nesting one group under another checks that child groups keep their path ids, not only
        // top-level ones.
        group.addChild(child);
        base.addPathGroup(group);
        // The saved part is a transform wrapping the base part, so the load must rebuild both the
        // wrapper and the base it refers to.
        project.addPart(new TransformPart(base, "Move", 10, 5, 1, 0, ca.lanrazo.cam.geometry.Pivot.center()));

        // One operation of every registered type, each with common and type-specific settings.
        List<Operation> ops = new ArrayList<>();
        // Iterating the registry's discriminators pulls a newly registered operation type into
        // this round trip with no test change; every such type needs a public (UUID, String, Path,
        // List) constructor, or getConstructor throws and the test fails.
        for (String type : store.getRegistry().discriminatorsFor(Operation.class)) {
            // The discriminator also becomes the operation's name, which is the message of the
            // per-operation scalars assertion below, so a failure names the type.
            BaseOperation op = (BaseOperation) store.getRegistry().resolve(Operation.class, type)
                    .getConstructor(UUID.class, String.class, Path.class, List.class)
                    .newInstance(UUID.randomUUID(), type, square, List.of());
            // The arc path's id is used as the island.
            configure(op, preset.getId(), arc.getId());
            ops.add(op);
        }
        // The first operation goes inside a disabled group with its own feed rate, the rest sit at
        // top level; the group is one top-level entry standing in for that one operation, so the
        // top-level count still equals ops.size().
        OperationGroup opGroup = new OperationGroup(UUID.randomUUID(), "Roughing", true, false);
        opGroup.setHFeedRate(555.0);
        opGroup.setEnabled(false);
        opGroup.addOperation(ops.get(0));
        project.addOperation(opGroup);
        ops.subList(1, ops.size()).forEach(project::addOperation);

        File file = dir.resolve("job.mcam").toFile();
        store.save(project, file);
        // A new store reads the file, so nothing held by the saving store can make the load look
        // right.
        Project back = new ProjectStore().load(file);

        assertEquals(scalars(project), scalars(back));
        assertEquals(scalars(project.getOptimizationConfig()), scalars(back.getOptimizationConfig()));
        assertEquals(5.0, assertInstanceOf(RampEntry.class, back.getEntryStrategy()).getRampAngle());
        assertInstanceOf(ExecutionStrategy.CommonPool.class, back.getExecutionStrategy());
        assertEquals(scalars(machine), scalars(back.getMachine()));
        // Tool and preset are looked up by id in the loaded project's collections.
        assertEquals(scalars(tool), scalars(back.tools().get(tool.getId())));
        assertEquals(tool.getOriginIds(), back.tools().get(tool.getId()).getOriginIds());
        BaseToolPreset presetBack = (BaseToolPreset) back.presets().get(preset.getId());
        assertEquals(scalars(preset), scalars(presetBack));
        assertEquals(2.0, assertInstanceOf(RampEntry.class, presetBack.getEntryStrategy()).getRampAngle());

        TransformPart partBack = assertInstanceOf(TransformPart.class, back.getParts().iterator().next());
        assertEquals(scalars(project.getParts().iterator().next()), scalars(partBack));
        Part baseBack = partBack.getBase();
        // Source paths are compared as flattened strings from describe.
        assertEquals(describe(base.getSourcePaths()), describe(baseBack.getSourcePaths()));
        PathGroup groupBack = baseBack.getPathGroups().get(0);
        assertEquals(List.of(square.getId()), groupBack.getPathIds());
        assertEquals(List.of(arc.getId()), groupBack.getChildren().get(0).getPathIds());

        OperationGroup groupBackOp = assertInstanceOf(OperationGroup.class, back.getOperations().get(0));
        assertEquals(scalars(opGroup), scalars(groupBackOp));
        // The grouped operation must come back as the group's child, with the same id.
        assertEquals(ops.get(0).getId(), groupBackOp.getChildren().get(0).getId());
        assertEquals(ops.size(), back.getOperations().size());
        for (Operation op : ops) {
            // Operations are found by id, including the one nested in the group, since ops.get(0)
            // lives only there.
            Operation opBack = back.getOperation(op.getId()).orElseThrow();
            assertEquals(op.getClass(), opBack.getClass());
            assertEquals(scalars(op), scalars(opBack), op.getName());
            assertEquals(op.getIslandIds(), opBack.getIslandIds());
            assertEquals(((BaseOperation) op).getEntryPoint(), ((BaseOperation) opBack).getEntryPoint());
            // Tabs are not one of the simple types scalars collects, so they are compared with
            // equals here.
            if (op instanceof ContourOperation c) assertEquals(c.getTabs(), ((ContourOperation) opBack).getTabs());
            if (op instanceof LaserContourOperation c) {
                assertEquals(c.getTabs(), ((LaserContourOperation) opBack).getTabs());
            }
            if (op instanceof BaseClearingOperation c) {
                // Only the clearing strategy's class is checked; its own settings are not
                // compared.
                assertInstanceOf(ZigZagClearingStrategy.class, ((BaseClearingOperation) opBack).getClearingStrategy());
            }
        }
    }

    @Test
    void missingFileIsAnError() {
        // A missing file is expected to fail with SQLException, the error of the database layer
        // the store reads through, not an I/O exception.
        assertThrows(java.sql.SQLException.class,
                () -> new ProjectStore().load(dir.resolve("none.mcam").toFile()));
    }

    /**
     * Sets the shared settings on each operation, then type-specific ones through a pattern
     * switch; a type with no case falls to default and is compared on its shared settings only.
     */
    private static void configure(BaseOperation op, UUID presetId, UUID islandId) {
        op.setToolPresetId(presetId);
        op.setHFeedRate(777.0);
        op.setDepthOfCut(1.25);
        op.setStartDepth(-0.5);
        op.setEndDepth(-3.0);
        op.setRpm(12345);
        op.setDirection(CutDirection.CONVENTIONAL);
        op.setCoolant(Coolant.MIST);
        op.setOpEntryStrategy(new RampEntry(7.0));
        op.setSpringPass(true);
        op.setEntryPoint(new Point3D(1, 2));
        // Islands are added only where the operation supports them.
        if (op.supportsIslands()) op.addIslandId(islandId);
        // A case for a supertype such as BaseClearingOperation catches each of its subtypes, and
        // Java rejects a subtype case placed after its supertype, so case order must keep narrower
        // types first.
        switch (op) {
            case ContourOperation c -> {
                c.setSide(ContourSide.INSIDE);
                c.setOffset(0.3);
                c.setTabs(Tabs.auto(3, 4, 1));
            }
            case LaserContourOperation lc -> {
                lc.setPower(500);
                lc.setNumPasses(2);
                lc.setSide(ContourSide.INSIDE);
                lc.setTabs(Tabs.manual(List.of(new Point3D(1, 0, 0)), 2, 1));
            }
            case BaseClearingOperation c -> {
                c.setClearingStrategy(new ZigZagClearingStrategy());
                c.setClearingAngle(30.0);
                c.setClearingOrder(ClearingOrder.OUTSIDE_IN);
            }
            case ChamferOperation c -> {
                c.setChamferDepth(1.5);
                c.setSide(ChamferSide.INSIDE);
            }
            case DrillOperation d -> d.setPeckDepth(0.8);
            case VCarveOperation v -> {
                v.setFlatBottom(true);
                v.setMaxZRaise(0.4);
            }
            case LaserEngraveOperation le -> {
                le.setPower(300);
                le.setNumPasses(3);
            }
            case LaserFillOperation f -> {
                f.setHatchAngle(45.0);
                f.setLineSpacing(0.2);
            }
            case LaserHalftoneOperation h -> {
                h.setDpmm(8.0);
                h.setDitherMethod(DitherMethod.ATKINSON);
            }
            case LaserRasterOperation r -> {
                r.setMinPower(10);
                r.setMaxPower(900);
            }
            case LaserStipplingOperation s -> s.setSeed(42L);
            case SurfaceRoughingOperation r -> r.setSliceStep(0.7);
            case SurfaceFinishOperation f -> {
                f.setScanAlongX(false);
                f.setScallopHeight(0.05);
            }
            default -> { }
        }
    }

    private static PathSegment line(double x0, double y0, double x1, double y1) {
        return new LineSegment(new Point3D(x0, y0), new Point3D(x1, y1));
    }

    /**
     * Flattens paths into comparable strings: one entry per path with id, name, closure and
     * attributes, followed by one per segment with its class name and endpoints.
     */
    private static List<String> describe(Iterable<Path> paths) {
        List<String> out = new ArrayList<>();
        for (Path p : paths) {
            out.add(p.getId() + " " + p.getName() + " " + p.isClosed() + " " + p.getAttributes());
            for (PathSegment s : p.getSegments()) {
                out.add(s.getClass().getSimpleName() + " " + s.start() + " " + s.end());
            }
        }
        return out;
    }

    /** Every public no-argument getter with a simple value type, by name. */
    static Map<String, Object> scalars(Object o) {
        // A TreeMap sorts by getter name, so two maps compare equal whatever order getMethods
        // returns, and a failure lists properties alphabetically.
        Map<String, Object> out = new TreeMap<>();
        // getMethods returns public methods including inherited ones, so getters declared on
        // superclasses, such as the shared operation settings, are collected too.
        for (Method m : o.getClass().getMethods()) {
            String n = m.getName();
            Class<?> t = m.getReturnType();
            // Only these return types are collected; collections and other nested objects are
            // skipped and need their own assertions.
            boolean simple = t.isPrimitive() || t.isEnum() || Number.class.isAssignableFrom(t)
                    || t == Boolean.class || t == String.class || t == UUID.class || t == Point3D.class;
            // getClass starts with "get" but returns Class, which is not simple, so it is skipped;
            // static methods and ones taking arguments are skipped as well.
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || t == void.class || !simple
                    || !(n.startsWith("get") || n.startsWith("is") || n.startsWith("supports"))) {
                continue;
            }
            try {
                // A getter that throws is recorded by exception name, so both sides must throw the
                // same exception type for the maps to match, instead of the test aborting.
                out.put(n, m.invoke(o));
            } catch (ReflectiveOperationException | RuntimeException e) {
                out.put(n, "threw " + e.getClass().getSimpleName());
            }
        }
        return out;
    }
}
