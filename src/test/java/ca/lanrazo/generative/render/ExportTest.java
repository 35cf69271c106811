package ca.lanrazo.generative.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.PackedJob;
import ca.lanrazo.generative.Stock;
import ca.lanrazo.generative.assembly.Box3;
import ca.lanrazo.generative.assembly.Frame;
import ca.lanrazo.generative.assembly.PlacedPart;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.assembly.mesh.AssemblyMesh;
import ca.lanrazo.generative.assembly.mesh.StlWriter;
import ca.lanrazo.generative.assembly.step.StepExport;
import ca.lanrazo.generative.geometry.Sketch;
import ca.lanrazo.generative.mark.Decal;
import ca.lanrazo.generative.model.Grain;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.param.Params;
import ca.lanrazo.generative.product.Catalog;
import ca.lanrazo.generative.product.Product;
import ca.lanrazo.mesh.Tri3;
import ca.lanrazo.mesh.Vec3;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExportTest {

    private static final Params STOCK = Stock.schema().defaults();

    @Test
    void decalsAndCodesAreEngravedOnTheExportedSheet() {
        Product box = Catalog.byId("produce_box");
        List<Decal> codes = List.of(
                new Decal("long_wall", "qr", "https://example.com/box/7", 80, 50, 30, 30, 0, "qr"),
                new Decal("long_wall", "datamatrix", "SN-0007", 200, 50, 20, 20, 0, "dm"));
        List<Export.ExportFile> plain = Export.render(
                PackedJob.of(STOCK, List.of(new LineItem(box, Params.of(Map.of()), 1, List.of()))), STOCK);
        List<Export.ExportFile> marked = Export.render(
                PackedJob.of(STOCK, List.of(new LineItem(box, Params.of(Map.of()), 1, codes))), STOCK);

        // A single produce_box fits on one panel, giving cut, engrave and combined SVGs plus the
        // setup text, in this order.
        assertEquals(List.of("panel-1-cut.svg", "panel-1-engrave.svg", "panel-1-combined.svg", "lanrazo-setup.txt"),
                marked.stream().map(Export.ExportFile::name).toList());
        assertTrue(marked.get(1).content().startsWith("<?xml"));
        // More than two extra paths shows that each code is engraved as several modules, not one
        // outline per code. Index 1 is the engrave file in the order asserted above.
        assertTrue(paths(marked.get(1)) > paths(plain.get(1)) + 2, "the codes add engraved modules");
    }

    @Test
    void aBoxExportsAsSolidsOfItsOuterSize() {
        SpatialAssembly box = Catalog.byId("drawer")
                .assemble3D(STOCK.overlay(Params.of(Map.of("W", 400.0, "D", 300.0, "H", 100.0)))).orElseThrow();

        Box3 envelope = box.envelope();
        assertEquals(List.of(400.0, 300.0, 100.0), List.of(envelope.sizeX(), envelope.sizeY(), envelope.sizeZ()));
        // Five solids, one per part instance: the drawer's bottom, two front_backs and two sides.
        assertEquals(5, StepExport.perPart(box).size());
        // A STEP exchange file opens with "ISO-10303-21;", and ASCII STL opens with "solid"
        // followed by the name.
        assertTrue(StepExport.of("box", box).startsWith("ISO-10303-21;"));
        assertTrue(StlWriter.of("box", box).startsWith("solid box"));
    }

    @Test
    void engravePocketWallsFaceIntoTheGroove() {
        Part panel = Part.of("panel", Sketch.startingAt(0, 0).lineTo(100, 0).lineTo(100, 60).lineTo(0, 60).close(),
                Grain.NONE, 6).withEngrave(Sketch.startingAt(40, 20).lineTo(60, 20).lineTo(60, 40).lineTo(40, 40).close());
        Frame flat = new Frame(new Vec3(0, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1));
        int walls = 0;
        for (Tri3 tri : AssemblyMesh.ofPart(new PlacedPart("panel", panel, flat))) {
            double top = Math.max(tri.a().z(), Math.max(tri.b().z(), tri.c().z()));
            // Keeps only triangles whose highest vertex is at most 1 mm up and whose normal has no
            // z component.
            if (top > 1 || Math.abs(tri.normal().z()) > 1e-9) {
                continue; // only the groove's side walls are shallow and vertical
            }
            Vec3 centroid = tri.a().add(tri.b()).add(tri.c()).scale(1.0 / 3);
            // (50, 30) is the centre of the 20 x 20 engraved square. A wall whose normal points
            // toward it, taken at the triangle's own height, faces into the groove.
            assertTrue(tri.normal().dot(new Vec3(50, 30, centroid.z()).subtract(centroid)) > 0,
                    "groove wall faces into the panel: " + tri);
            walls++;
        }
        // Four groove sides with two triangles each.
        assertEquals(8, walls);
    }

    private static long paths(Export.ExportFile file) {
        // The -1 limit keeps trailing empty strings, so a "<path" at the very end still counts.
        // Pieces minus one is the number of occurrences.
        return file.content().split("<path", -1).length - 1L;
    }
}
