/*
 * Immutable Event record carrying the JobDto snapshot for toolpath job progress.
 */
package ca.lanrazo.server.core.events.toolpath;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.server.core.Event;

public record ToolpathJobProgressEvent(JobDto job) implements Event {}
