package ca.lanrazo.server.core.events.project;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.server.core.Event;

/** Carries a snapshot of the project state. */
public record ProjectSnapshotEvent(ProjectStateDto project) implements Event {}
