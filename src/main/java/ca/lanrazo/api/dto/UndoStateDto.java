package ca.lanrazo.api.dto;

import javax.annotation.Nullable;

/** Edit-history state. */
public record UndoStateDto(
        boolean canUndo,
        boolean canRedo,
        @Nullable String nextUndoDescription,
        @Nullable String nextRedoDescription) {}
