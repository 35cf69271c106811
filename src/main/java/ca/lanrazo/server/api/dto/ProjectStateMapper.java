package ca.lanrazo.server.api.dto;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.PartSource;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.OperationGroup;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.core.OperationCatalog;
import ca.lanrazo.server.core.OperationProjectionCache;
import ca.lanrazo.server.core.ProjectSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles {@link ProjectStateDto}: one full snapshot of every collection a client renders
 * from.
 *
 * <p>The assembly runs inside {@code session.read}, so the snapshot is coherent. Operation
 * projections go through {@link OperationProjectionCache}, keyed by operation id.
 */
public final class ProjectStateMapper {

    private ProjectStateMapper() {}

    /** The full system state of one open session, assembled inside {@code session.read}. */
    public static ProjectStateDto full(
            String id, ProjectSession session, OperationCatalog catalog) {
        // Everything is read under the session's read section, so parts, groups and operations all
        // reflect one single revision.
        return session.read(() -> assemble(id, session, catalog));
    }

    /**
     * The assembly. Reads the libcam project and the {@code session.partSources()} side-table;
     * called only from within {@code session.read}.
     */
    private static ProjectStateDto assemble(
            String id, ProjectSession session, OperationCatalog catalog) {
        ProjectDto envelope = ProjectDtoMapper.full(id, session);
        Project p = session.libcamProject();

        // Parts, each bundled with only its own geometry and paired with its source from the
        // session side-table.
        List<ProjectStateDto.PartStateDto> parts = new ArrayList<>();
        for (Part part : p.getParts()) {
            // A part missing from the side-table passes null as its source to PartDto.from.
            PartDto partDto = PartDto.from(part, session.partSources().get(part.getId()));
            List<PathDto> paths = new ArrayList<>();
            for (Path path : part.getPaths()) {
                paths.add(PathDto.from(path));
            }
            parts.add(new ProjectStateDto.PartStateDto(partDto, paths));
        }

        // Walk the operation tree below the root group: groups are listed separately, and
        // every operation (groups included) is projected through the per-id cache.
        OperationGroup root = p.getRootGroup();
        List<GroupDto> groups = new ArrayList<>();
        collectGroups(root, groups);
        List<OperationDto> operations = new ArrayList<>();
        // The root acts as the parent of its top-level children and is never listed itself, as
        // either a group or an operation.
        collectOperations(root, root, p, catalog, session.operationCache(), operations);

        return new ProjectStateDto(envelope, parts, groups, operations);
    }

    /**
     * Depth-first, in pre-order: each group comes before the groups nested inside it, and the root
     * is not included.
     */
    private static void collectGroups(OperationGroup walk, List<GroupDto> out) {
        for (Operation child : walk.getChildren()) {
            if (child instanceof OperationGroup g) {
                out.add(GroupDto.from(g));
                collectGroups(g, out);
            }
        }
    }

    private static void collectOperations(
            OperationGroup parent, OperationGroup walk, Project project, OperationCatalog catalog,
            OperationProjectionCache cache, List<OperationDto> out) {
        for (Operation child : walk.getChildren()) {
            if (child instanceof OperationGroup g) {
                // Groups appear in both lists, here projected with the fixed "group"
                // discriminator; a cached entry is reused without calling the factory, so the
                // cache must be cleared when an operation changes.
                out.add(cache.computeIfAbsent(g.getId().toString(),
                        () -> OperationDto.from("group", g, parent, project)));
                // Nested children receive this group as their parent, so each DTO records its
                // direct parent rather than the root.
                collectOperations(g, g, project, catalog, cache, out);
            } else {
                out.add(cache.computeIfAbsent(child.getId().toString(),
                        () -> OperationDto.from(catalog.discriminatorFor(child), child, parent, project)));
            }
        }
    }
}
