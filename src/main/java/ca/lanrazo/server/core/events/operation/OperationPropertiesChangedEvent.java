package ca.lanrazo.server.core.events.operation;

import ca.lanrazo.server.core.Event;

import java.util.Map;

/**
 * Published when an operation's properties change; carries the raw values written and their
 * resolved forms.
 */
public record OperationPropertiesChangedEvent(
        String operationId, Map<String, Object> properties, Map<String, Object> resolved)
        implements Event {}
