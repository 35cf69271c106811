package ca.lanrazo.client;

import ca.lanrazo.api.dto.PartModifierDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.StepContourMode;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Accessor for a project's parts. Grouped here are part import (the {@code import*} family), part deletion, and the per-part modifier
 * chain (push/update/remove). Each mutation forwards to the parts service and then applies the response through the shared
 * {@link ProjectReplica}.
 *
 * <p>Imports wait for the replica to reach the response's revision via {@link ProjectReplica#awaitCreated} (or
 * {@link ProjectReplica#awaitCreatedBatch} for the split SVG import) and return the new parts as read from the replica.
 */
public final class ProjectParts {

    private final LanraZoClient client;
    private final String projectId;
    private final ProjectReplica replica;

    ProjectParts(LanraZoClient client, String projectId, ProjectReplica replica) {
        this.client = client;
        this.projectId = projectId;
        this.replica = replica;
    }

    /** Imports a DXF file as a part, with {@code preservePosition} off. */
    public ProjectStateDto.PartStateDto importDxf(String path, @Nullable String name) {
        // Every short import overload delegates with preservePosition false.
        return importDxf(path, name, false);
    }

    /** Imports a DXF file as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importDxf(String path, @Nullable String name, boolean preservePosition) {
        long before = replica.revision();
        return replica.awaitCreated(before,
            client.parts().importDxf(projectId, path, name, preservePosition, null).revision(), replica::part);
    }

    /** Imports DXF content (as a string) as a part, with {@code preservePosition} off. */
    public ProjectStateDto.PartStateDto importDxfContent(String content, @Nullable String name) {
        return importDxfContent(content, name, false);
    }

    /** Imports DXF content (as a string) as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importDxfContent(String content, @Nullable String name, boolean preservePosition) {
        long before = replica.revision();
        return replica.awaitCreated(before,
            client.parts().importDxfContent(projectId, content, name, preservePosition, null).revision(), replica::part);
    }

    /** Imports an SVG file as a part, with {@code preservePosition} off. */
    public ProjectStateDto.PartStateDto importSvg(String path, @Nullable String name) {
        return importSvg(path, name, false);
    }

    /** Imports an SVG file as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importSvg(String path, @Nullable String name, boolean preservePosition) {
        long before = replica.revision();
        return replica.awaitCreated(before,
            client.parts().importSvg(projectId, path, name, preservePosition, null).revision(), replica::part);
    }

    /** Imports an SVG file split into several parts, with {@code preservePosition} off. */
    public List<ProjectStateDto.PartStateDto> importSvgSplit(String path, @Nullable String name) {
        return importSvgSplit(path, name, false);
    }

    /** Imports an SVG file split into several parts and returns them as read from the replica. */
    public List<ProjectStateDto.PartStateDto> importSvgSplit(String path, @Nullable String name, boolean preservePosition) {
        long before = replica.revision();
        // The extra true argument asks for a split import. This is why it waits through
        // awaitCreatedBatch and returns a list.
        long after = client.parts().importSvg(projectId, path, name, preservePosition, true, null).revision();
        return replica.awaitCreatedBatch(before, after, replica::part);
    }

    /** Imports SVG content (as a string) as a part, with {@code preservePosition} off. */
    public ProjectStateDto.PartStateDto importSvgContent(String content, @Nullable String name) {
        return importSvgContent(content, name, false);
    }

    /** Imports SVG content (as a string) as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importSvgContent(String content, @Nullable String name, boolean preservePosition) {
        long before = replica.revision();
        return replica.awaitCreated(before,
            client.parts().importSvgContent(projectId, content, name, preservePosition, null).revision(), replica::part);
    }

    /** Imports a STEP file as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importStep(String path, @Nullable String name) {
        long before = replica.revision();
        // This overload sends neither a contour mode nor a position flag, leaving both to the
        // service.
        return replica.awaitCreated(before, client.parts().importStep(projectId, path, name, null).revision(), replica::part);
    }

    /** Imports a STEP file as a part with an explicit contour mode and position handling. */
    public ProjectStateDto.PartStateDto importStep(String path, @Nullable String name, StepContourMode mode, boolean preservePosition) {
        long before = replica.revision();
        // mode.name() sends the enum constant's name, so renaming a StepContourMode constant
        // changes the value sent to the service.
        return replica.awaitCreated(before,
            client.parts().importStep(projectId, path, name, preservePosition, mode.name(), null).revision(), replica::part);
    }

    /** Imports STEP content (as a string) as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importStepContent(String content, @Nullable String name) {
        long before = replica.revision();
        // Content imports always send preservePosition false and no contour mode, since this
        // method has no way to set them.
        return replica.awaitCreated(before,
            client.parts().importStepContent(projectId, content, name, false, null, null).revision(), replica::part);
    }

    /** Imports a Gerber file as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importGerber(String path, @Nullable String name) {
        long before = replica.revision();
        return replica.awaitCreated(before, client.parts().importGerber(projectId, path, name, null).revision(), replica::part);
    }

    /** Imports Gerber content (as a string) as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importGerberContent(String content, @Nullable String name) {
        long before = replica.revision();
        return replica.awaitCreated(before, client.parts().importGerberContent(projectId, content, name, null).revision(), replica::part);
    }

    /** Imports an Excellon drill file as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importExcellon(String path, @Nullable String name) {
        long before = replica.revision();
        return replica.awaitCreated(before, client.parts().importExcellon(projectId, path, name, null).revision(), replica::part);
    }

    /** Imports Excellon content (as a string) as a part and returns it as read from the replica. */
    public ProjectStateDto.PartStateDto importExcellonContent(String content, @Nullable String name) {
        long before = replica.revision();
        return replica.awaitCreated(before, client.parts().importExcellonContent(projectId, content, name, null).revision(), replica::part);
    }

    /** Deletes a part. */
    public void delete(String partId) {
        // Part mutations apply the response before returning, so the replica reflects the change
        // at once.
        replica.apply(client.parts().delete(projectId, partId, null));
    }

    /** Pushes a modifier onto a part's modifier chain. */
    public void pushModifier(String partId, PartModifierDto modifier) {
        replica.apply(client.parts().pushModifier(projectId, partId, modifier, null));
    }

    /** Replaces the modifier at {@code index}. */
    public void updateModifier(String partId, int index, PartModifierDto modifier) {
        // The index addresses a position in the part's modifier chain; this client does not check
        // its range.
        replica.apply(client.parts().updateModifier(projectId, partId, index, modifier, null));
    }

    /** Removes the modifier at {@code index}. */
    public void removeModifier(String partId, int index) {
        replica.apply(client.parts().removeModifier(projectId, partId, index, null));
    }
}
