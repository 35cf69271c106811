package ca.lanrazo.tenon.ui.decal;

/**
 * A decal's fit box in part millimetres, plus the quarter turns applied to the contents — pure.
 *
 * <p>Coordinates are the box centre, as {@code Decal} stores them, with Y up. The turns are stored
 * normalised to {@code 0..3}.
 */
public record DecalPlacement(double x, double y, double width, double height, int quarterTurns) {

    public DecalPlacement {
        // Zero or negative sizes are rejected so footprints and clamping always have positive
        // extents.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("fit box must be positive: " + width + "x" + height);
        }
        // floorMod keeps the turns in 0..3 even for negatives: -1 becomes 3, 5 becomes 1.
        quarterTurns = Math.floorMod(quarterTurns, 4);
    }

    /** Whether the turns swap the axes the fit box falls along. */
    private boolean sideways() {
        // Odd turns swap width and height: a 20×10 box at one turn lands 10 wide and 20 tall.
        return quarterTurns % 2 != 0;
    }

    /** The fit box's width as it lands, after the turns. */
    public double footprintWidth() {
        return sideways() ? height : width;
    }

    /** The fit box's height as it lands, after the turns. */
    public double footprintHeight() {
        return sideways() ? width : height;
    }

    /** The part-mm X the footprint's left edge lands on. */
    public double minX() {
        return x - footprintWidth() / 2;
    }

    /** The part-mm Y the footprint's bottom edge lands on, with Y up. */
    public double minY() {
        return y - footprintHeight() / 2;
    }

    /** The mark moved so its centre lands at {@code (x, y)} — the contents keep their turns. */
    public DecalPlacement movedTo(double x, double y) {
        return new DecalPlacement(x, y, width, height, quarterTurns);
    }

    /** The fit box resized about its centre. */
    public DecalPlacement resizedTo(double width, double height) {
        return new DecalPlacement(x, y, width, height, quarterTurns);
    }

    /** The contents turned a quarter right about the centre; the box keeps the dimensions the user drew. */
    public DecalPlacement turnedRight() {
        // Four right turns come back to 0 through the normalisation in the constructor.
        return new DecalPlacement(x, y, width, height, quarterTurns + 1);
    }

    /**
     * The mark pulled back inside the part. Where the footprint is at least as large as the part along
     * an axis there is nowhere to put it: it is centred, the best the geometry allows.
     */
    public DecalPlacement clampedTo(double partWidth, double partHeight) {
        double cx = clampCentre(x, footprintWidth(), partWidth);
        double cy = clampCentre(y, footprintHeight(), partHeight);
        return movedTo(cx, cy);
    }

    private static double clampCentre(double centre, double footprint, double extent) {
        // An equal footprint also centres, which is the only position that fits exactly.
        if (footprint >= extent) {
            return extent / 2;
        }
        double half = footprint / 2;
        // The centre is kept half a footprint from each edge: footprint 10 in a 50 part clamps the
        // centre to 5..45.
        return Math.min(Math.max(centre, half), extent - half);
    }
}
