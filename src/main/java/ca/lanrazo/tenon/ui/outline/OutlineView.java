package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.api.Decal;
import ca.lanrazo.tenon.api.DesignItemView;
import ca.lanrazo.tenon.api.DesignView;
import ca.lanrazo.tenon.api.SizePresetView;
import ca.lanrazo.tenon.ui.form.SchemaField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Left region of the work surface: an Items tree on top of a per-selection property panel, with a
 * draggable divider between them (a {@link SplitPane}). This view builds the tree and the property panes,
 * and notifies on selection.
 */
public final class OutlineView extends SplitPane {

    /** Smallest a pane can be dragged so it never goes to zero. */
    private static final double MIN_PANE_HEIGHT = 120;
    /** The tree's starting share of the column; the properties panel keeps the rest until the user drags. */
    private static final double INITIAL_TREE_FRACTION = 0.45;

    private final TreeView<OutlineNode> tree = new TreeView<>();
    private final ScrollPane properties = new ScrollPane();
    private final Map<String, List<SchemaField>> productFields;
    private final Map<String, List<SizePresetView>> sizePresets;
    private final List<String> engravingFonts;
    private final OutlineHooks hooks;
    private final Consumer<OutlineSelection> onSelect;

    public OutlineView(DesignView view, Map<Integer, List<PartInfo>> itemParts,
                       Map<String, List<SchemaField>> productFields,
                       Map<String, List<SizePresetView>> sizePresets,
                       List<String> engravingFonts, OutlineHooks hooks,
                       OutlineSelection restore, Consumer<OutlineSelection> onSelect) {
        // Defensive copies: later changes to the caller's maps and list don't reach the property
        // panes, and a null key or value fails here rather than at selection time.
        this.productFields = Map.copyOf(productFields);
        this.sizePresets = Map.copyOf(sizePresets);
        this.engravingFonts = List.copyOf(engravingFonts);
        this.hooks = hooks;
        this.onSelect = onSelect;

        // The root is a null-valued holder, so hiding it makes the items the top-level rows;
        // onSelected and find both skip a row whose value is null.
        tree.setShowRoot(false);
        // Small floors so the user can shrink either side down versus the other — neither has a fixed
        // maximum versus the other, so one can take nearly the whole column.
        tree.setMinHeight(MIN_PANE_HEIGHT);
        tree.setCellFactory(t -> labelCell());
        properties.setFitToWidth(true);
        properties.setMinHeight(MIN_PANE_HEIGHT);

        setOrientation(Orientation.VERTICAL);
        getItems().addAll(tree, properties);
        // A fixed 45/55 split at first. It's only the starting position: the user can drag the divider
        // either way at any time, and it isn't moved again when the selection changes.
        setDividerPositions(INITIAL_TREE_FRACTION);

        buildTree(view, itemParts);
        // The listener is attached before selectRestore, so the restoring select fires onSelected
        // and fills the properties panel and notifies onSelect for the initial selection too.
        tree.getSelectionModel().selectedItemProperty().addListener((obs, old, row) -> onSelected(row));
        selectRestore(restore);
    }

    private static TreeCell<OutlineNode> labelCell() {
        return new TreeCell<>() {
            @Override
            protected void updateItem(OutlineNode node, boolean empty) {
                super.updateItem(node, empty);
                // Cells are reused as the tree scrolls, so an emptied cell must clear its text or
                // it keeps showing a stale label.
                setText(empty || node == null ? null : node.label());
            }
        };
    }

    private void buildTree(DesignView view, Map<Integer, List<PartInfo>> itemParts) {
        TreeItem<OutlineNode> root = new TreeItem<>(null);
        List<DesignItemView> items = view.items();
        for (int i = 0; i < items.size(); i++) {
            // itemParts is keyed by the item's position in view.items(), not its id; an index with
            // no entry gives the item no part rows except those its decals create.
            root.getChildren().add(itemRow(items.get(i), itemParts.getOrDefault(i, List.of())));
        }
        tree.setRoot(root);
    }

