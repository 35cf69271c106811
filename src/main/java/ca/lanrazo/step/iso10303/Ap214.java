package ca.lanrazo.step.iso10303;

import ca.lanrazo.step.geometry.Vec3;

/**
 * AP214 scaffolding: the APPLICATION_CONTEXT + APPLICATION_PROTOCOL_DEFINITION preamble, the SI
 * millimetre / radian / steradian unit entities, the uncertainty + geometric representation context, and
 * the one-PRODUCT envelope (PRODUCT → PRODUCT_DEFINITION_FORMATION → PRODUCT_DEFINITION →
 * ADVANCED_BREP_SHAPE_REPRESENTATION).
 */
final class Ap214 {
    private Ap214() {}

    /** The shared context entities present in every part file. */
    record Shared(String appContext, String geomContext) {}

    /** Emit the preamble + units + context entities. */
    static Shared emitShared(StepBuffer buf) {
        // The context entities are written first because later entities refer to their ids.
        String appCtx = buf.add("APPLICATION_CONTEXT('automotive design')");
        buf.add("APPLICATION_PROTOCOL_DEFINITION('international standard','automotive_design',2000," + appCtx + ")");
        // The file works in millimetres; every coordinate written through the buffer is read in
        // this unit.
        String lenUnit = buf.add("(LENGTH_UNIT()NAMED_UNIT(*)SI_UNIT(.MILLI.,.METRE.))");
        String angUnit = buf.add("(NAMED_UNIT(*)PLANE_ANGLE_UNIT()SI_UNIT($,.RADIAN.))");
        String solidUnit = buf.add("(NAMED_UNIT(*)SI_UNIT($,.STERADIAN.)SOLID_ANGLE_UNIT())");
        // A 1e-6 mm tolerance; points closer than this are treated as the same point by readers.
        String uncert =
                buf.add(
                        "UNCERTAINTY_MEASURE_WITH_UNIT(LENGTH_MEASURE(1.0E-6)," + lenUnit
                                + ",'distance_accuracy_value','confusion accuracy')");
        // This complex entity lists its parts in alphabetical order, the form STEP expects for
        // complex instances.
        String geomCtx =
                buf.add(
                        "(GEOMETRIC_REPRESENTATION_CONTEXT(3)"
                                + "GLOBAL_UNCERTAINTY_ASSIGNED_CONTEXT((" + uncert + "))"
                                + "GLOBAL_UNIT_ASSIGNED_CONTEXT((" + lenUnit + "," + angUnit + "," + solidUnit + "))"
                                + "REPRESENTATION_CONTEXT('',''))");
        // Only these two refs are needed by emitProduct, so the units are not returned.
        return new Shared(appCtx, geomCtx);
    }

    /** Emit a PRODUCT envelope binding an already-written MANIFOLD_SOLID_BREP {@code msb} to one shape. */
    static void emitProduct(StepBuffer buf, Shared shared, String msb, String name) {
        // Escaped once and used for both the product id and the product name.
        String label = escape(name);
        String pctx = buf.add("PRODUCT_CONTEXT(''," + shared.appContext() + ",'mechanical')");
        String product = buf.add("PRODUCT('" + label + "','" + label + "','',(" + pctx + "))");
        buf.add("PRODUCT_RELATED_PRODUCT_CATEGORY('part',$,(" + product + "))");
        String formation = buf.add("PRODUCT_DEFINITION_FORMATION('',''," + product + ")");
        String defCtx = buf.add("PRODUCT_DEFINITION_CONTEXT('part definition'," + shared.appContext() + ",'design')");
        String pdef = buf.add("PRODUCT_DEFINITION('design',''," + formation + "," + defCtx + ")");
        String pdShape = buf.add("PRODUCT_DEFINITION_SHAPE('',''," + pdef + ")");
        // Placement at the world origin, so the solid's own world coordinates are used as they
        // are.
        String originPlacement = buf.axis2(Vec3.ZERO, Vec3.Z, Vec3.X);
        String absr =
                buf.add(
                        "ADVANCED_BREP_SHAPE_REPRESENTATION('',(" + originPlacement + "," + msb + ")," + shared.geomContext() + ")");
        buf.add("SHAPE_DEFINITION_REPRESENTATION(" + pdShape + "," + absr + ")");
    }

    /** STEP strings double single quotes; a part name could otherwise carry an apostrophe. */
    static String escape(String s) {
        // For example, Bob's plate becomes Bob''s plate.
        return s.replace("'", "''");
    }
}
