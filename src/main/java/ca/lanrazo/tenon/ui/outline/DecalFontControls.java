package ca.lanrazo.tenon.ui.outline;

import ca.lanrazo.tenon.ui.decal.DecalKind;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The font control of the decal panel: the engraving-font combo or the font
 * file picker, chosen by the kind's
 * {@link ca.lanrazo.tenon.ui.decal.DecalKind.FontMode}, with the caption node
 * shown and hidden to match. The selected font travels through
 * {@link #current(DecalKind)}.
 */
final class DecalFontControls {

    private static final double GAP = 6;

    private final Label caption;
    private final ComboBox<String> engravingFont = new ComboBox<>();
    private final Button chooseFont = new Button("Choose font\u2026");
    private final TextField fontFile = new TextField();
    private final HBox row = new HBox(GAP);

    private final Supplier<Window> owner;
    private String fontPath = "";

    /**
     * @param engravingFonts font names offered in the engraving combo
     * @param owner          source of the window the file dialog opens
     * @param onChange       runs when the chosen font changes
     */
    DecalFontControls(List<String> engravingFonts, Supplier<Window> owner,
                      Runnable onChange) {
        this.caption = fullWidth(new Label("Font"));
        this.owner = owner;
        // The empty entry comes first and shows as "Default" through the converter; current()
        // reports it as "".
        this.engravingFont.getItems().add("");
        this.engravingFont.getItems().addAll(engravingFonts);
        this.engravingFont.setConverter(fontLabels());
        this.engravingFont.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(engravingFont, Priority.ALWAYS);
        this.fontFile.setEditable(false);
        // The path field only shows the chosen file's name; the full path lives in fontPath and
        // changes only through seed() or the chooser.
        this.fontFile.setDisable(true);
        HBox.setHgrow(fontFile, Priority.ALWAYS);
        // Any change to the combo value fires onChange, seed() included, since the listener is
        // attached here for good.
        engravingFont.valueProperty().addListener((o, a, b) -> onChange.run());
        chooseFont.setOnAction(e -> {
            // A cancelled dialog leaves the previous font and fires no change.
            if (choose()) onChange.run();
        });
    }

    Node caption() {
        return caption;
    }

    Node row() {
        return row;
    }

    /** Seed the control matching {@code kind}'s mode with {@code font}. */
    void seed(DecalKind kind, String font) {
        if (kind.fontMode() == DecalKind.FontMode.FILE) {
            // A null font is stored as "" so current() never returns null in file mode.
            fontPath = font == null ? "" : font;
            fontFile.setText(fileName(fontPath));
        } else {
            engravingFont.setValue(font);
        }
        apply(kind);
    }

    /** Show the control the kind's font mode calls for; hide both when there is none. */
    void apply(DecalKind kind) {
        DecalKind.FontMode mode = kind.fontMode();
        boolean show = mode != DecalKind.FontMode.NONE;
        caption.setVisible(show);
        caption.setManaged(show);
        row.setVisible(show);
        row.setManaged(show);
        // The row is rebuilt on every call, so only the controls for the current mode are ever
        // attached to it.
        row.getChildren().clear();
        if (mode == DecalKind.FontMode.ENGRAVING) {
            row.getChildren().add(engravingFont);
        } else if (mode == DecalKind.FontMode.FILE) {
            row.getChildren().addAll(chooseFont, fontFile);
        }
    }

    /** The chosen font for {@code kind}'s mode: combo entry, .ttf/.otf path, or "". */
    String current(DecalKind kind) {
        return switch (kind.fontMode()) {
            // The empty "Default" entry and an unset combo both come out as "".
            case ENGRAVING -> engravingFont.getValue() == null ? "" : engravingFont.getValue();
            case FILE -> fontPath;
            case NONE -> "";
        };
    }

    /** Picks a font file, updating the display; {@code false} if cancelled. */
    private boolean choose() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Fonts", "*.ttf", "*.otf"));
        File file = chooser.showOpenDialog(owner.get());
        if (file == null) return false;
        fontPath = file.getAbsolutePath();
        fontFile.setText(file.getName());
        return true;
    }

    private static String fileName(String path) {
        if (path == null || path.isBlank()) return "";
        Path name = Path.of(path).getFileName();
        // A path with no file-name part, such as a root, is shown whole.
        return name == null ? path : name.toString();
    }

    private static Label fullWidth(Label label) {
        // A negative-infinity minimum width makes the label take its preferred width, so the
        // caption is not cut short with an ellipsis.
        label.setMinWidth(Double.NEGATIVE_INFINITY);
        return label;
    }

    private static javafx.util.StringConverter<String> fontLabels() {
        return new javafx.util.StringConverter<>() {
            @Override public String toString(String font) {
                return font == null || font.isEmpty() ? "Default" : font;
            }
            @Override public String fromString(String text) {
                return text;
            }
        };
    }
}
