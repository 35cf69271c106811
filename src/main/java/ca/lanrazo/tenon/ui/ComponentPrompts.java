package ca.lanrazo.tenon.ui;

import java.util.Optional;

/** Copy and input cleaning for the "Save as component" prompt, kept free of JavaFX. */
public final class ComponentPrompts {

  private ComponentPrompts() {
  }

  /** The dialog header: what will be saved — the selected item, or the whole design when none is selected. */
  public static String saveHeader(String selectedItemId) {
    // A blank id counts as no selection, matching the scope the save request is sent with.
    return selectedItemId == null || selectedItemId.isBlank()
        ? "Save the whole design as a reusable component"
        : "Save the selected item as a reusable component";
  }

  /** The typed name with surrounding whitespace removed, or empty when nothing usable was typed. */
  public static Optional<String> cleanName(String raw) {
    // Null and whitespace-only input both come back empty, so callers need only one check for "no
    // name".
    if (raw == null) {
      return Optional.empty();
    }
    // strip() also removes Unicode whitespace, not only ASCII spaces.
    String name = raw.strip();
    return name.isEmpty() ? Optional.empty() : Optional.of(name);
  }
}
