package ca.lanrazo.tenon;

/// Plain entry point that is not a `javafx.application.Application` subclass; it delegates to
/// [TenonApplication.main].
public final class TenonLauncher {

    /**
     * Not instantiable; only the static main is used.
     */
    private TenonLauncher() {
    }

    /// Forward to [TenonApplication.main].
    ///
    /// @param args the command-line arguments passed through to [TenonApplication.main]
    public static void main(String[] args) {
        // Headless handling and UI launch both happen inside TenonApplication.main.
        TenonApplication.main(args);
    }
}
