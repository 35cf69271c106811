package ca.lanrazo.tenon.ui.preview;

import ca.lanrazo.svg.SvgDocumentLoader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the sheet SVG the server renders into a {@link SheetGeometry}: the bounds come from the root
 * {@code viewBox} (or, without one, its {@code width}/{@code height}), and every {@code <path>} with path
 * data becomes one {@link SheetPath} carrying its own {@code class} list, in document order. Pure (no
 * JavaFX), so it is testable without a display.
 */
public final class SheetParser {

    private SheetParser() {
    }

    /**
     * Parse one sheet.
     *
     * @throws IllegalArgumentException when the text is not well-formed XML
     */
    public static SheetGeometry parse(String svg) {
        Element root;
        try {
            root = SvgDocumentLoader.secureDocumentBuilder().parse(new InputSource(new StringReader(svg)))
                    .getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Wrapping leaves callers one unchecked type to catch for any unreadable sheet.
            throw new IllegalArgumentException("invalid sheet SVG", e);
        }
        double[] box = bounds(root);
        List<SheetPath> paths = new ArrayList<>();
        // This matches paths at any depth, including inside groups, and lists them in document
        // order.
        NodeList nodes = root.getElementsByTagName("path");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element path = (Element) nodes.item(i);
            String d = path.getAttribute("d");
            // A path without data draws nothing and has no start point to place it on a board.
            if (!d.isBlank()) {
                // A path without a class attribute carries an empty class list, not null.
                paths.add(new SheetPath(d, path.getAttribute("class")));
            }
        }
        return new SheetGeometry(box[0], box[1], box[2], box[3], paths);
    }

    /** {minX, minY, width, height} of the sheet, in user units (millimetres for the server's sheets). */
    private static double[] bounds(Element root) {
        String viewBox = root.getAttribute("viewBox").strip();
        if (!viewBox.isEmpty()) {
            // Values may be separated by spaces, commas or both. For example, "0 0,120 80" gives
            // {0, 0, 120, 80}, and values past the fourth are ignored.
            String[] v = viewBox.split("[\\s,]+");
            return new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]),
                    Double.parseDouble(v[2]), Double.parseDouble(v[3])};
        }
        // Without a viewBox, the sheet's origin is taken as (0, 0).
        return new double[] {0, 0, length(root.getAttribute("width")), length(root.getAttribute("height"))};
    }

    /** A length attribute's number, ignoring a unit suffix such as {@code mm}; 0 when absent. */
    private static double length(String value) {
        // Only a trailing unit is removed: "210mm" reads as 210 and "50%" as 50.
        String number = value.strip().replaceAll("[a-zA-Z%]+$", "");
        return number.isEmpty() ? 0 : Double.parseDouble(number);
    }
}
