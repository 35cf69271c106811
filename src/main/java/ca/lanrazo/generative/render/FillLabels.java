/*
 * Precomputes, for every placed part in a job, a map from each block token to its numbered label.
 * The of method walks panels and their placements in order with one counter map shared by the
 * whole job, so numbering never restarts per panel or per part. forPlacement then looks the labels
 * up by the same panel and placement indices.
 */
package ca.lanrazo.generative.render;

import ca.lanrazo.generative.PackedJob;
import ca.lanrazo.generative.ScopedPart;
import ca.lanrazo.generative.model.Part;
import ca.lanrazo.generative.nest.Nesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers engrave fill blocks across a job: each distinct block token of a
 * placed part gets the label <code>&lt;token&gt;-&lt;n&gt;</code> (or
 * <code>fill-&lt;n&gt;</code> for an empty token), counted per token over all
 * panels and placements in order.
 */
public final class FillLabels {

    private static final String UNLABELLED = "fill";

    /**
     * The outer list holds one entry per panel and the inner list one per placement, each a map
     * from token to label.
     */
    private final List<List<Map<String, String>>> byPanelPlacement;

    private FillLabels(final List<List<Map<String, String>>> byPanelPlacement) {
        this.byPanelPlacement = byPanelPlacement;
    }

    public static FillLabels of(final PackedJob job) {
        // Counts are keyed by base rather than by token, so an empty token and a literal "fill"
        // token share one sequence, for example fill-1 and then fill-2.
        final Map<String, Integer> perType = new HashMap<>();
        final List<List<Map<String, String>>> panels = new ArrayList<>(job.panelCount());
        for (int p = 0; p < job.panelCount(); p++) {
            final List<Nesting.Placement> places = job.multi().panels().get(p).placements();
            final List<Map<String, String>> panel = new ArrayList<>(places.size());
            for (final Nesting.Placement place : places) {
                panel.add(assign(job.parts().get(place.index()).part(), perType));
            }
            panels.add(panel);
        }
        return new FillLabels(panels);
    }

    private static Map<String, String> assign(final Part part, final Map<String, Integer> perType) {
        // A LinkedHashMap keeps tokens in first-seen order.
        final Map<String, String> labels = new LinkedHashMap<>();
        for (final String token : part.filledBlocks()) {
            // A token repeated within one part keeps its first label. The same token in a later
            // part draws a new number.
            if (labels.containsKey(token)) {
                continue;
            }
            final String base = token.isEmpty() ? UNLABELLED : token;
            // merge returns the updated count, so a "logo" token in two parts gets logo-1 and then
            // logo-2.
            labels.put(token,
                    base + "-" + perType.merge(base, Integer.valueOf(1), Integer::sum));
        }
        return labels;
    }

    Map<String, String> forPlacement(final int panel, final int placement) {
        // Indices are not checked and must come from the job this was built from.
        return byPanelPlacement.get(panel).get(placement);
    }
}
