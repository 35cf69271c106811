package ca.lanrazo.server.core.events.project;

import ca.lanrazo.server.core.Event;

import javax.annotation.Nullable;

/**
 * Published when the open project's persistence state changes: its path, the dirty flag, or an
 * autosave error.
 */
public record ProjectPersistenceChangedEvent(
        boolean dirty, @Nullable String path, @Nullable String autosaveError)
        implements Event {}
