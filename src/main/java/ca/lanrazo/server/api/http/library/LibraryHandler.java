package ca.lanrazo.server.api.http.library;

import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.api.ws.EventSocket;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.ProjectRegistry;

import io.javalin.config.JavalinConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Tool library HTTP endpoints. Threads {@link LibraryService}
 * through every CRUD route with is_default / is_user_modified meta fields.
 *
 * <p>Routes are grouped into four entity handlers
 * (Materials / Tools / Presets / Machines), with shared HTTP / parsing /
 * referential-integrity helpers in package-private utility classes. See
 * {@link Route} for the declarative registration shape.
 *
 * <p>DTOs are hand-built maps so JSON shapes stay snake_case with kinds as
 * enum strings.
 */
public final class LibraryHandler {

    private final MaterialsHandler materials;
    private final ToolsHandler tools;
    private final PresetsHandler presets;
    private final MachinesHandler machines;

    /** Constructor without a registry or event socket, so the referential-integrity gate is off. */
    public LibraryHandler(LibraryService library) {
        // Both nulls turn off the conflict scan (scan returns an empty list) and the cascade
        // breaks, so deletes go ahead unchecked.
        this(library, null, null);
    }

    /**
     * @param library      tool library store
     * @param registry     open-project registry used to scan every project's tree before
     *                     delete. Null disables the conflict gate.
     * @param events       outbound /ws broadcaster for library events and cascade breaks.
     *                     Null suppresses events.
     */
    public LibraryHandler(LibraryService library,
                          @Nullable ProjectRegistry registry, @Nullable EventSocket events) {
        // One LibraryRefs is shared by all four handlers, so they see the same registry, scanner
        // and socket.
        var refs = new LibraryRefs(registry, events, library);
        // Events are routed through one consumer so the four handlers never null-check the socket
        // themselves; with no socket every emit is dropped.
        Consumer<Event> emit = event -> {
            if (events != null) events.emitLibrary(event);
        };
        this.materials = new MaterialsHandler(library, refs, emit);
        this.tools = new ToolsHandler(library, refs, emit);
        this.presets = new PresetsHandler(library, refs, emit);
        this.machines = new MachinesHandler(library, refs, emit);
    }

    /** Register every library route. */
    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    /**
     * The full set of library routes, one {@link Route} per operation, inspectable
     * without a live Javalin instance.
     */
    public List<Route> routes() {
        // Routes are listed in a fixed entity order: materials, tools, presets, then machines.
        List<Route> all = new ArrayList<>();
        all.addAll(materials.routes());
        all.addAll(tools.routes());
        all.addAll(presets.routes());
        all.addAll(machines.routes());
        return all;
    }

}
