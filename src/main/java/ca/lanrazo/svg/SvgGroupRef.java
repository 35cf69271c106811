package ca.lanrazo.svg;

/**
 * One enclosing {@code <g>} group of a path: its {@code id} token and a short display
 * {@code name}; either may be {@code null}.
 */
public record SvgGroupRef(String id, String name) {
}
