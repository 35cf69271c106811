package ca.lanrazo.cam.project;

import ca.lanrazo.cam.gcode.ToolType;
import ca.lanrazo.cam.gcode.Toolpath;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.toolpath.CancelledException;
import ca.lanrazo.cam.toolpath.optimizer.OptimizationConfig;
import ca.lanrazo.cam.toolpath.plan.CuttingGroup;
import ca.lanrazo.cam.toolpath.plan.GroupOrderOptimizer;
import ca.lanrazo.cam.toolpath.plan.ToolpathPlanner;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one project's full toolpath-generation pipeline (collect enabled
 * operations → marked stock → group collection → planning → publish),
 * reporting progress and terminal status through the owning
 * {@link ProjectToolpathEngine}. The run uses the engine's package-private
 * progress / publish / cancellation / status hooks directly.
 */
final class ToolpathGenerationRun {
    private static final Logger LOG = LoggerFactory.getLogger(ToolpathGenerationRun.class);

    /** The engine that receives progress, status and results. */
    private final ProjectToolpathEngine engine;
    private final Project owner;

    ToolpathGenerationRun(ProjectToolpathEngine engine, Project owner) {
        this.engine = engine;
        this.owner = owner;
    }

    /**
     * The entire generation pipeline for the generation identified by
     * {@code gen}. Results ({@link Toolpath}, {@link ToolpathStats}, terminal
     * {@link GenerationStatus}) are published through the engine.
     */
    void execute(long gen) {
        // A stale scheduled task returns here without publishing anything, leaving the newer run's
        // state intact.
        if (!engine.claimRun(gen)) return;
        try {
            engine.reportStatus(GenerationStatus.COLLECTING_OPERATIONS, null);
            List<Operation> enabledOps = collectEnabledOperations();

            // With no usable operations the run still completes, publishing empty results instead
            // of failing.
            if (enabledOps.isEmpty()) {
                engine.updateToolpath(null);
                engine.updateStats(null);
                // No cancellation check precedes this, so an empty run reports COMPLETE even if it
                // was superseded in the meantime.
                engine.reportStatus(GenerationStatus.COMPLETE, null);
                return;
            }

            // Step 1: Create and mark stock volume
            engine.reportStatus(GenerationStatus.CREATING_STOCK_VOLUME, null);
            engine.checkCancelled(gen);
            StockVolume stockVolume = createStockVolume();
            markVolumes(stockVolume, enabledOps, gen);
            engine.checkCancelled(gen);

            // Step 2: Get each operation's groups and flatten into a single list of cutting groups.
            List<CuttingGroup> allGroups = collectGroups(enabledOps, gen);

            engine.reportStatus(GenerationStatus.PLANNING_TOOLPATH, null);
            engine.checkCancelled(gen);

            // Step 3: Create the planner and plan; the planner may publish
            // intermediate toolpaths through engine.updateToolpath.
            ToolpathPlanner planner = newPlanner(stockVolume, enabledOps);
            Toolpath toolpath = planToolpath(planner, allGroups, gen);
            // Publish the final toolpath.
            engine.updateToolpath(toolpath);

            // Stats are published after the toolpath, so listeners reacting to the stats event
            // already see the final toolpath.
            publishStats(toolpath, stockVolume, planner, gen);

            engine.reportStatus(GenerationStatus.COMPLETE, null);

        } catch (CancelledException e) {
            // Drop any partial results so nothing from a cancelled run remains.
            engine.updateToolpath(null);
            // Clearing the stats also clears the simulated stock.
            engine.updateStats(null);
            engine.reportStatus(GenerationStatus.CANCELLED, null);
        } catch (Exception e) {
            // Clear engine state on failure so stale output does not
            // mislead the viewer, simulation, and export UI.
            LOG.error("Toolpath generation failed", e);
            engine.updateToolpath(null);
            engine.updateStats(null);
            engine.reportStatus(GenerationStatus.FAILED, e);
        }
    }

