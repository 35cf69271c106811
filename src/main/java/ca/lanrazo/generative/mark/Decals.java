package ca.lanrazo.generative.mark;

import ca.lanrazo.generative.mark.font.LineFonts;
import ca.lanrazo.generative.mark.font.VectorFont;
import ca.lanrazo.generative.model.Assembly;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.model.PartInstance;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Applies placed {@link Decal}s to a built {@link Assembly}: turns each decal's description into
 * an {@link Artifact} and {@link Placement places} it on the named part, leaving every other part
 * untouched. Returns a new assembly rather than mutating the given one.
 */
public final class Decals {

    private Decals() {}

    /**
     * Applies {@code decals} to {@code assembly}.
     *
     * @throws IllegalArgumentException if a decal names a part absent from the assembly, or carries
     *                                  an unknown {@code kind}
     */
    public static Assembly apply(Assembly assembly, List<Decal> decals) {
        // Every target is checked up front, so an unknown part throws before any decal is placed.
        Set<String> names = assembly.parts().stream()
                .map(pi -> pi.part().name())
                .collect(Collectors.toSet());
        for (Decal d : decals) {
            if (!names.contains(d.part()))
                throw new IllegalArgumentException("decal targets unknown part: " + d.part());
        }

        List<PartInstance> out = new ArrayList<>(assembly.parts().size());
        for (PartInstance pi : assembly.parts()) {
            Part part = pi.part();
            // Several decals on one part stack in list order, each placed on the result of the one
            // before.
            for (Decal d : decals) {
                // Every decal targeting this part, applied in order.
                if (d.part().equals(part.name())) {
                    // Resolved against the outline of the part it is placed on.
                    Decal placed = d.frame().applyTo(d, part);
                    part = Placement.place(part, artifactFor(placed), placed.x(), placed.y(),
                            placed.width(), placed.height(), placed.quarterTurns(), placed.block());
                }
            }
            // Quantity is carried over; only the part's geometry changes.
            out.add(new PartInstance(part, pi.quantity()));
        }
        return new Assembly(out);
    }

    private static Artifact artifactFor(Decal d) {
        // Only kinds listed here are accepted; any other throws, including a wrong letter case.
        return switch (d.kind()) {
            case "qr" -> new QrArtifact(d.payload());
            case "datamatrix" -> new DataMatrixArtifact(d.payload());
            case "text" -> new TextArtifact(d.payload(), LineFonts.byName(d.font()));
            case "filledtext" -> filledText(d);
            // Rect size comes from the decal itself, so the artifact already matches its placed
            // size.
            case "rect" -> new RectArtifact(d.width(), d.height());
            case "svg" -> svg(d.payload());
            default -> throw new IllegalArgumentException("unknown decal kind: " + d.kind());
        };
    }

    private static Artifact svg(String handle) {
        return SvgArtifact.ofRef(handle);
    }

    private static Artifact filledText(Decal d) {
        try {
            return new FilledTextArtifact(d.payload(), VectorFont.loadRef(d.font()));
        } catch (IOException e) {
            // Rethrown unchecked so the switch expression in artifactFor can return it.
            throw new UncheckedIOException("cannot read decal font: " + d.font(), e);
        }
    }
}
