/*
 * Two FlatEndmill tools are built with the same UUID. The 6 mm one is registered first, and a
 * preset is then added for the 3 mm one. The test requires that looking up the preset's tool id
 * returns a tool with the 3 mm tool's width, not the instance registered earlier.
 */
package ca.lanrazo.cam.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProjectPresetRegistryTest {

    @Test
    void aPresetWhoseToolIdIsTakenByAnotherToolResolvesToItsOwnTool() {
        Project project = CamProjects.newProject();
        UUID sharedId = UUID.randomUUID();
        Tool sixMm = new FlatEndmill(sharedId, "6 mm", 6.0, 20.0, 6.0, 2);
        project.tools().add(sixMm);
        Tool threeMm = new FlatEndmill(sharedId, "3 mm", 3.0, 12.0, 3.0, 2);

        BaseToolPreset preset = CamProjects.addPreset(project, threeMm);

        Tool resolved = project.tools().get(preset.getToolId());
        assertNotSame(sixMm, resolved);
        // A width of 3.0 at the tool's own height matches the 3 mm tool. The 6 mm tool would give
        // 6.0.
        assertEquals(3.0, resolved.getWidthAtHeight(resolved.getHeight()));
    }
}