    /**
     * Iterates {@link Project#getOperations()} and returns those that should
     * contribute to the current generation: the operation must be
     * {@linkplain Operation#isEnabled() enabled}, and either
     * must be an {@link OperationGroup} or resolve through its tool preset to
     * a tool that exists in the project's tool library.
     */
    private List<Operation> collectEnabledOperations() {
        List<Operation> enabledOps = new ArrayList<>();
        for (Operation op : owner.getOperations()) {
            if (!op.isEnabled()) continue;
            if (op instanceof OperationGroup) {
                enabledOps.add(op);
                continue;
            }
            UUID presetId = op.getEffectiveToolPresetId();
            // An operation without a resolvable preset, or whose preset names a tool missing from
            // the library, is silently skipped instead of failing the run.
            if (presetId == null) continue;
            ToolPreset preset = owner.presets().get(presetId);
            if (preset == null) continue;
            if (owner.tools().get(preset.getToolId()) != null) {
                enabledOps.add(op);
            }
        }
        return enabledOps;
    }

    /**
     * Builds the stock volume for the current generation, extended by an XY
     * margin, and fills the stock box — {@code (0,0)} to {@code (sx,sy)}
     * horizontally and {@code [-sz, 0]} vertically.
     */
    private StockVolume createStockVolume() {
        Point3D stock = owner.getStock();
        double sx = stock.x(), sy = stock.y(), sz = stock.z();
        double voxelResolution = GenerationGeometry.effectiveVoxelResolution(owner);
        double xyMargin = GenerationGeometry.stockXyMargin(owner, voxelResolution);
        // The grid spans the margin around the stock, but only the stock box itself is filled, so
        // the margin cells keep the state passed to the constructor.
        StockVolume stockVolume = new StockVolume(-xyMargin, -xyMargin, -sz,
                sx + xyMargin, sy + xyMargin, 0,
                voxelResolution, (byte) 0);

        Volume fullStock = stockVolume.box(0, 0, -sz, sx, sy, 0);
        stockVolume.fill(fullStock, Project.MATERIAL);
        return stockVolume;
    }

    /**
     * Marks every leaf operation into {@code stockVolume}, reporting
     * per-operation {@link GenerationStatus#MARKING_VOLUMES} ticks, then sets
     * bit 4 on plain stock cells next to cells flagged for removal (bit 2) and
     * on removal cells bordering non-removal cells, and compacts the volume.
     */
    private void markVolumes(StockVolume stockVolume, List<Operation> enabledOps, long gen) {
        List<Operation> leafOps = GenerationGeometry.leafOperations(enabledOps);
        int leafTotal = leafOps.size();
        for (int i = 0; i < leafTotal; i++) {
            engine.checkCancelled(gen);
            Operation op = leafOps.get(i);
            engine.reportProgress(new GenerationProgress(
                    GenerationStatus.MARKING_VOLUMES, op.getName(), i + 1, leafTotal));
            GenerationGeometry.markOperationVolume(op, stockVolume);
        }

        Point3D stock = owner.getStock();
        Volume fullStock = stockVolume.box(0, 0, -stock.z(), stock.x(), stock.y(), 0);
        // The first pass flags plain stock (state 1) that touches any of the 26 neighbours marked
        // for removal (bit 2).
        stockVolume.updateByNeighbor(fullStock,
                state -> state == 1,
                n -> n.anyMatch26(state -> (state & 2) != 0),
                state -> (byte) (state | 4),
                state -> (state & 2) != 0,
                true
        );

        // The second pass flags removal cells that touch a non-removal cell, so bit 4 ends up on
        // both sides of the boundary.
        stockVolume.updateByNeighbor(fullStock,
                state -> (state & 2) != 0,
                n -> n.anyMatch26(state -> (state & 2) == 0),
                state -> (byte) (state | 4),
                null,
                true
        );
        // Compaction runs only after both neighbour passes, which read the uncompacted cells.
        stockVolume.compact();
    }

