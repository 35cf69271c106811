/*
 * Parses small inline SVG strings with SvgDocumentLoader and checks the SvgDocument it returns.
 * The checks cover millimetre size from width and height, vertices scaled by the viewBox and moved
 * by group transforms, and each path's name, group and attributes. They also cover arc data kept
 * for circles, control points for smooth curves, an IOException for broken markup and loading with
 * an external DTD.
 */
package ca.lanrazo.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.polygon.Point;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** SVG markup becomes millimetre paths with their group and attribute metadata. */
class SvgDocumentLoaderTest {

    /**
     * Tolerance for sizes that should come out exact.
     */
    private static final double EPS = 1e-9;

    @Test
    void viewBoxAndTransformsMapPathsToMillimetres() throws IOException {
        SvgDocument doc = new SvgDocumentLoader().parse(
                "<svg xmlns='http://www.w3.org/2000/svg' width='100mm' height='50mm' viewBox='0 0 200 100'>"
                + "<g id='layer1' transform='translate(20,10)'>"
                + "<path id='cut' fill='none' d='M0 0 H40 V20 H0 Z'/>"
                + "</g>"
                + "<circle cx='100' cy='50' r='10'/>"
                + "</svg>");
        // 100mm of width over a viewBox 200 wide gives 0.5 mm per user unit, the scale used in the
        // checks below.
        assertEquals(100.0, doc.widthMm(), EPS);
        assertEquals(50.0, doc.heightMm(), EPS);
        // One path and one circle give two paths, in document order.
        assertEquals(2, doc.paths().size());

        SvgPath square = doc.paths().get(0);
        assertTrue(square.closed());
        assertEquals("cut", square.name());
        assertEquals("none", square.attributes().get("fill"));
        // The group name is the id of the enclosing g element.
        assertEquals("layer1", square.groupName());
        // Two user units per millimetre: (20,10)..(60,30) lands on (10,5)..(30,15).
        assertEquals(new Point(10, 5), square.geometry().vertices().get(0));
        assertEquals(new Point(30, 15), square.geometry().vertices().get(2));

        SvgPath circle = doc.paths().get(1);
        assertTrue(circle.closed());
        assertNotNull(circle.geometry().edgeArcs().get(0));
        // The circle's centre (100,50) at half scale is (50,25); a non-null first edge arc shows
        // the circle is kept as an arc.
        assertEquals(new Point(50, 25), circle.geometry().edgeArcs().get(0).center());
    }

    @Test
    void viewBoxWithCommaAndSpaceSeparatorsLoads() throws IOException {
        SvgDocument doc = new SvgDocumentLoader().parse(
                "<svg xmlns='http://www.w3.org/2000/svg' width='100mm' height='50mm' viewBox='0, 0, 200, 100'>"
                + "<path d='M0 0 H40 V20 H0 Z'/></svg>");
        // Same 0.5 scale as above, so the corner (40,20) maps to (20,10); this fails if the
        // comma-separated viewBox is misread.
        assertEquals(new Point(20, 10), doc.paths().get(0).geometry().vertices().get(2));
    }

    /** A smooth curve after a curve of the other kind takes the current point as its control. */
    @Test
    void smoothCurveAfterTheOtherKindStaysOnTheLine() throws IOException {
        SvgDocument doc = new SvgDocumentLoader().parse(
                "<svg xmlns='http://www.w3.org/2000/svg' width='40mm' height='20mm' viewBox='0 0 40 20'>"
                + "<path d='M0 0 C0 10 10 10 10 0 T20 0'/>"
                + "<path d='M0 0 Q5 10 10 0 S20 0 20 0'/></svg>");
        for (SvgPath path : doc.paths()) {
            // Both first curves bulge to y > 0; the smooth curve after each runs along y = 0.
            for (Point p : path.geometry().vertices()) {
                // The small negative bound allows rounding in the flattened points; the message
                // names the d string that failed.
                assertTrue(p.y() > -1e-6, path.attributes().get("d") + " dips to " + p);
            }
        }
    }

    @Test
    void malformedMarkupIsAnIoError() {
        // An unterminated tag must surface as IOException, not as an unchecked parser error.
        assertThrows(IOException.class, () -> new SvgDocumentLoader().parse("<svg><path"));
    }

    @Test
    void externalEntitiesAreNotRead() throws IOException {
        // The DOCTYPE names a DTD on localhost; the parse must still succeed and give the line
        // without loading it.
        SvgDocument doc = new SvgDocumentLoader().parse(
                "<?xml version='1.0'?><!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.1//EN' "
                + "'http://localhost:1/svg11.dtd'>"
                + "<svg xmlns='http://www.w3.org/2000/svg' width='10mm' height='10mm' viewBox='0 0 10 10'>"
                + "<line x1='0' y1='0' x2='10' y2='0'/></svg>");
        List<SvgPath> paths = doc.paths();
        assertEquals(1, paths.size());
        // A single line element becomes one path with one edge.
        assertEquals(1, paths.get(0).edgeCount());
    }
}
