-- Library database (machines, materials, tools, tool presets). Ids are UUID strings.
CREATE TABLE IF NOT EXISTS library_version (
    key   TEXT PRIMARY KEY,
    value TEXT
);

CREATE TABLE IF NOT EXISTS machine (
    id                       TEXT PRIMARY KEY,
    name                     TEXT NOT NULL,
    min_rpm                  INTEGER,
    max_rpm                  INTEGER,
    max_feed_rate            REAL,
    max_cutting_rate         REAL,
    work_area_x              REAL,
    work_area_y              REAL,
    work_area_z              REAL,
    spindle_control          INTEGER,
    spin_up_time             REAL,
    mist_coolant_on_command  TEXT,
    mist_coolant_off_command TEXT,
    air_coolant_on_command   TEXT,
    air_coolant_off_command  TEXT,
    supports_tool_change     INTEGER,
    supports_spindle         INTEGER,
    supports_laser           INTEGER,
    x_acceleration           REAL,
    y_acceleration           REAL,
    z_acceleration           REAL,
    gcode_dialect            TEXT,
    laser_scan_offset_mm     REAL
);

CREATE TABLE IF NOT EXISTS material (
    id       TEXT PRIMARY KEY,
    name     TEXT NOT NULL,
    category TEXT
);

-- One wide table for every tool type; "type" names the concrete class.
CREATE TABLE IF NOT EXISTS tool (
    id                       TEXT PRIMARY KEY,
    type                     TEXT NOT NULL,
    name                     TEXT,
    part_number              TEXT,
    tool_number              INTEGER,
    manual_tool_change       INTEGER,
    diameter                 REAL,
    height                   REAL,
    overall_height           REAL,
    shank_width              REAL,
    flutes                   INTEGER,
    ball_radius              REAL,
    tip_diameter             REAL,
    taper_angle              REAL,
    v_angle                  REAL,
    manufacturer             TEXT,
    model_name               TEXT,
    power_watts              REAL,
    wavelength               REAL,
    spot_size_x              REAL,
    spot_size_y              REAL,
    divergence_parallel      REAL,
    divergence_perpendicular REAL,
    max_power                INTEGER,
    cutting_height           REAL
);

CREATE TABLE IF NOT EXISTS tool_preset (
    id                        TEXT PRIMARY KEY,
    tool_id                   TEXT,
    name                      TEXT,
    material                  TEXT,
    h_feed_rate               REAL,
    v_feed_rate               REAL,
    depth_of_cut              REAL,
    stepover                  REAL,
    chipload                  REAL,
    use_chipload_feed         INTEGER,
    rpm                       INTEGER,
    direction                 TEXT,
    finish_pass               REAL,
    spring_pass               INTEGER,
    clear_shoulders           INTEGER,
    coolant                   TEXT,
    laser_mode                TEXT,
    power                     INTEGER,
    num_passes                INTEGER,
    z_step                    REAL,
    entry_strategy            TEXT,
    entry_strategy_ramp_angle REAL
);
CREATE INDEX IF NOT EXISTS tool_preset_tool ON tool_preset (tool_id);

-- Entities shipped by the defaults scripts (entity_type: machine, material, tool, preset).
CREATE TABLE IF NOT EXISTS library_default (
    entity_type TEXT NOT NULL,
    id          TEXT NOT NULL,
    PRIMARY KEY (entity_type, id)
);

-- Entities saved by the user since they were created or last reset.
CREATE TABLE IF NOT EXISTS library_modified (
    entity_type TEXT NOT NULL,
    id          TEXT NOT NULL,
    PRIMARY KEY (entity_type, id)
);
