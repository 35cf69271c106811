/*
 * Collects every value a clearing build needs into one ClearingParams and fails fast with
 * IllegalStateException on invalid input. It fails on a missing or empty shape, a missing tool
 * preset or tool, a missing end depth, depth of cut or feed rate, and a depth of cut that is zero
 * or negative. Required values go through require, while optional ones take defaults through
 * orDefault: start depth 0, finish pass 0, micro-retract 0.1 and stepover fraction 0.5. Safe Z and
 * clearance come from the project, or 30 and 15 without one. resolveStrategy writes the order and
 * angle onto the strategy it returns, which can be the instance stored on the operation.
 */
package ca.lanrazo.cam.operation.pocket;

import ca.lanrazo.cam.operation.pocket.clearing.ClearingOrder;
import ca.lanrazo.cam.operation.pocket.clearing.ClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.LineClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.OffsetClearingStrategy;
import ca.lanrazo.cam.operation.pocket.clearing.ZigZagClearingStrategy;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.PolygonSet;

/// Resolves the parameter set used by a clearing-based [BaseClearingOperation]
/// from the operation's overridable state plus the surrounding project's
/// fallbacks (safe Z, clearance) and the [ToolPreset]-selected [Tool].
final class ClearingParamsResolver {

    private ClearingParamsResolver() {
    }

    static BaseClearingOperation.ClearingParams resolve(BaseClearingOperation op) {
        PolygonSet clearingShape = op.getClearingShape();
        // The shape is checked before anything else, so a shapeless operation fails before any
        // tool or depth checks.
        if (clearingShape == null || clearingShape.isEmpty()) {
            throw new IllegalStateException("No valid clearing shape defined");
        }

        ClearingStrategy strategy = resolveStrategy(op);

        // The tool is resolved before the depth checks, so a missing preset is reported ahead of a
        // missing end depth.
        Tool tool = resolveTool(op);
        Double endDepthVal = op.resolveEndDepthValue();
        // Example: an end depth of -3 samples the width at height 3. The fallback to 0 only avoids
        // unboxing null here, since a null end depth still fails at the require below.
        double toolWidth = tool.getWidthAtHeight(endDepthVal != null ? -endDepthVal : 0);

        // The entry strategy falls back to the project's strategy and may stay null when neither
        // is set.
        EntryStrategy entryStrategy = op.resolveEntryStrategyValue();
        if (entryStrategy == null && op.getProject() != null) {
            entryStrategy = op.getProject().getEntryStrategy();
        }

        double startDepth = orDefault(op.resolveStartDepthValue(), 0.0);
        double endDepth = require(op.resolveEndDepthValue(), "End depth must be specified");
        double depthOfCut = require(op.resolveDepthOfCutValue(), "Depth of cut must be specified");
        if (depthOfCut <= 0) {
            throw new IllegalStateException("Depth of cut must be specified and positive");
        }
        double hFeedRate = require(op.resolveHFeedRateValue(), "Horizontal feed rate must be specified");
        double vFeedRate = require(op.resolveVFeedRateValue(), "Vertical feed rate must be specified");
        double finishPass = orDefault(op.resolveFinishPassValue(), 0.0);
        double microRetract = orDefault(op.getMicroRetract(), 0.1);
        // The stored stepover is the fraction times the width at the end depth. For example, a
        // fraction of 0.5 with a width of 6 gives a stepover of 3.
        double stepoverFraction = orDefault(op.resolveStepoverValue(), 0.5);

        // springPass is true only for Boolean.TRUE, so a null resolved value counts as false.
        return new BaseClearingOperation.ClearingParams(
                tool,
                clearingShape,
                op.getClearingEdge(),
                op.getClearingIslands(),
                strategy,
                toolWidth,
                stepoverFraction,
                toolWidth * stepoverFraction,
                startDepth,
                endDepth,
                depthOfCut,
                hFeedRate,
                vFeedRate,
                entryStrategy,
                finishPass,
                Boolean.TRUE.equals(op.resolveSpringPassValue()),
                op.getProject() != null ? op.getProject().getSafeZ() : 30.0,
                op.getProject() != null ? op.getProject().getClearance() : 15.0,
                microRetract
        );
    }

    /// Returns the operation's configured clearing strategy when set, applying any
    /// operation-supplied parameters (angle, clearing order) onto it. Falls back
    /// to a strategy synthesized from the operation's
    /// [ClearingPattern] when none is configured.
    ///
    /// When no angle is set on the operation, the strategy keeps its own angle;
    /// an offset strategy without a configured order gets OUTSIDE_IN.
    private static ClearingStrategy resolveStrategy(BaseClearingOperation op) {
        // The operation's own strategy instance is returned and mutated below. Only when none is
        // set is a fresh instance built from the pattern, which defaults to OFFSET.
        ClearingStrategy strategy = op.getClearingStrategy();
        if (strategy == null) {
            strategy = BaseClearingOperation.strategyFor(op.resolveClearingPatternValue());
        }

        ClearingOrder order = op.getClearingOrder();
        // An offset strategy always gets an order written, OUTSIDE_IN when none is configured, and
        // this replaces any order the instance already held.
        if (strategy instanceof OffsetClearingStrategy offset) {
            offset.setClearingOrder(order != null ? order : ClearingOrder.OUTSIDE_IN);
        }

        Double angle = op.getClearingAngle();
        // Without an operation angle, a line or zigzag strategy keeps whatever angle it already
        // has.
        if (angle != null) {
            switch (strategy) {
                case LineClearingStrategy l -> l.setAngle(angle);
                case ZigZagClearingStrategy z -> z.setAngle(angle);
                default -> { /* offset ignores angle */ }
            }
        }
        return strategy;
    }

    private static Tool resolveTool(BaseClearingOperation op) {
        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null) throw new IllegalStateException("No tool preset assigned");
        // The tool is looked up in the project's tool table by the preset's tool id.
        var tool = op.getProject().tools().get(preset.getToolId());
        if (tool == null) throw new IllegalStateException("Tool preset has no tool assigned");
        return tool;
    }

    private static double require(Double value, String message) {
        if (value == null) throw new IllegalStateException(message);
        return value;
    }

    private static double orDefault(Double value, double fallback) {
        return value != null ? value : fallback;
    }
}
