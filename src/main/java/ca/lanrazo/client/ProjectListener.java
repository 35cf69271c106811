package ca.lanrazo.client;

import ca.lanrazo.api.dto.GroupDto;
import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectDto;
import ca.lanrazo.api.dto.ProjectStateDto;

import java.util.List;

/**
 * Observer interface for a single project's changes. Callbacks run on the project's notify thread, in the order the dispatches were
 * queued. Keyed callbacks receive the entity read from the state snapshot that belongs to the event. Every callback defaults to a
 * no-op, so an implementation overrides only what it needs.
 */
public interface ProjectListener {

    /** Coarse notification with the latest project state; coalesced across consecutive state changes. */
    default void onStateChanged(ProjectStateDto state) {}

    /**
     * Fired on project.setup.changed, with the project taken from the snapshot paired with the
     * event.
     */
    default void onSetupChanged(ProjectDto project) {}

    /**
     * Fired on project.persistence.changed, with the project taken from the paired snapshot.
     */
    default void onPersistenceChanged(ProjectDto project) {}

    /**
     * Fired on both project.opened and project.closed.
     */
    default void onClientsChanged(ProjectDto project) {}

    /** A part was imported. */
    default void onPartImported(ProjectStateDto.PartStateDto part) {}

    /** A part's modifiers, one of its paths, or one of its path groups changed; the updated part is handed over. */
    default void onPartChanged(ProjectStateDto.PartStateDto part) {}

    /** A part was removed. */
    default void onPartDeleted(String partId) {}

    /** An operation was created (or duplicated). */
    default void onOperationCreated(OperationDto operation) {}

    /** An operation's fields changed; the updated {@link OperationDto} is handed over. */
    default void onOperationChanged(OperationDto operation) {}

    /** An operation was removed. */
    default void onOperationDeleted(String operationId) {}

    /** Operations were reordered (rides the {@code operation_order.changed} event). */
    default void onOperationsReordered(List<OperationDto> operations) {}

    /** A group was created. */
    default void onGroupCreated(GroupDto group) {}

    /** A group's name or properties changed. */
    default void onGroupChanged(GroupDto group) {}

    /** A group was deleted. */
    default void onGroupDeleted(String groupId) {}

    /** A toolpath generation job started. */
    default void onToolpathJobStarted(JobDto job) {}

    /** A toolpath generation job reported progress. */
    default void onToolpathJobProgress(JobDto job) {}

    /** A toolpath generation job completed. */
    default void onToolpathJobCompleted(JobDto job) {}

    /** A toolpath generation job was cancelled. */
    default void onToolpathJobCancelled(JobDto job) {}

    /** A toolpath generation job failed. */
    default void onToolpathJobFailed(JobDto job) {}
}
