/*
 * Holds an optional set of cutting parameters for a tool preset, where each component is null when
 * it was never set. Values are filled in through a mutable Builder whose setters each set one
 * field and return the same builder for chaining. build() copies the builder's current field
 * values into a new immutable record, so later setter calls do not change records already built.
 */
package ca.lanrazo.cam.tools;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.operation.CutDirection;

import javax.annotation.Nullable;

/**
 * Boxed types let a null component mean "not set"; callers must check for null before unboxing,
 * since unboxing a null Double, Integer or Boolean throws NullPointerException.
 */
public record PresetParameters(
        @Nullable Double hFeedRate,
        @Nullable Double vFeedRate,
        @Nullable Double depthOfCut,
        @Nullable Double stepover,
        @Nullable Integer rpm,
        @Nullable CutDirection direction,
        @Nullable Double finishPass,
        @Nullable Boolean springPass,
        @Nullable Boolean clearShoulders,
        @Nullable Coolant coolant
) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields are plain mutable state with no locking, and one builder can be reused, so values set
     * before one build() carry into every later build().
     */
    public static final class Builder {
        @Nullable private Double hFeedRate;
        @Nullable private Double vFeedRate;
        @Nullable private Double depthOfCut;
        @Nullable private Double stepover;
        @Nullable private Integer rpm;
        @Nullable private CutDirection direction;
        @Nullable private Double finishPass;
        @Nullable private Boolean springPass;
        @Nullable private Boolean clearShoulders;
        @Nullable private Coolant coolant;

        /**
         * Setters take primitives, so a field can be set but never cleared back to null; any field
         * whose setter is not called stays null in the built record.
         */
        public Builder hFeedRate(double hFeedRate) {
            this.hFeedRate = hFeedRate;
            return this;
        }

        public Builder vFeedRate(double vFeedRate) {
            this.vFeedRate = vFeedRate;
            return this;
        }

        public Builder depthOfCut(double depthOfCut) {
            this.depthOfCut = depthOfCut;
            return this;
        }

        public Builder stepover(double stepover) {
            this.stepover = stepover;
            return this;
        }

        public Builder rpm(int rpm) {
            this.rpm = rpm;
            return this;
        }

        public Builder direction(CutDirection direction) {
            this.direction = direction;
            return this;
        }

        public Builder finishPass(double finishPass) {
            this.finishPass = finishPass;
            return this;
        }

        public Builder springPass(boolean springPass) {
            this.springPass = springPass;
            return this;
        }

        public Builder clearShoulders(boolean clearShoulders) {
            this.clearShoulders = clearShoulders;
            return this;
        }

        public Builder coolant(Coolant coolant) {
            this.coolant = coolant;
            return this;
        }

        public PresetParameters build() {
            return new PresetParameters(
                    hFeedRate, vFeedRate, depthOfCut, stepover, rpm,
                    direction, finishPass, springPass, clearShoulders, coolant
            );
        }
    }
}
