package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.render.Export;
import ca.lanrazo.tenon.api.TabPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the export's printed tab labels on the packed sheet. The per-panel combined
 * sheets are matched by their {@code panel-N-combined} name, placed on a square-ish grid
 * of panels, and the {@code tab@} coordinates they print are shifted by each cell's
 * offset (Y flipped against the sheet height).
 */
final class SheetTabs {

    private static final Pattern PANEL = Pattern.compile("panel-(\\d+)-combined\\.svg");
    private static final Pattern TAB = Pattern.compile("tab@[^=\\s]*=(-?[0-9.]+),(-?[0-9.]+)");

    private SheetTabs() {}

    static List<TabPoint> locate(
            double boardWidth, double boardLength, double gap, int panelCount,
            List<Export.ExportFile> files) {
        // A near-square grid: 5 panels give 3 columns and 2 rows.
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(panelCount)));
        int rows = Math.max(1, (int) Math.ceil((double) panelCount / cols));
        // For example, 2 rows with a length of 1000 and a gap of 10 give a sheet height of 2010.
        double sheetHeight = rows * boardLength + (rows - 1) * gap;
        List<TabPoint> out = new ArrayList<>();
        for (Export.ExportFile file : files) {
            // matches() needs the whole name to fit the pattern, so a name with a prefix or path
            // is skipped.
            Matcher panel = PANEL.matcher(file.name());
            if (!panel.matches()) {
                continue;
            }
            // Panel numbers in file names start at 1, and the grid cell index starts at 0.
            int p = Integer.parseInt(panel.group(1)) - 1;
            int col = p % cols;
            int row = p / cols;
            double xOffset = col * (boardWidth + gap);
            double yOffset = row * (boardLength + gap);
            Matcher tab = TAB.matcher(file.content());
            while (tab.find()) {
                double tx = Double.parseDouble(tab.group(1));
                double ty = Double.parseDouble(tab.group(2));
                // Y is measured from the top of the sheet: the cell's top edge is subtracted from
                // the sheet height, then the tab's own y is added.
                out.add(new TabPoint(xOffset + tx, sheetHeight - yOffset - boardLength + ty));
            }
        }
        return out;
    }
}
