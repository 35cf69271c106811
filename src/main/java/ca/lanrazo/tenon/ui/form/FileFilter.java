package ca.lanrazo.tenon.ui.form;

import java.util.List;

/** A native file-chooser filter: a human {@code description} plus glob patterns
 *  (e.g. {@code "*.svg"}). */
public record FileFilter(String description, List<String> globs) {
    /**
     * A null glob list becomes empty, so a filter is always iterable when mapped onto the chooser.
     */
    public FileFilter { globs = globs == null ? List.of() : List.copyOf(globs); }
}
