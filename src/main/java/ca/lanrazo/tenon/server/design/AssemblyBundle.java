/*
 * Builds 3D files for each line item by overlaying its params on the stock params and asking its
 * product for an assembly; when one exists, it adds a plain STL, an exploded STL and a STEP file,
 * all named from the item-N base.
 */
package ca.lanrazo.tenon.server.design;

import ca.lanrazo.generative.LineItem;
import ca.lanrazo.generative.assembly.mesh.StlWriter;
import ca.lanrazo.generative.assembly.step.StepExport;
import ca.lanrazo.generative.param.Params;

import java.util.ArrayList;
import java.util.List;

/** 3D files (STL, exploded STL and STEP) for a session's line items. */
final class AssemblyBundle {

  private static final double EXPLODE_AMOUNT = 0.5;

  private AssemblyBundle() {}

  static List<DesignSession.ThreeDFile> forItems(List<LineItem> items,
      Params stockParams) {
    List<DesignSession.ThreeDFile> out = new ArrayList<>();
    int n = 1;
    for (LineItem line : items) {
      var built = stockParams.overlay(line.params());
      var assembly = line.product().assemble3D(built, line.decals());
      if (assembly.isPresent()) {
        var a = assembly.get();
        String base = "item-" + n;
        out.add(new DesignSession.ThreeDFile(base + ".stl", StlWriter.of(base, a)));
        out.add(new DesignSession.ThreeDFile(base + "-exploded.stl",
            StlWriter.of(base + "-exploded", a.exploded(EXPLODE_AMOUNT))));
        out.add(new DesignSession.ThreeDFile(base + ".step", StepExport.of(base, a)));
      }
      // The number advances even when an item has no assembly, so the third item is always item-3
      // even if the second is skipped.
      n++;
    }
    return out;
  }
}
