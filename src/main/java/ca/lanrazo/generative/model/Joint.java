package ca.lanrazo.generative.model;

/**
 * A function that modifies two existing parts to create a joint between them —
 * the dado set-off, the bridle mortise/tenon, the finger joint, the spline slot.
 */
@FunctionalInterface
public interface Joint {
    /**
     * Both parts come back together because a joint changes each side.
     */
    PartPair apply(Part a, Part b);
}
