/*
 * Checks how an operation group and its children work together in a project. A child added to a
 * group reports the group's tool preset and disabled state as its effective values, while its own
 * fields stay unchanged. A child's property change reaches the group's listeners as a single
 * "children" event, and this stops once the child is removed. Copying an operation gives it a new
 * id and a "(Copy)" name and keeps its settings.
 */
package ca.lanrazo.cam.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.contour.ContourOperation;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Group membership: inherited preset and enabled state, change bubbling, copies. */
class OperationGroupTest {

    @Test
    void childInheritsPresetAndEnabledStateFromItsGroup() {
        Project project = new Project("p", "MDF", BaseMachine.createDefault("m"), new Point3D(50, 50, 10));
        project.generation().setAutoGenerateToolpaths(false);
        BaseToolPreset preset = new BaseToolPreset("6 mm", new FlatEndmill("6 mm", 6.0), "MDF");
        preset.setHFeedRate(900.0);
        project.presets().add(preset);

        OperationGroup group = new OperationGroup("Roughing");
        ContourOperation child = new ContourOperation("Outline");
        group.addOperation(child);
        project.addOperation(group);
        // The preset is set on the group only after the group and child are in the project, and
        // the child never gets one of its own.
        group.setToolPresetId(preset.getId());

        // The child's own preset id stays null; the effective id, the preset lookup and the 900
        // feed rate all come from the group.
        assertNull(child.getToolPresetId());
        assertEquals(preset.getId(), child.getEffectiveToolPresetId());
        assertSame(preset, child.getToolPreset().orElseThrow());
        assertSame(project, child.getProject());
        assertEquals(900.0, child.resolveHFeedRateValue());

        group.setEnabled(false);
        // The child's own flag stays true, but disabling the group makes it effectively disabled.
        assertTrue(child.isEnabled());
        assertFalse(child.isEffectivelyEnabled());
    }

    @Test
    void childChangesBubbleUpAsChildrenEventsUntilRemoved() {
        OperationGroup group = new OperationGroup("G");
        ContourOperation child = new ContourOperation("A");
        group.addOperation(child);
        List<String> events = new ArrayList<>();
        group.addPropertyChangeListener(e -> events.add(e.getPropertyName()));

        child.setName("B");
        // Renaming the child reaches the group's listener as exactly one "children" event, not as
        // the child's name change.
        assertEquals(List.of("children"), events);
        group.removeOperation(child);
        events.clear();
        // After removal the rename raises no group event, and the child no longer points to a
        // parent group.
        child.setName("C");
        assertTrue(events.isEmpty());
        assertNull(child.getParentGroup());
    }

    @Test
    void copyKeepsSettingsUnderANewIdentity() {
        ContourOperation op = new ContourOperation("Outline");
        op.setEntryPoint(new Point3D(3, 4, 0));
        op.setEndDepth(-2.0);
        op.setEnabled(false);
        ContourOperation copy = (ContourOperation) op.copy();
        // The copy gets a new id and the " (Copy)" name suffix, and keeps the entry point, end
        // depth and disabled flag.
        assertNotEquals(op.getId(), copy.getId());
        assertEquals("Outline (Copy)", copy.getName());
        assertEquals(new Point3D(3, 4, 0), copy.getEntryPoint().orElseThrow());
        assertEquals(-2.0, copy.getEndDepth());
        assertFalse(copy.isEnabled());
    }
}
