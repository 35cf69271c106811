package ca.lanrazo.tenon.api;

/**
 * A placed part: its name, scope and index, the part's own box ({@code localWidth}/{@code localHeight}), and the
 * six-number affine {@code {a,b,c,d,e,f}} (as in an SVG {@code matrix(a b c d e f)}) that places it.
 */
public record PartPlacement(String name, String scope, int index, double localWidth, double localHeight,
                            PartPlacement.Affine affine) {

    /** SVG {@code matrix} parameters; see {@link PartPlacement}. */
    public record Affine(double a, double b, double c, double d, double e, double f) {}
}
