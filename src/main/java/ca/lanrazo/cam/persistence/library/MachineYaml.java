/*
 * Converts machine definitions to and from the plain maps and lists of a YAML document.
 * parseMachines builds one BaseMachine per entry of the "machines" list through the private parse
 * helpers, filling in fallback values for absent keys. saveMachines goes the other way through
 * machineToMap and passes the tree to YamlValues.writeYaml. Both sides use the same key names, so
 * renaming a key on one side breaks loading of files written by the other.
 */
package ca.lanrazo.cam.persistence.library;

import ca.lanrazo.cam.gcode.BaseMachine;
import ca.lanrazo.cam.gcode.CoolantConfig;
import ca.lanrazo.cam.gcode.GCodeDialect;
import ca.lanrazo.cam.geometry.Point3D;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * YAML mapping helpers for {@link BaseMachine} and
 * {@link CoolantConfig} values.
 */
final class MachineYaml {

    private MachineYaml() {}

    static List<BaseMachine> parseMachines(Map<String, Object> root) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> machineMaps = (List<Map<String, Object>>) root.get("machines");
        // With no "machines" key the result is an immutable empty list; otherwise it is a mutable
        // list in file order.
        if (machineMaps == null) return List.of();

        List<BaseMachine> machines = new ArrayList<>();
        for (Map<String, Object> map : machineMaps) {
            machines.add(parseMachine(map));
        }
        return machines;
    }

    private static BaseMachine parseMachine(Map<String, Object> map) {
        // An absent key leaves the dialect null. A name that matches no GCodeDialect constant
        // makes valueOf throw IllegalArgumentException, which aborts the whole load.
        GCodeDialect dialect = map.containsKey("gcodeDialect")
                ? GCodeDialect.valueOf(YamlValues.getString(map, "gcodeDialect")) : null;
        double[] accel = parseAcceleration(map);

        // Arguments are positional, so they must follow the BaseMachine constructor's order. The
        // literal third arguments, such as 10000 for minRpm, are passed to YamlValues as
        // fallbacks, and the acceleration array supplies x, y and z in that order.
        return new BaseMachine(
                YamlValues.getUUID(map, "id"),
                YamlValues.getString(map, "name"),
                YamlValues.getInt(map, "minRpm", 10000),
                YamlValues.getInt(map, "maxRpm", 30000),
                YamlValues.getDouble(map, "maxFeedRate", 5000.0),
                YamlValues.getDouble(map, "maxCuttingRate", 3000.0),
                parseWorkArea(map),
                YamlValues.getBoolean(map, "spindleControl", true),
                YamlValues.getDouble(map, "spinUpTime", 2.0),
                parseCoolant(map, "mistCoolant", CoolantConfig.MIST),
                parseCoolant(map, "airCoolant", CoolantConfig.AIR),
                YamlValues.getBoolean(map, "supportsToolChange", false),
                YamlValues.getBoolean(map, "supportsSpindle", true),
                YamlValues.getBoolean(map, "supportsLaser", false),
                dialect,
                accel[0], accel[1], accel[2],
                YamlValues.getDoubleOrNull(map, "laserScanOffsetMm"));
    }

    private static Point3D parseWorkArea(Map<String, Object> map) {
        @SuppressWarnings("unchecked")
        List<Number> wa = (List<Number>) map.get("workArea");
        // Only the first three entries are used. A missing list, or one with fewer entries such as
        // [400, 400], gives a 300 x 300 x 100 work area.
        return wa != null && wa.size() >= 3
                ? new Point3D(wa.get(0).doubleValue(), wa.get(1).doubleValue(), wa.get(2).doubleValue())
                : new Point3D(300.0, 300.0, 100.0);
    }

    private static double[] parseAcceleration(Map<String, Object> map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> accel = (Map<String, Object>) map.get("acceleration");
        if (accel == null) return new double[]{0.0, 0.0, 0.0};
        Double x = YamlValues.getDoubleOrNull(accel, "x");
        Double y = YamlValues.getDoubleOrNull(accel, "y");
        Double z = YamlValues.getDoubleOrNull(accel, "z");
        // Each axis falls back to 0.0 on its own, so {x: 500} gives [500.0, 0.0, 0.0].
        return new double[]{x != null ? x : 0.0, y != null ? y : 0.0, z != null ? z : 0.0};
    }

    private static CoolantConfig parseCoolant(Map<String, Object> map, String key, CoolantConfig fallback) {
        @SuppressWarnings("unchecked")
        Map<String, Object> coolant = (Map<String, Object>) map.get(key);
        // Commands fall back one field at a time: a block holding only on: M8 keeps M8 and takes
        // the off command from the fallback, e.g. CoolantConfig.MIST for mistCoolant. A non-string
        // value throws ClassCastException.
        if (coolant == null) return fallback;
        String on = (String) coolant.get("on");
        String off = (String) coolant.get("off");
        return new CoolantConfig(on != null ? on : fallback.onCommand(),
                                 off != null ? off : fallback.offCommand());
    }

    static void saveMachines(List<BaseMachine> machines, Path file) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        List<Map<String, Object>> machineMaps = new ArrayList<>();
        for (BaseMachine machine : machines) {
            machineMaps.add(machineToMap(machine));
        }
        root.put("machines", machineMaps);
        YamlValues.writeYaml(root, file);
    }

    private static Map<String, Object> machineToMap(BaseMachine machine) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", machine.getId().toString());
        map.put("name", machine.getName());
        map.put("minRpm", machine.getMinRpm());
        map.put("maxRpm", machine.getMaxRpm());
        map.put("maxFeedRate", machine.getMaxFeedRate());
        map.put("maxCuttingRate", machine.getMaxCuttingRate());
        Point3D wa = machine.getWorkArea();
        // The work area is written as a three-element list, the shape parseWorkArea needs to avoid
        // its default.
        map.put("workArea", List.of(wa.x(), wa.y(), wa.z()));
        map.put("spindleControl", machine.isSpindleControl());
        map.put("spinUpTime", machine.getSpinUpTime());
        map.put("supportsToolChange", machine.supportsToolChange());
        map.put("supportsSpindle", machine.supportsSpindle());
        map.put("supportsLaser", machine.supportsLaser());
        // Both coolant blocks are always written in full, so reloading never substitutes the
        // fallback commands.
        map.put("mistCoolant", coolantToMap(machine.getMistCoolant()));
        map.put("airCoolant", coolantToMap(machine.getAirCoolant()));
        // The constant name is stored so parseMachine can turn it back into a dialect with
        // GCodeDialect.valueOf.
        YamlValues.putIfPresent(map, "gcodeDialect",
                machine.getGcodeDialect() != null ? machine.getGcodeDialect().name() : null);
        writeAcceleration(map, machine);
        YamlValues.putIfPositive(map, "laserScanOffsetMm", machine.getLaserScanOffsetMm());
        return map;
    }

    private static void writeAcceleration(Map<String, Object> map, BaseMachine machine) {
        // The block is left out when no axis is positive. parseAcceleration then reads all three
        // axes as 0.0, so zero or negative values load back as zero.
        if (machine.getXAcceleration() <= 0 && machine.getYAcceleration() <= 0
                && machine.getZAcceleration() <= 0) {
            return;
        }
        Map<String, Object> accel = new LinkedHashMap<>();
        YamlValues.putIfPositive(accel, "x", machine.getXAcceleration());
        YamlValues.putIfPositive(accel, "y", machine.getYAcceleration());
        YamlValues.putIfPositive(accel, "z", machine.getZAcceleration());
        map.put("acceleration", accel);
    }

    private static Map<String, String> coolantToMap(CoolantConfig config) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("on", config.onCommand());
        map.put("off", config.offCommand());
        return map;
    }
}
