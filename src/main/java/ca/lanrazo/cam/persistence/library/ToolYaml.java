/*
 * Rebuilds tools and their presets from the maps and lists of a parsed YAML document. parseTools
 * passes each entry of the "tools" list to parseTool, which picks laser or endmill construction
 * from the "type" key, sets the optional part number and adds the entry's presets. Only then does
 * MaterialPresetCatalog.applyTo see the finished tool. Any failing entry, such as one with an
 * unknown type or enum name, throws out of parseTools, and no list is returned.
 */
package ca.lanrazo.cam.persistence.library;

import ca.lanrazo.cam.gcode.Coolant;
import ca.lanrazo.cam.operation.CutDirection;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.cam.toolpath.entry.PlungeEntry;
import ca.lanrazo.cam.toolpath.entry.RampEntry;
import ca.lanrazo.cam.tools.BaseToolPreset;
import ca.lanrazo.cam.tools.LaserMode;
import ca.lanrazo.cam.tools.LaserTool;
import ca.lanrazo.cam.tools.MaterialPresetCatalog;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.endmills.AbstractEndmill;
import ca.lanrazo.cam.tools.endmills.BallEndmill;
import ca.lanrazo.cam.tools.endmills.BurrEndmill;
import ca.lanrazo.cam.tools.endmills.FlatEndmill;
import ca.lanrazo.cam.tools.endmills.TaperedBallEndmill;
import ca.lanrazo.cam.tools.endmills.VBit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * YAML mapping helpers for {@link Tool},
 * {@link BaseToolPreset}, and their entry strategies.
 */
final class ToolYaml {

    private ToolYaml() {}

    @SuppressWarnings("unchecked")
    static List<Tool> parseTools(Map<String, Object> root) {
        List<Map<String, Object>> toolMaps = (List<Map<String, Object>>) root.get("tools");
        // With no "tools" key the result is an immutable empty list.
        if (toolMaps == null) return List.of();

        List<Tool> tools = new ArrayList<>();
        for (Map<String, Object> map : toolMaps) {
            Tool tool = parseTool(map);
            MaterialPresetCatalog.applyTo(tool);
            tools.add(tool);
        }
        return tools;
    }

    private static Tool parseTool(Map<String, Object> map) {
        String type = YamlValues.getString(map, "type");
        UUID id = YamlValues.getUUID(map, "id");
        String name = YamlValues.getString(map, "name");
        // Only the exact string "LaserTool" selects a laser. Every other value goes to
        // parseEndmill: a missing type fails in its switch with NullPointerException, and an
        // unrecognised one with IllegalArgumentException.
        Tool tool = "LaserTool".equals(type)
                ? parseLaser(map, id, name)
                : parseEndmill(map, type, id, name);
        // The part number is set only when the key exists, so an absent key leaves whatever value
        // the constructor gave.
        if (map.containsKey("partNumber")) {
            setPartNumber(tool, YamlValues.getString(map, "partNumber"));
        }
        parsePresets(map, tool);
        return tool;
    }

    private static void setPartNumber(Tool tool, String partNumber) {
        // A tool of neither class gets no part number. parseTool only builds these two kinds, so
        // one branch always matches there.
        if (tool instanceof LaserTool laser) {
            laser.setPartNumber(partNumber);
        } else if (tool instanceof AbstractEndmill endmill) {
            endmill.setPartNumber(partNumber);
        }
    }

    @SuppressWarnings("unchecked")
    private static void parsePresets(Map<String, Object> map, Tool tool) {
        List<Map<String, Object>> presetMaps = (List<Map<String, Object>>) map.get("presets");
        if (presetMaps != null) {
            for (Map<String, Object> pm : presetMaps) {
                // Each preset is built with its tool so it can record the tool's id, and presets
                // are added in file order.
                tool.addPreset(parsePreset(pm, tool));
            }
        }
    }

    private static LaserTool parseLaser(Map<String, Object> map, UUID id, String name) {
        // Most scalar fields pass a fallback argument, but spotSizeX and spotSizeY do not. The
        // empty-string fallbacks for manufacturer and modelName match ToolYamlWriter, which omits
        // those keys when they are empty.
        return new LaserTool(id, name,
                YamlValues.getStringOrDefault(map, "manufacturer", ""),
                YamlValues.getStringOrDefault(map, "modelName", ""),
                YamlValues.getDouble(map, "powerWatts", 0.0),
                YamlValues.getDouble(map, "wavelength", 0.0),
                YamlValues.getDouble(map, "spotSizeX"),
                YamlValues.getDouble(map, "spotSizeY"),
                YamlValues.getDouble(map, "divergenceParallel", 0.0),
                YamlValues.getDouble(map, "divergencePerpendicular", 0.0),
                YamlValues.getInt(map, "maxPower", 255),
                YamlValues.getDouble(map, "cuttingHeight", 0.0),
                YamlValues.getDouble(map, "overallHeight", 0.0));
    }

