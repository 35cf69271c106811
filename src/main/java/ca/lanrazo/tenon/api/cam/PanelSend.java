package ca.lanrazo.tenon.api.cam;

import java.util.List;

/**
 * The output of a send for one panel: the project name, the {@code .mcam} path, the {@code .gcode} paths, and
 * whether the panel is valid along with its issues. Null lists become empty.
 */
public record PanelSend(String projectName, String mcamPath, List<String> gcodePaths,
                        boolean valid, List<String> issues) {

    public PanelSend {
        // Null becomes empty, and copies detach the record from the caller's lists.
        gcodePaths = gcodePaths == null ? List.of() : List.copyOf(gcodePaths);
        issues = issues == null ? List.of() : List.copyOf(issues);
    }
}
