/*
 * Wraps a list of path id strings in a single record.
 */
package ca.lanrazo.api.dto.geometry;

import java.util.List;

public record PathIdList(List<String> pathIds) {
}
