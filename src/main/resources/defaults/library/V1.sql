-- Library defaults, version 1. Rows are inserted only when missing, so a user's edits survive
-- later runs; each shipped entity is listed in library_default for "reset to default".

-- Machines (values as the YAML machine mapper's defaults).
INSERT OR IGNORE INTO machine (id, name, min_rpm, max_rpm, max_feed_rate, max_cutting_rate,
    work_area_x, work_area_y, work_area_z, spindle_control, spin_up_time,
    mist_coolant_on_command, mist_coolant_off_command, air_coolant_on_command, air_coolant_off_command,
    supports_tool_change, supports_spindle, supports_laser,
    x_acceleration, y_acceleration, z_acceleration, gcode_dialect, laser_scan_offset_mm)
VALUES ('4c69c50d-8464-450b-8c08-f78f1463f46c', 'Generic GRBL Router', 10000, 30000, 5000.0, 3000.0,
    300.0, 300.0, 100.0, 1, 2.0, 'M7', 'M9', 'M8', 'M9', 0, 1, 0, NULL, NULL, NULL, 'GRBL', NULL);
INSERT OR IGNORE INTO machine (id, name, min_rpm, max_rpm, max_feed_rate, max_cutting_rate,
    work_area_x, work_area_y, work_area_z, spindle_control, spin_up_time,
    mist_coolant_on_command, mist_coolant_off_command, air_coolant_on_command, air_coolant_off_command,
    supports_tool_change, supports_spindle, supports_laser,
    x_acceleration, y_acceleration, z_acceleration, gcode_dialect, laser_scan_offset_mm)
VALUES ('9a2c75bd-b44c-4fea-bee3-ef21445c6a34', 'Generic LinuxCNC Mill', 10000, 24000, 5000.0, 3000.0,
    600.0, 400.0, 100.0, 1, 2.0, 'M7', 'M9', 'M8', 'M9', 1, 1, 0, NULL, NULL, NULL, 'LINUXCNC', NULL);
INSERT OR IGNORE INTO machine (id, name, min_rpm, max_rpm, max_feed_rate, max_cutting_rate,
    work_area_x, work_area_y, work_area_z, spindle_control, spin_up_time,
    mist_coolant_on_command, mist_coolant_off_command, air_coolant_on_command, air_coolant_off_command,
    supports_tool_change, supports_spindle, supports_laser,
    x_acceleration, y_acceleration, z_acceleration, gcode_dialect, laser_scan_offset_mm)
VALUES ('7136bfff-0a36-4582-a82b-88ec06928a21', 'Generic Diode Laser', 0, 1000, 6000.0, 3000.0,
    400.0, 400.0, 50.0, 1, 0.0, 'M7', 'M9', 'M8', 'M9', 0, 0, 1, NULL, NULL, NULL, 'GRBL', NULL);

-- Materials.
INSERT OR IGNORE INTO material (id, name, category) VALUES ('2e3507b1-ae51-46b9-9544-86769b5049f8', 'Plywood', 'WOOD');
INSERT OR IGNORE INTO material (id, name, category) VALUES ('f837d287-128e-4dd5-a5d9-c0b4dffd67c2', 'MDF', 'WOOD');
INSERT OR IGNORE INTO material (id, name, category) VALUES ('1e645794-194e-491e-a542-ff9a32d28841', 'Hardwood', 'WOOD');
INSERT OR IGNORE INTO material (id, name, category) VALUES ('6fdb2487-5fac-4fff-ad02-89e3cf044ab8', '6061 Aluminum', 'METAL');
INSERT OR IGNORE INTO material (id, name, category) VALUES ('225318b8-7421-41ff-aef3-c92e8b3b2cf5', 'Brass', 'METAL');
INSERT OR IGNORE INTO material (id, name, category) VALUES ('0ed1cd7e-3205-4bec-90cc-710eb8edb93b', 'Acrylic', 'PLASTIC');
INSERT OR IGNORE INTO material (id, name, category) VALUES ('cc170f70-78c5-478b-bd39-68f8418a7605', 'HDPE', 'PLASTIC');
INSERT OR IGNORE INTO material (id, name, category) VALUES ('ebb7e3a4-49b6-4f5b-80e9-c536200b083b', 'FR4', 'COMPOSITE');

-- Tools ("type" is the tool class name, as in the YAML tool files).
INSERT OR IGNORE INTO tool (id, type, name, diameter, height, overall_height, shank_width, flutes)
VALUES ('a7949695-72d7-4e17-bbb9-ef9e446d147d', 'FlatEndmill', '1/8in Flat End Mill', 3.175, 12.0, 12.0, 3.175, 2);
INSERT OR IGNORE INTO tool (id, type, name, diameter, height, overall_height, shank_width, flutes)
VALUES ('58e3bfbb-c3cd-487f-8312-7d94ea95a71c', 'FlatEndmill', '1/4in Flat End Mill', 6.35, 20.0, 20.0, 6.35, 2);
INSERT OR IGNORE INTO tool (id, type, name, diameter, height, overall_height, shank_width, flutes, ball_radius)
VALUES ('b0134acd-abb9-4d27-a9af-1e3b93bf7fb9', 'BallEndmill', '1/8in Ball End Mill', 3.175, 12.0, 12.0, 3.175, 2, 1.5875);
INSERT OR IGNORE INTO tool (id, type, name, diameter, height, overall_height, shank_width, flutes, v_angle, tip_diameter)
VALUES ('18137938-c81c-4b9d-bfc4-841e1d987fa3', 'VBit', '60 Degree V-Bit', 7.332348418708246, 6.35, 6.35, 6.35, 2, 60.0, 0.0);
INSERT OR IGNORE INTO tool (id, type, name, diameter, height, overall_height, shank_width, flutes, v_angle, tip_diameter)
VALUES ('a34447b9-b8d5-469f-adcb-cffcb99f741b', 'VBit', '90 Degree V-Bit', 12.7, 6.35, 6.35, 6.35, 2, 90.0, 0.0);
INSERT OR IGNORE INTO tool (id, type, name, manufacturer, model_name, power_watts, wavelength, spot_size_x, spot_size_y,
    divergence_parallel, divergence_perpendicular, max_power, cutting_height, overall_height)
VALUES ('9d8d9d4b-fc5d-46d9-a7a6-df61f061fbe6', 'LaserTool', '5W Diode Laser', '', '', 5.0, 450.0, 0.1, 0.1,
    0.0, 0.0, 1000, 0.0, 0.0);

-- Tool presets.
INSERT OR IGNORE INTO tool_preset (id, tool_id, name, material, h_feed_rate, v_feed_rate, depth_of_cut, stepover, rpm, direction)
VALUES ('2e730863-c54e-47a9-bcb5-8c1da4c06413', 'a7949695-72d7-4e17-bbb9-ef9e446d147d', 'Plywood', 'Plywood', 1000.0, 300.0, 1.5, 0.4, 18000, 'CLIMB');
INSERT OR IGNORE INTO tool_preset (id, tool_id, name, material, h_feed_rate, v_feed_rate, depth_of_cut, stepover, rpm, direction)
VALUES ('1fafec8d-2d2f-48f4-b396-54d260d33202', '58e3bfbb-c3cd-487f-8312-7d94ea95a71c', 'Plywood', 'Plywood', 1500.0, 400.0, 3.0, 0.4, 18000, 'CLIMB');
INSERT OR IGNORE INTO tool_preset (id, tool_id, name, material, h_feed_rate, v_feed_rate, depth_of_cut, stepover, rpm, direction)
VALUES ('3871f5bb-4f66-4882-b25c-420802ee4a05', '18137938-c81c-4b9d-bfc4-841e1d987fa3', 'Plywood', 'Plywood', 800.0, 300.0, 3.0, 0.5, 18000, 'CLIMB');
INSERT OR IGNORE INTO tool_preset (id, tool_id, name, material, h_feed_rate, laser_mode, power, num_passes)
VALUES ('e46ea41b-9b0a-4fd0-ad46-c8ccb5342ec3', '9d8d9d4b-fc5d-46d9-a7a6-df61f061fbe6', 'Plywood cut', 'Plywood', 300.0, 'CUT', 1000, 3);
INSERT OR IGNORE INTO tool_preset (id, tool_id, name, material, h_feed_rate, laser_mode, power, num_passes)
VALUES ('e7a69914-bd7e-49e7-88f1-f3a30a2e0922', '9d8d9d4b-fc5d-46d9-a7a6-df61f061fbe6', 'Plywood engrave', 'Plywood', 1500.0, 'ENGRAVE', 400, 1);

INSERT OR IGNORE INTO library_default (entity_type, id) VALUES
    ('machine', '4c69c50d-8464-450b-8c08-f78f1463f46c'),
    ('machine', '9a2c75bd-b44c-4fea-bee3-ef21445c6a34'),
    ('machine', '7136bfff-0a36-4582-a82b-88ec06928a21'),
    ('material', '2e3507b1-ae51-46b9-9544-86769b5049f8'),
    ('material', 'f837d287-128e-4dd5-a5d9-c0b4dffd67c2'),
    ('material', '1e645794-194e-491e-a542-ff9a32d28841'),
    ('material', '6fdb2487-5fac-4fff-ad02-89e3cf044ab8'),
    ('material', '225318b8-7421-41ff-aef3-c92e8b3b2cf5'),
    ('material', '0ed1cd7e-3205-4bec-90cc-710eb8edb93b'),
    ('material', 'cc170f70-78c5-478b-bd39-68f8418a7605'),
    ('material', 'ebb7e3a4-49b6-4f5b-80e9-c536200b083b'),
    ('tool', 'a7949695-72d7-4e17-bbb9-ef9e446d147d'),
    ('tool', '58e3bfbb-c3cd-487f-8312-7d94ea95a71c'),
    ('tool', 'b0134acd-abb9-4d27-a9af-1e3b93bf7fb9'),
    ('tool', '18137938-c81c-4b9d-bfc4-841e1d987fa3'),
    ('tool', 'a34447b9-b8d5-469f-adcb-cffcb99f741b'),
    ('tool', '9d8d9d4b-fc5d-46d9-a7a6-df61f061fbe6'),
    ('preset', '2e730863-c54e-47a9-bcb5-8c1da4c06413'),
    ('preset', '1fafec8d-2d2f-48f4-b396-54d260d33202'),
    ('preset', '3871f5bb-4f66-4882-b25c-420802ee4a05'),
    ('preset', 'e46ea41b-9b0a-4fd0-ad46-c8ccb5342ec3'),
    ('preset', 'e7a69914-bd7e-49e7-88f1-f3a30a2e0922');

INSERT OR REPLACE INTO library_version (key, value) VALUES ('defaults_version', '1');
