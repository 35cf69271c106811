package ca.lanrazo.svg;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers that mine an SVG path element and its enclosing {@code <g>} groups for
 * naming and metadata.
 *
 * <p>Element names are matched on their local part, so a namespace prefix is ignored.
 */
final class SvgMetadata {

    private SvgMetadata() {
    }

    /**
     * The name for a path from its own {@code id} or {@code name} attribute; failing that,
     * the identifying tokens of its enclosing {@code <g>} groups joined outermost first with
     * {@code /}, or {@code null} if none has one.
     */
    static String resolveName(Element element) {
        // A path's own id or name always wins over its group chain.
        String own = idOrName(element);
        if (own != null) {
            return own;
        }
        List<String> tokens = new ArrayList<>();
        for (Element ancestor : ancestorGroups(element)) {
            String token = identifyingToken(ancestor);
            if (token != null) {
                tokens.add(token);
            }
        }
        // Example: a group "layer1" around a group "wheel" gives "layer1/wheel"; groups without a
        // token are skipped.
        return tokens.isEmpty() ? null : String.join("/", tokens);
    }

    /**
     * Every attribute of the path plus its enclosing {@code <g>} ancestors, merged root-first
     * so a path's own attributes win on conflicts. {@code xmlns*} and {@code transform} are
     * excluded.
     */
    static Map<String, String> captureAttributes(Element element) {
        Map<String, String> result = new LinkedHashMap<>();
        // Root-first order lets inner groups, and then the path, overwrite outer values;
        // LinkedHashMap keeps a key's first position when its value is replaced.
        for (Element ancestor : ancestorGroups(element)) {
            mergeAttributes(result, ancestor);
        }
        mergeAttributes(result, element);
        return result;
    }

    /**
     * The identifying name of an enclosing {@code <g>}, in priority order:
     * <ol>
     *   <li>its {@code id} attribute;</li>
     *   <li>its {@code inkscape:label} attribute;</li>
     *   <li>the first {@code data-*} attribute value;</li>
     *   <li>{@code null} (the group has no identifying name of its own).</li>
     * </ol>
     */
    static String identifyingToken(Element group) {
        String id = group.getAttribute("id");
        // Blank ids fall through to the attribute scan; the returned token is trimmed.
        if (id != null && !id.isBlank()) {
            return id.trim();
        }
        NamedNodeMap attrs = group.getAttributes();
        if (attrs == null) {
            return null;
        }
        String firstDataValue = null;
        for (int i = 0; i < attrs.getLength(); i++) {
            if (attrs.item(i) instanceof Attr attr) {
                String value = attr.getValue();
                if (value == null || value.isBlank()) {
                    continue;
                }
                String attrName = attr.getName();
                // Matched on the qualified name, so only the exact "inkscape" prefix counts. The
                // scan continues after a data-* hit, so a label anywhere in the map beats it.
                if ("inkscape:label".equals(attrName)) {
                    return value.trim();
                }
                // "First" follows NamedNodeMap order, which the DOM does not tie to source order.
                if (firstDataValue == null && attrName.startsWith("data-")) {
                    firstDataValue = value.trim();
                }
            }
        }
        return firstDataValue;
    }

    private static String idOrName(Element element) {
        String id = element.getAttribute("id");
        if (id != null && !id.isBlank()) {
            return id.trim();
        }
        String name = element.getAttribute("name");
        if (name != null && !name.isBlank()) {
            return name.trim();
        }
        return null;
    }

    /** Copies {@code element}'s attributes into {@code sink}, skipping namespace decls and {@code transform}. */
    private static void mergeAttributes(Map<String, String> sink, Element element) {
        NamedNodeMap attrs = element.getAttributes();
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getLength(); i++) {
            if (!(attrs.item(i) instanceof Attr attr)) {
                continue;
            }
            String name = attr.getName();
            // Namespace declarations and transform are left out at every level, so none of them
            // reaches the result.
            if ("xmlns".equals(name) || name.startsWith("xmlns:") || "transform".equals(name)) {
                continue;
            }
            // Values are stored untrimmed, unlike identifying tokens.
            sink.put(name, attr.getValue());
        }
    }

    /** The enclosing {@code <g>} ancestors of {@code element}, outermost first, stopping at {@code <svg>}. */
    static List<Element> ancestorGroups(Element element) {
        Deque<Element> result = new ArrayDeque<>();
        Node node = element.getParentNode();
        // The walk ends at the document node, which is not an Element.
        while (node instanceof Element parent) {
            String tag = localTag(parent);
            // Stops at the nearest enclosing svg, so groups outside a nested svg are not part of
            // the chain.
            if ("svg".equalsIgnoreCase(tag)) {
                break;
            }
            if ("g".equalsIgnoreCase(tag)) {
                // addFirst while walking upward yields outermost first.
                result.addFirst(parent);
            }
            node = parent.getParentNode();
        }
        return new ArrayList<>(result);
    }

    /** Local element name with any namespace prefix stripped. */
    static String localTag(Element element) {
        // getLocalName is null for nodes built without namespace awareness; the qualified tag is
        // used then.
        String tag = element.getLocalName();
        if (tag == null) {
            tag = element.getTagName();
        }
        int colon = tag.indexOf(':');
        return colon >= 0 ? tag.substring(colon + 1) : tag;
    }
}