    private TreeItem<OutlineNode> itemRow(DesignItemView item, List<PartInfo> infos) {
        TreeItem<OutlineNode> row = new TreeItem<>(new OutlineNode.Item(item));
        row.setExpanded(true);

        Map<String, PartInfo> byName = new LinkedHashMap<>();
        for (PartInfo info : infos) {
            // The first PartInfo with a given name wins; later duplicates are dropped so each part
            // name gets exactly one row.
            byName.putIfAbsent(info.name(), info);
        }
        // Group this item's decals by the part they're placed on, so each decal nests under its part.
        Map<String, List<Integer>> decalsByPart = new LinkedHashMap<>();
        List<Decal> decals = item.decals();
        for (int d = 0; d < decals.size(); d++) {
            // Decals are recorded by index into item.decals(), so each DecalRef carries the
            // position its hooks need even when two decals are equal.
            decalsByPart.computeIfAbsent(decals.get(d).part(), k -> new ArrayList<>()).add(d);
        }

        // Known parts keep their supplied order, then decal-only part names follow in first-use
        // order, as LinkedHashSet preserves insertion order.
        Set<String> names = new LinkedHashSet<>(byName.keySet());
        names.addAll(decalsByPart.keySet());   // also surface a decal whose part isn't a current piece
        for (String name : names) {
            // A part known only through a decal gets zero width and height.
            PartInfo info = byName.getOrDefault(name, new PartInfo(name, 0, 0));
            TreeItem<OutlineNode> partRow = new TreeItem<>(new OutlineNode.Part(item, info));
            partRow.setExpanded(true);
            for (int d : decalsByPart.getOrDefault(name, List.of())) {
                partRow.getChildren().add(
                    new TreeItem<>(new OutlineNode.DecalRef(item, info, d, decals.get(d))));
            }
            row.getChildren().add(partRow);
        }
        return row;
    }

    private void onSelected(TreeItem<OutlineNode> row) {
        if (row == null || row.getValue() == null) {
            // Nothing selected — clear the properties panel rather than leaving the last selection's form.
            properties.setContent(null);
            return;
        }
        OutlineNode node = row.getValue();
        properties.setContent(propertiesFor(node));
        // onSelect is not called when the selection clears, only for a non-null row.
        onSelect.accept(OutlineSelection.ofNode(node));
    }

    private Node propertiesFor(OutlineNode node) {
        return switch (node) {
            case OutlineNode.Item item -> ItemProperties.build(
                item.item(), productFields.getOrDefault(item.item().product(), List.of()),
                sizePresets.getOrDefault(item.item().product(), List.of()), hooks);
            case OutlineNode.Part part -> PartProperties.build(part.item(), part.part(), hooks);
            case OutlineNode.DecalRef decal -> new DecalProperties(decal.item(), decal.part(),
                decal.decalIndex(), decal.decal(), engravingFonts, hooks);
        };
    }

    /** Re-select a prior selection after the tree rebuilds (or the first item if it's gone). */
    private void selectRestore(OutlineSelection restore) {
        TreeItem<OutlineNode> found = find(tree.getRoot(), restore);
        // A null restore, or one no longer present in the rebuilt tree, falls back to the first
        // item; an empty tree selects nothing.
        if (found == null && !tree.getRoot().getChildren().isEmpty()) {
            found = tree.getRoot().getChildren().get(0);
        }
        if (found != null) {
            expandParents(found);
            tree.getSelectionModel().select(found);
        }
    }

    private static TreeItem<OutlineNode> find(TreeItem<OutlineNode> node, OutlineSelection target) {
        // Matching compares OutlineSelection values rather than tree nodes, since the nodes are
        // new on every rebuild. The search is depth-first, so the first match in tree order wins.
        if (node.getValue() != null && OutlineSelection.ofNode(node.getValue()).equals(target)) {
            return node;
        }
        for (TreeItem<OutlineNode> child : node.getChildren()) {
            TreeItem<OutlineNode> found = find(child, target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void expandParents(TreeItem<OutlineNode> node) {
        for (TreeItem<OutlineNode> parent = node.getParent(); parent != null; parent = parent.getParent()) {
            parent.setExpanded(true);
        }
    }
}
