package ca.lanrazo.generative.product.box;

import ca.lanrazo.generative.geometry.Fillet;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;

/**
 * The tabbed lid — a plain plate with two tongues on each long edge.
 */
public final class Lid {

    private Lid() {}

    /**
     * The flat lid: a {@code bx} × {@code by} plate whose tongues stick out {@code t} past both
     * long edges, {@code tabInset} in from each end, with their outer corners rounded by
     * {@code rtab}.
     */
    public static Part cover(double bx, double by, double t, double slotW, double tabInset, double rtab, Grain grain) {
        double prot = t; // tongue stickout
        double hw = slotW / 2;
        // Tongue centres stand tabInset plus half the slot in from each end, so each tongue's
        // outer edge lies exactly tabInset from its end.
        double[] cx = { tabInset + hw, bx - tabInset - hw };
        Fillet.Path p = Fillet.path();
        p.corner(0, 0, 0);
        // -y edge, left to right
        for (double x : cx) p.corner(x - hw, 0, 0).corner(x - hw, -prot, rtab).corner(x + hw, -prot, rtab).corner(x + hw, 0, 0);
        p.corner(bx, 0, 0).corner(bx, by, 0);
        // +y edge, right to left
        for (int i = cx.length - 1; i >= 0; i--) {
            double x = cx[i];
            p.corner(x + hw, by, 0).corner(x + hw, by + prot, rtab).corner(x - hw, by + prot, rtab).corner(x - hw, by, 0);
        }
        p.corner(0, by, 0);
        return Part.of("cover", p.toPolygon(), grain, t);
    }

}
