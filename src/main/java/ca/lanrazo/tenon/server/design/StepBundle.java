package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.assembly.SpatialAssembly;
import ca.lanrazo.generative.assembly.step.StepExport;
import ca.lanrazo.generative.param.Params;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * STEP bundle assembly for a cart: each line item's 3D assembly is split per part by
 * the engine, and every part becomes one uniquely named {@code .step} file.
 */
final class StepBundle {

    private StepBundle() {}

    /**
     * One file per part of every line item that has a 3D assembly; names carry the
     * 1-based item number and the part's role slug, made unique across the bundle.
     */
    static List<DesignSession.ThreeDFile> forItems(List<LineItem> items, Params stockParams) {
        List<DesignSession.ThreeDFile> files = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        // The item number advances for every item, even those with no 3D assembly, so numbers
        // follow the item's position in the list.
        int index = 1;
        for (LineItem item : items) {
            // The item's params are laid over the stock params.
            Params params = stockParams.overlay(item.params());
            Optional<SpatialAssembly> assembly = item.product().assemble3D(params, item.decals());
            if (assembly.isPresent()) {
                for (StepExport.PartStep part : StepExport.perPart(assembly.get())) {
                    // The taken set is shared by all items, so stems are unique across the whole
                    // bundle.
                    String stem = StepNames.unique(taken, "item-" + index + "-" + StepNames.slug(part.role()));
                    files.add(new DesignSession.ThreeDFile(stem + ".step", part.step()));
                }
            }
            index++;
        }
        return files;
    }
}
