package ca.lanrazo.client;

import ca.lanrazo.api.dto.ErrorCodes;
import ca.lanrazo.api.dto.ErrorDto;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.client.error.LanraZoException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Entry point of the Java API of a LanraZo server.
 *
 * <p>Built from the server's base URL (and optionally a {@link ClientConfig}), it hands out the live
 * views — {@link Project}, {@link OpenProjects} and {@link Library}, each a replica fed by
 * {@code /v1/events} — and, inside this package, the grouped sub-clients that those views call.
 *
 * <p>One instance shares one HttpClient and one Jackson mapper across every request and event
 * stream. Close the views before the client; closing the client ends any event stream still open.
 */
public final class LanraZoClient implements AutoCloseable {

    /**
     * Derived once from the base URL and shared by every event stream this client dials.
     */
    private final URI eventsUri;
    private final ClientConfig config;
    private final ObjectMapper json;
    private final HttpClient http;

    private final ProjectsClient projects;
    private final PartsClient parts;
    private final PathsClient paths;
    private final PathGroupsClient pathGroups;
    private final OperationsClient operations;
    private final GroupsClient groups;
    private final ProjectToolsClient projectTools;
    private final ToolpathsClient toolpaths;
    private final ExportClient export;
    private final UndoClient undo;
    private final DebugClient debug;
    private final LibraryClient library;
    /** The event streams opened through this client; closed ones are dropped on the next dial. */
    private final Set<EventSubscription> streams = ConcurrentHashMap.newKeySet();

    /** A networked client with {@link ClientConfig#networkedDefaults()}. */
    public LanraZoClient(String baseUrl) {
        this(baseUrl, ClientConfig.networkedDefaults());
    }

    public LanraZoClient(String baseUrl, ClientConfig config) {
        // A trailing slash is dropped so "/v1/events" and the route paths resolve from the root.
        URI base = URI.create(baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
        this.eventsUri = URI.create(("https".equals(base.getScheme()) ? "wss" : "ws")
                + base.toString().substring(base.getScheme().length()) + "/v1/events");
        this.config = config;
        this.json = JsonMappers.newObjectMapper();
        // The same connect timeout is also passed to every event-stream dial below.
        this.http = HttpClient.newBuilder().connectTimeout(config.connectTimeout()).build();
        // One transport serves every sub-client, so all REST calls share the base URL, mapper,
        // HttpClient, request timeout and retry policy.
        HttpTransport transport = new HttpTransport(base, json, http, config.requestTimeout(), config.retry());
        this.projects = new ProjectsClient(transport);
        this.parts = new PartsClient(transport);
        this.paths = new PathsClient(transport);
        this.pathGroups = new PathGroupsClient(transport);
        this.operations = new OperationsClient(transport);
        this.groups = new GroupsClient(transport);
        this.projectTools = new ProjectToolsClient(transport);
        this.toolpaths = new ToolpathsClient(transport);
        this.export = new ExportClient(transport);
        this.undo = new UndoClient(transport);
        this.debug = new DebugClient(transport);
        this.library = new LibraryClient(transport);
    }

    // ── live views ────────────────────────────────────────────────────────

    /** Creates a project on the server and attaches a replica to it. */
    public Project newProject(String name) {
        return Project.attach(this, projects.newProject(name).project().id());
    }

    /** Opens a {@code .mcam} file (a path on the server's machine) and attaches a replica to it. */
    public Project openProject(String path) {
        return Project.attach(this, projects.open(path).project().id());
    }

    /**
     * Attaches a replica to a project that is already open on the server. Closing it leaves the
     * project open there: the open belongs to whoever created or opened it.
     */
    public Project project(String projectId) {
        // Unlike newProject and openProject, this passes false, because the open belongs to
        // whoever made it.
        return Project.attach(this, projectId, false);
    }

    /** The live roster of the server's open projects. */
    public OpenProjects openProjects() {
        return OpenProjects.attach(this);
    }

    /** The live machine, tool, material and tool-preset library. */
    public Library library() {
        return Library.attach(this);
    }

    /**
     * Views should be closed first. Any stream still open is closed here so that it cannot hold up
     * the HttpClient shutdown.
     */
    @Override
    public void close() {
        // HttpClient.close() waits for every open WebSocket, so a view left open would block it.
        streams.forEach(EventSubscription::close);
        http.close();
    }

    // ── package wiring ────────────────────────────────────────────────────

    ClientConfig config() { return config; }
    ObjectMapper json() { return json; }

    ProjectsClient projects() { return projects; }
    PartsClient parts() { return parts; }
    PathsClient paths() { return paths; }
    PathGroupsClient pathGroups() { return pathGroups; }
    OperationsClient operations() { return operations; }
    GroupsClient groups() { return groups; }
    ProjectToolsClient projectTools() { return projectTools; }
    ToolpathsClient toolpaths() { return toolpaths; }
    ExportClient export() { return export; }
    UndoClient undo() { return undo; }
    DebugClient debug() { return debug; }
    LibraryClient libraryClient() { return library; }

    /** A project's event stream. */
    EventSubscription subscribe(String projectId) {
        // Every dial goes through dial() so that close() can reach the stream it opens.
        return dial(() -> new EventSubscription(eventsUri, json, http, projectId, config.connectTimeout()));
    }

    /** The library channel. */
    EventSubscription subscribeLibrary() {
        return dial(() -> EventSubscription.library(eventsUri, json, http, config.connectTimeout()));
    }

    /** The cross-project channel. */
    EventSubscription subscribeProjects() {
        return dial(() -> EventSubscription.projects(eventsUri, json, http, config.connectTimeout()));
    }

    /** A first dial that fails is a server that did not answer: status 0, as for HTTP calls. */
    private EventSubscription dial(Supplier<EventSubscription> open) {
        EventSubscription stream;
        try {
            stream = open.get();
        } catch (CompletionException e) {
            // Unwraps the async wrapper so the message and the cause name the real connect error.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            // Status 0 is the same value LanraZoException.status() uses for a request that got no
            // response.
            throw new LanraZoException(0, new ErrorDto(ErrorCodes.INTERNAL,
                    "event stream connect failed: " + cause), cause);
        }
        // Pruning on each dial keeps the set from growing with streams the views have already
        // closed.
        streams.removeIf(EventSubscription::closed);
        streams.add(stream);
        return stream;
    }
}