    /**
     * Concatenates the cutting groups from every enabled operation into a
     * single list, reporting {@link GenerationStatus#PREPARING_PATHS} ticks.
     * {@link OperationGroup} containers receive a cancellation check to poll
     * while collecting their groups.
     */
    private List<CuttingGroup> collectGroups(List<Operation> enabledOps, long gen) {
        Runnable cancelCheck = () -> engine.checkCancelled(gen);
        List<CuttingGroup> allGroups = new ArrayList<>();
        int total = enabledOps.size();
        for (int i = 0; i < total; i++) {
            engine.checkCancelled(gen);
            Operation op = enabledOps.get(i);
            engine.reportProgress(new GenerationProgress(
                    GenerationStatus.PREPARING_PATHS, op.getName(), i + 1, total));
            if (op instanceof OperationGroup group) {
                // Only groups receive the cancellation callback, so a long group expansion can
                // stop mid-way; plain operations are polled between items only.
                allGroups.addAll(group.getPathGroups(cancelCheck));
            } else {
                allGroups.addAll(op.getPathGroups());
            }
        }
        return allGroups;
    }

    /**
     * Creates a new planner with the stock and the project's safe Z-height,
     * applying redundant-cut skipping, collinear merging and collinear
     * tolerance from the project's {@link Project#getOptimizationConfig()}.
     *
     * <p>The {@link ToolType} passed to the planner is inferred from the
     * enabled operations — see {@link GenerationGeometry#inferToolType}.</p>
     */
    private ToolpathPlanner newPlanner(StockVolume stockVolume, List<Operation> enabledOps) {
        ToolType toolType = GenerationGeometry.inferToolType(owner, enabledOps);

        OptimizationConfig optConfig = owner.getOptimizationConfig();
        return new ToolpathPlanner(owner.getSafeZ(), stockVolume,
                Project.MATERIAL,
                Project.MARKED,
                owner.getMachine(),
                toolType
        )
                .setSkipRedundantCuts(optConfig.isRedundantMoveEnabled())
                .setCollinearMergeEnabled(optConfig.isCollinearMergeEnabled())
                .setCollinearTolerance(optConfig.getCollinearTolerance());
    }

    /**
     * Plans the toolpath from the origin at safe Z. Cutting groups are
     * reordered across operations only when the project enables
     * cross-operation ordering.
     */
    private Toolpath planToolpath(ToolpathPlanner planner, List<CuttingGroup> allGroups, long gen) {
        Point3D startPos = new Point3D(0, 0, owner.getSafeZ());
        List<CuttingGroup> groups = allGroups;
        if (owner.getOptimizationConfig().isCrossOperationOrderingEnabled()) {
            // Without cross-operation ordering, groups keep the operation list order.
            groups = GroupOrderOptimizer.optimize(groups, startPos);
        }
        return planner.plan(groups,
                startPos,
                engine::updateToolpath,
                () -> engine.checkCancelled(gen),
                (current, groupTotal) -> engine.reportProgress(new GenerationProgress(
                        GenerationStatus.PLANNING_TOOLPATH, null, current.intValue(), groupTotal.intValue())));
    }

    /**
     * Derives {@link ToolpathStats} from the freshly-planned toolpath and the
     * stock that the {@linkplain #markVolumes(StockVolume, List, long) markVolumes}
     * pass marked, then publishes the carved {@link StockVolume} and the stats.
     */
    private void publishStats(Toolpath toolpath, StockVolume stockVolume, ToolpathPlanner planner, long gen) {
        engine.reportStatus(GenerationStatus.COMPUTING_STATS, null);
        engine.checkCancelled(gen);
        ToolpathStats stats = ToolpathStats.compute(toolpath, stockVolume,
                owner.getStock(), owner.getMachine(), Project.MARKED,
                Project.MATERIAL, planner.getOvercutVoxelCount());
        // Compaction runs after the stats are computed, which read the stock as planning left it.
        stockVolume.compact();
        // Stock is stored before updateStats, so a listener on the stats event finds the matching
        // simulated stock.
        engine.publishSimulatedStock(stockVolume);
        engine.updateStats(stats);
    }
}
