package ca.lanrazo.server.core.events.project;

import ca.lanrazo.api.dto.UndoStateDto;
import ca.lanrazo.server.core.Event;

/** Published when the undo state changes. */
public record UndoStateChangedEvent(UndoStateDto state) implements Event {}
