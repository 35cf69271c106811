package ca.lanrazo.step.iso10303;

import java.util.List;

/**
 * A value appearing inside an entity's parameter list, per ISO 10303-21:
 * <ul>
 *   <li>{@link Ref} — {@code #nnn}, reference to another entity</li>
 *   <li>{@link Text} — a string literal</li>
 *   <li>{@link Enumeration} — an enumeration, written between dots (e.g. {@code .T.})</li>
 *   <li>{@link Real} / {@link IntValue} — numeric literals</li>
 *   <li>{@link Unset} — {@code $}, an omitted / null attribute</li>
 *   <li>{@link Derived} — {@code *}, a value derived by a subtype</li>
 *   <li>{@link ValueList} — a nested list</li>
 *   <li>{@link Instance} — a typed-parameter usage, a keyword plus a parenthesised argument list</li>
 * </ul>
 */
public sealed interface StepValue {

    /** {@code #nnn} — a reference to the entity with the given id. */
    record Ref(int id) implements StepValue {
    }

    /** A string literal, with surrounding quotes stripped and {@code ''} decoded to {@code '}. */
    record Text(String value) implements StepValue {
    }

    /** An enumeration value, without the surrounding dots (e.g. {@code "T"}). */
    record Enumeration(String name) implements StepValue {
    }

    /** A real numeric literal. */
    record Real(double value) implements StepValue {
    }

    /** An integer numeric literal. */
    record IntValue(long value) implements StepValue {
    }

    /** {@code $} — an unset / omitted attribute. */
    record Unset() implements StepValue {
    }

    /** {@code *} — a value derived by a subtype. */
    record Derived() implements StepValue {
    }

    /** A nested parenthesised value list. */
    record ValueList(List<StepValue> items) implements StepValue {

        public ValueList {
            // The copy makes the list immutable and rejects null elements; the parser never
            // produces a null element.
            items = List.copyOf(items);
        }
    }

    /** A typed-parameter usage such as {@code LENGTH_MEASURE(250.0)}: a keyword and its arguments. */
    record Instance(StepRecord call) implements StepValue {
    }
}
