package ca.lanrazo.tenon.ui.preview;

/**
 * One path of a sheet: its {@code d} path data and its CSS class list.
 */
public record SheetPath(String d, String cssClass) {
}
