package ca.lanrazo.step.iso10303;

import java.util.List;
import java.util.Objects;

/**
 * A single entity record inside an ISO 10303-21 instance: an uppercase entity keyword followed by
 * its ordered parameter list, for example {@code CARTESIAN_POINT(...)}.
 *
 * @param keyword   the entity keyword exactly as written in the file (uppercase)
 * @param arguments the ordered parameter values
 */
public record StepRecord(String keyword, List<StepValue> arguments) {

    public StepRecord {
        Objects.requireNonNull(keyword, "keyword must not be null");
        // A null argument list throws NullPointerException from List.copyOf, as does any null
        // element.
        arguments = List.copyOf(arguments);
    }
}
