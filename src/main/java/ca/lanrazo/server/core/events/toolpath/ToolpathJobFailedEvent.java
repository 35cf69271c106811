/*
 * Immutable Event record carrying the JobDto of a failed toolpath job.
 */
package ca.lanrazo.server.core.events.toolpath;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.server.core.Event;

public record ToolpathJobFailedEvent(JobDto job) implements Event {}
