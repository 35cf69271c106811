/*
 * Exercises the tool library store against a database file in a temporary directory: seeding
 * shipped defaults, saving and reloading user tools and presets, and resetting an edited shipped
 * entry. The first test closes the store and opens the same file again, so its second block can
 * see only what was written to disk. Each store is closed by try-with-resources before the file is
 * reopened.
 */
package ca.lanrazo.cam.persistence.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.toolpath.entry.RampEntry;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.cam.tools.endmills.VBit;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryStoreTest {

    @TempDir
    Path dir;

    @Test
    void newLibraryIsSeededAndStoresTools() throws Exception {
        // The sub directory does not exist yet, and the test expects the store to open at this
        // path anyway.
        File db = dir.resolve("sub/library.db").toFile();
        UUID toolId = UUID.randomUUID();
        try (LibraryStore store = new LibraryStore(db)) {
            store.applyDefaults();
            // Seeding fills machines and materials as well as tools.
            assertFalse(store.loadAllMachines().isEmpty());
            assertFalse(store.loadAllMaterials().isEmpty());
            Tool shipped = store.loadAllTools().stream()
                    .filter(t -> t.getName().equals("1/8in Flat End Mill")).findFirst().orElseThrow();
            // The seeded tool is recorded as a shipped default under the "tool" kind and comes
            // with at least one preset of its own.
            assertTrue(store.isDefault("tool", shipped.getId()));
            assertFalse(store.loadPresetsForTool(shipped.getId()).isEmpty());

            VBit vbit = new VBit(toolId, "My V", 60.0, 0.2, 8.0, 6.0, 1);
            vbit.setPartNumber("V-60");
            vbit.setToolNumber(7);
            store.saveTool(vbit);
            BaseToolPreset preset = new BaseToolPreset(UUID.randomUUID(), "Oak", toolId, "Hardwood");
            preset.setHFeedRate(900.0);
            // The entry strategy is checked after reopening through the ramp angle, so it must be
            // stored with its settings and not only its kind.
            preset.setEntryStrategy(new RampEntry(4.0));
            store.savePreset(preset);
            // A preset whose tool id matches no stored tool is expected to be rejected with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class,
                    () -> store.savePreset(new BaseToolPreset(UUID.randomUUID(), "x", UUID.randomUUID(), null)));
        }
        try (LibraryStore store = new LibraryStore(db)) {
            // Applying defaults again on a library that already holds them must keep the user's
            // tool and preset, which the assertions below read back.
            store.applyDefaults();
            VBit back = assertInstanceOf(VBit.class, store.loadTool(toolId));
            assertEquals("My V", back.getName());
            assertEquals(60.0, back.getVAngle());
            assertEquals(0.2, back.getTipDiameter());
            assertEquals(8.0, back.getHeight());
            assertEquals("V-60", back.getPartNumber());
            assertEquals(7, back.getToolNumber());
            // A tool the user saved counts as user-modified even though it never was a shipped
            // entry.
            assertTrue(store.isUserModified("tool", toolId));
            List<BaseToolPreset> presets = store.loadPresetsForTool(toolId);
            assertEquals(1, presets.size());
            assertEquals(900.0, presets.get(0).getHFeedRate());
            assertEquals(4.0, assertInstanceOf(RampEntry.class, presets.get(0).getEntryStrategy()).getRampAngle());
        }
    }

    @Test
    void resetRestoresOnlyTheShippedEntity() throws Exception {
        try (LibraryStore store = new LibraryStore(dir.resolve("library.db").toFile())) {
            store.applyDefaults();
            List<Tool> tools = store.loadAllTools();
            // Both tools come from the shipped defaults, so seeding must provide at least two.
            Tool a = tools.get(0);
            Tool b = tools.get(1);
            store.saveTool(new FlatEndmill(a.getId(), "Edited", 5.0, 10.0, 5.0, 3));
            store.deleteTool(b.getId());
            assertTrue(store.isUserModified("tool", a.getId()));

            // Only a is reset; b stays deleted, which the null load below checks.
            store.resetToDefault("tool", a.getId());

            assertEquals(a.getName(), store.loadTool(a.getId()).getName());
            assertFalse(store.isUserModified("tool", a.getId()));
            assertEquals(null, store.loadTool(b.getId()));
        }
    }
}