    private static AbstractEndmill parseEndmill(Map<String, Object> map, String type,
                                                UUID id, String name) {
        // Height, shank width and flute count are read before the switch because every endmill
        // constructor takes them as its last three arguments.
        double height = YamlValues.getDouble(map, "height");
        double shank = YamlValues.getDouble(map, "shankWidth");
        int flutes = YamlValues.getInt(map, "flutes");

        AbstractEndmill endmill;
        switch (type) {
            case "FlatEndmill" -> endmill = new FlatEndmill(id, name,
                    YamlValues.getDouble(map, "diameter"), height, shank, flutes);
            case "BurrEndmill" -> endmill = new BurrEndmill(id, name,
                    YamlValues.getDouble(map, "diameter"), height, shank, flutes);
            case "BallEndmill" -> endmill = new BallEndmill(id, name,
                    YamlValues.getDouble(map, "diameter"), height, shank, flutes);
            // VBit takes the angle before the tip diameter, while TaperedBallEndmill takes the tip
            // diameter before the angle. Swapping either pair would silently load wrong values.
            case "VBit" -> endmill = new VBit(id, name,
                    YamlValues.getDouble(map, "vAngle"),
                    YamlValues.getDouble(map, "tipDiameter"), height, shank, flutes);
            case "TaperedBallEndmill" -> endmill = new TaperedBallEndmill(id, name,
                    YamlValues.getDouble(map, "tipDiameter"),
                    YamlValues.getDouble(map, "taperAngle"), height, shank, flutes);
            default -> throw new IllegalArgumentException("Unknown tool type: " + type);
        }
        return endmill;
    }

    private static BaseToolPreset parsePreset(Map<String, Object> map, Tool tool) {
        UUID id = YamlValues.getUUID(map, "id");
        String name = YamlValues.getString(map, "name");
        // The material stays null when the key is absent.
        String material = map.containsKey("material") ? YamlValues.getString(map, "material") : null;
        BaseToolPreset preset = new BaseToolPreset(id, name, tool.getId(), material);

        // Setters are passed as callbacks. The boolean fields carry explicit fallback arguments
        // (false, false, true), and the enum fields go through valueOf, which throws
        // IllegalArgumentException for an unknown constant name.
        YamlValues.optDouble(map, "hFeedRate", preset::setHFeedRate);
        YamlValues.optDouble(map, "vFeedRate", preset::setVFeedRate);
        YamlValues.optDouble(map, "depthOfCut", preset::setDepthOfCut);
        YamlValues.optDouble(map, "stepover", preset::setStepover);
        YamlValues.optDouble(map, "chipload", preset::setChipload);
        YamlValues.optBool(map, "useChiploadFeed", false, preset::setUseChiploadFeed);
        YamlValues.optInt(map, "rpm", preset::setRpm);
        YamlValues.optString(map, "direction", s -> preset.setDirection(CutDirection.valueOf(s)));

        // The strategy is replaced only when the key exists, so an entry without it keeps the
        // preset's initial strategy.
        if (map.containsKey("entryStrategy")) {
            preset.setEntryStrategy(parseEntryStrategy(map.get("entryStrategy")));
        }

        YamlValues.optDouble(map, "finishPass", preset::setFinishPass);
        YamlValues.optBool(map, "springPass", false, preset::setSpringPass);
        YamlValues.optBool(map, "clearShoulders", true, preset::setClearShoulders);
        YamlValues.optString(map, "coolant", s -> preset.setCoolant(Coolant.valueOf(s)));
        YamlValues.optInt(map, "numPasses", preset::setNumPasses);
        YamlValues.optDouble(map, "zStep", preset::setZStep);
        YamlValues.optInt(map, "power", preset::setPower);
        YamlValues.optString(map, "laserMode", s -> preset.setLaserMode(LaserMode.valueOf(s)));

        return preset;
    }

    @SuppressWarnings("unchecked")
    private static EntryStrategy parseEntryStrategy(Object value) {
        // Two stored forms are accepted: a map with type and rampAngle, as ToolYamlWriter writes,
        // or a bare string. In both, anything other than "Ramp" becomes a plunge entry. For
        // example, {type: Ramp} without rampAngle passes 3.0 as the fallback angle, and the bare
        // string "Ramp" uses RampEntry's no-argument constructor.
        if (value instanceof Map<?, ?> esMap) {
            Map<String, Object> m = (Map<String, Object>) esMap;
            return "Ramp".equals(YamlValues.getString(m, "type"))
                    ? new RampEntry(YamlValues.getDouble(m, "rampAngle", 3.0))
                    : new PlungeEntry();
        }
        if (value instanceof String esStr) {
            return "Ramp".equals(esStr) ? new RampEntry() : new PlungeEntry();
        }
        // Any other value, such as null or a number, also gives a plunge entry.
        return new PlungeEntry();
    }
}
