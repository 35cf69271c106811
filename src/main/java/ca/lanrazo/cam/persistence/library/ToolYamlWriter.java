/*
 * Turns tools and their presets into nested maps and lists and writes them through
 * YamlValues.writeYaml under a "tools" key. toolToMap records the type name, identity and optional
 * part number, then geometry chosen by the tool's class, and finally the presets. ToolYaml parses
 * these same keys and type names, so a change on one side needs the same change on the other for
 * saved libraries to reload.
 */
package ca.lanrazo.cam.persistence.library;

import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.RampEntry;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.cam.tools.endmills.BallEndmill;
import ca.lanrazo.cam.tools.endmills.BurrEndmill;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.cam.tools.endmills.TaperedBallEndmill;
import ca.lanrazo.cam.tools.endmills.VBit;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serialization helpers that convert tool and preset objects to
 * YAML-compatible maps and lists.
 */
final class ToolYamlWriter {

    private ToolYamlWriter() {}

    static void saveTools(List<Tool> tools, Path file) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        List<Map<String, Object>> toolMaps = new ArrayList<>();
        for (Tool tool : tools) {
            toolMaps.add(toolToMap(tool));
        }
        root.put("tools", toolMaps);
        YamlValues.writeYaml(root, file);
    }

    private static Map<String, Object> toolToMap(Tool tool) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", toolTypeName(tool));
        map.put("id", tool.getId().toString());
        map.put("name", tool.getName());
        // Null and empty part numbers are both left out, and ToolYaml reads the key only when it
        // is present.
        if (tool.getPartNumber() != null && !tool.getPartNumber().isEmpty()) {
            map.put("partNumber", tool.getPartNumber());
        }
        writeGeometry(map, tool);
        writePresets(map, tool);
        return map;
    }

    private static String toolTypeName(Tool tool) {
        // The first matching instanceof wins, so for a tool that is an instance of several listed
        // classes this order decides its name. The strings must equal the labels that parseTool
        // and parseEndmill switch on.
        if (tool instanceof VBit) return "VBit";
        if (tool instanceof TaperedBallEndmill) return "TaperedBallEndmill";
        if (tool instanceof BurrEndmill) return "BurrEndmill";
        if (tool instanceof BallEndmill) return "BallEndmill";
        if (tool instanceof FlatEndmill) return "FlatEndmill";
        if (tool instanceof LaserTool) return "LaserTool";
        // The exception is thrown while saveTools is still building maps, before writeYaml is
        // reached, so no file is written.
        throw new IllegalArgumentException("Unsupported tool type: " + tool.getClass().getSimpleName());
    }

    private static void writeGeometry(Map<String, Object> map, Tool tool) {
        if (tool instanceof LaserTool laser) {
            writeLaserGeometry(map, laser);
        } else if (tool instanceof VBit vbit) {
            map.put("vAngle", vbit.getVAngle());
            map.put("tipDiameter", vbit.getTipDiameter());
            writeEndmillCommon(map, tool);
        } else if (tool instanceof TaperedBallEndmill tbe) {
            map.put("tipDiameter", tbe.getTipDiameter());
            map.put("taperAngle", tbe.getTaperAngle());
            writeEndmillCommon(map, tool);
        } else {
            // Flat, burr and ball endmills store one diameter, taken as the width at the tool's
            // full height. parseEndmill passes it back as the diameter constructor argument.
            map.put("diameter", tool.getWidthAtHeight(tool.getHeight()));
            writeEndmillCommon(map, tool);
        }
    }

    private static void writeEndmillCommon(Map<String, Object> map, Tool tool) {
        // parseEndmill reads these three keys before its type switch, so every endmill branch must
        // call this.
        map.put("height", tool.getHeight());
        map.put("shankWidth", tool.getShankWidth());
        map.put("flutes", tool.getFlutes());
    }

    private static void writeLaserGeometry(Map<String, Object> map, LaserTool laser) {
        map.put("powerWatts", laser.getPowerWatts());
        map.put("spotSizeX", laser.getSpotSizeX());
        map.put("spotSizeY", laser.getSpotSizeY());
        map.put("maxPower", laser.getMaxPower());
        // Empty manufacturer and model names are omitted, and parseLaser restores them as empty
        // strings.
        if (!laser.getManufacturer().isEmpty()) map.put("manufacturer", laser.getManufacturer());
        if (!laser.getModelName().isEmpty()) map.put("modelName", laser.getModelName());
        // These optional laser values go through putIfPositive, and parseLaser reads each of these
        // keys with a fallback of 0.0.
        YamlValues.putIfPositive(map, "wavelength", laser.getWavelength());
        YamlValues.putIfPositive(map, "divergenceParallel", laser.getDivergenceParallel());
        YamlValues.putIfPositive(map, "divergencePerpendicular", laser.getDivergencePerpendicular());
        YamlValues.putIfPositive(map, "cuttingHeight", laser.getCuttingHeight());
        YamlValues.putIfPositive(map, "overallHeight", laser.getOverallHeight());
    }

    private static void writePresets(Map<String, Object> map, Tool tool) {
        // A tool without presets gets no presets key, which parsePresets treats as an empty list.
        if (tool.getPresets().isEmpty()) return;
        List<Map<String, Object>> presetMaps = new ArrayList<>();
        for (ToolPreset preset : tool.getPresets()) {
            presetMaps.add(presetToMap(preset));
        }
        map.put("presets", presetMaps);
    }

    private static Map<String, Object> presetToMap(ToolPreset preset) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", preset.getId().toString());
        map.put("name", preset.getName());
        YamlValues.putIfPresent(map, "material", preset.getMaterial());
        // Only BaseToolPreset carries the tuning fields. Any other ToolPreset keeps just id, name
        // and material here, and ToolYaml reloads every preset as a BaseToolPreset.
        if (preset instanceof BaseToolPreset btp) {
            writePresetFields(map, btp);
        }
        return map;
    }

    private static void writePresetFields(Map<String, Object> map, BaseToolPreset btp) {
        YamlValues.putIfPresent(map, "hFeedRate", btp.getHFeedRate());
        YamlValues.putIfPresent(map, "vFeedRate", btp.getVFeedRate());
        YamlValues.putIfPresent(map, "depthOfCut", btp.getDepthOfCut());
        YamlValues.putIfPresent(map, "stepover", btp.getStepover());
        YamlValues.putIfPresent(map, "chipload", btp.getChipload());
        YamlValues.putIfPresent(map, "useChiploadFeed", btp.getUseChiploadFeed());
        YamlValues.putIfPresent(map, "rpm", btp.getRpm());
        // Enums are stored by constant name so valueOf can read them on load; a null enum is
        // passed on as null.
        YamlValues.putIfPresent(map, "direction",
                btp.getDirection() != null ? btp.getDirection().name() : null);
        YamlValues.putIfPresent(map, "entryStrategy",
                btp.getEntryStrategy() != null ? entryStrategyToMap(btp.getEntryStrategy()) : null);
        YamlValues.putIfPresent(map, "finishPass", btp.getFinishPass());
        YamlValues.putIfPresent(map, "springPass", btp.getSpringPass());
        YamlValues.putIfPresent(map, "clearShoulders", btp.getClearShoulders());
        YamlValues.putIfPresent(map, "coolant",
                btp.getCoolant() != null ? btp.getCoolant().name() : null);
        YamlValues.putIfPresent(map, "numPasses", btp.getNumPasses());
        YamlValues.putIfPresent(map, "zStep", btp.getZStep());
        YamlValues.putIfPresent(map, "power", btp.getPower());
        YamlValues.putIfPresent(map, "laserMode",
                btp.getLaserMode() != null ? btp.getLaserMode().name() : null);
    }

    private static Map<String, Object> entryStrategyToMap(EntryStrategy strategy) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The map form with an explicit type is always written, never the bare string. Anything
        // that is not a RampEntry is labelled Plunge, which parseEntryStrategy maps back to a
        // plunge entry.
        if (strategy instanceof RampEntry ramp) {
            map.put("type", "Ramp");
            map.put("rampAngle", ramp.getRampAngle());
        } else {
            map.put("type", "Plunge");
        }
        return map;
    }
}
