package ca.lanrazo.server.core.events.part;

import ca.lanrazo.api.dto.PartDto;
import ca.lanrazo.api.dto.geometry.PathDto;
import ca.lanrazo.server.core.Event;

import java.util.List;

/**
 * Published when a part's modifier chain changes; carries the part and its paths after the change.
 */
public record PartModifiersChangedEvent(
        String partId, PartDto part, List<PathDto> paths)
        implements Event {}
