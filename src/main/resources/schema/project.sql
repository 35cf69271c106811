-- Project file (.mcam). Every UUID is stored as the integer that uuid_map assigns to it,
-- except in the tool and tool_preset tables, which hold UUID strings.
CREATE TABLE IF NOT EXISTS uuid_map (
    int_id INTEGER PRIMARY KEY,
    uuid   TEXT NOT NULL UNIQUE
);

-- The project setup (single row).
CREATE TABLE IF NOT EXISTS project (
    id                                 INTEGER PRIMARY KEY CHECK (id = 1),
    name                               TEXT,
    material                           TEXT,
    stock_x                            REAL,
    stock_y                            REAL,
    stock_z                            REAL,
    stock_color                        TEXT,
    notes                              TEXT,
    safe_z                             REAL,
    clearance                          REAL,
    entry_strategy                     TEXT,
    entry_strategy_ramp_angle          REAL,
    execution_strategy                 TEXT,
    opt_redundant_move_enabled         INTEGER,
    opt_cross_operation_ordering       INTEGER,
    opt_collinear_merge_enabled        INTEGER,
    opt_collinear_tolerance            REAL,
    opt_arc_fit_enabled                INTEGER,
    opt_arc_fit_xy_tolerance           REAL,
    opt_arc_fit_z_tolerance            REAL,
    opt_arc_fit_min_arc_length         REAL,
    opt_arc_fit_min_arc_angle          REAL,
    opt_feed_rate_optimization_enabled INTEGER,
    opt_voxel_resolution               REAL,
    opt_auto_voxel_resolution          INTEGER
);

CREATE TABLE IF NOT EXISTS machine (
    id                       INTEGER PRIMARY KEY,
    name                     TEXT,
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

-- Project tools (one wide table for every tool type; "type" names the concrete class).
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
    cutting_height           REAL,
    sort_order               INTEGER
);

CREATE TABLE IF NOT EXISTS tool_origin (
    tool_id    INTEGER NOT NULL,
    origin_id  INTEGER NOT NULL,
    sort_order INTEGER NOT NULL,
    PRIMARY KEY (tool_id, sort_order)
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
    entry_strategy_ramp_angle REAL,
    sort_order                INTEGER
);

CREATE TABLE IF NOT EXISTS part (
    id         INTEGER PRIMARY KEY,
    name       TEXT,
    sort_order INTEGER
);

CREATE TABLE IF NOT EXISTS part_modifier (
    part_id     INTEGER NOT NULL,
    sort_order  INTEGER NOT NULL,
    type        TEXT NOT NULL,
    name        TEXT,
    enabled     INTEGER,
    translate_x REAL,
    translate_y REAL,
    scale       REAL,
    rotation    REAL,
    pivot_kind  TEXT,
    pivot_x     REAL,
    pivot_y     REAL,
    flip_axis   TEXT,
    translate_z REAL,
    PRIMARY KEY (part_id, sort_order)
);

CREATE TABLE IF NOT EXISTS path (
    id         INTEGER PRIMARY KEY,
    part_id    INTEGER NOT NULL,
    name       TEXT,
    closed     INTEGER,
    sort_order INTEGER
);

CREATE TABLE IF NOT EXISTS path_segment (
    path_id    INTEGER NOT NULL,
    sort_order INTEGER NOT NULL,
    type       TEXT,
    start_x    REAL,
    start_y    REAL,
    end_x      REAL,
    end_y      REAL,
    center_x   REAL,
    center_y   REAL,
    PRIMARY KEY (path_id, sort_order)
);

CREATE TABLE IF NOT EXISTS path_attribute (
    path_id    INTEGER NOT NULL,
    key        TEXT NOT NULL,
    value      TEXT,
    sort_order INTEGER,
    PRIMARY KEY (path_id, key)
);

CREATE TABLE IF NOT EXISTS path_modifier (
    path_id      INTEGER NOT NULL,
    sort_order   INTEGER NOT NULL,
    style        TEXT NOT NULL,
    diameter     REAL,
    cut_side     TEXT,
    fillet_ratio REAL,
    PRIMARY KEY (path_id, sort_order)
);

CREATE TABLE IF NOT EXISTS path_modifier_corner (
    path_id        INTEGER NOT NULL,
    modifier_order INTEGER NOT NULL,
    sort_order     INTEGER NOT NULL,
    x              REAL,
    y              REAL,
    z              REAL,
    PRIMARY KEY (path_id, modifier_order, sort_order)
);

CREATE TABLE IF NOT EXISTS path_group (
    id         INTEGER PRIMARY KEY,
    part_id    INTEGER NOT NULL,
    parent_id  INTEGER,
    name       TEXT,
    sort_order INTEGER
);

CREATE TABLE IF NOT EXISTS path_group_member (
    group_id   INTEGER NOT NULL,
    path_id    INTEGER NOT NULL,
    sort_order INTEGER NOT NULL,
    PRIMARY KEY (group_id, sort_order)
);

-- Every operation and operation group ("type" = 'group'); parent_id links a child to its group.
CREATE TABLE IF NOT EXISTS operation (
    id                           INTEGER PRIMARY KEY,
    type                         TEXT NOT NULL,
    name                         TEXT,
    tool_preset_id               INTEGER,
    edge_id                      INTEGER,
    enabled                      INTEGER,
    sort_order                   INTEGER,
    entry_point_x                REAL,
    entry_point_y                REAL,
    parent_id                    INTEGER,
    expanded                     INTEGER,
    auto_optimize                INTEGER,
    start_depth                  REAL,
    end_depth                    REAL,
    h_feed_rate                  REAL,
    v_feed_rate                  REAL,
    depth_of_cut                 REAL,
    stepover                     REAL,
    rpm                          INTEGER,
    direction                    TEXT,
    op_entry_strategy            TEXT,
    op_entry_strategy_ramp_angle REAL,
    finish_pass                  REAL,
    spring_pass                  INTEGER,
    coolant                      TEXT,
    clear_shoulders              INTEGER,
    contour_side                 TEXT,
    contour_offset               REAL,
    tab_mode                     TEXT,
    tab_auto_count               INTEGER,
    tab_width                    REAL,
    tab_height                   REAL,
    clearing_strategy            TEXT,
    clearing_angle               REAL,
    inside_out                   INTEGER,
    micro_retract                REAL,
    clearing_order               TEXT,
    chamfer_depth                REAL,
    chamfer_side                 TEXT,
    tolerance_mode               TEXT,
    z_tolerance                  REAL,
    max_z_raise                  REAL,
    significance_threshold       REAL,
    flat_bottom                  INTEGER,
    laser_power                  INTEGER,
    laser_num_passes             INTEGER,
    laser_z_step                 REAL,
    laser_cut_depth_per_pass     REAL,
    laser_hatch_angle            REAL,
    laser_overscan_distance      REAL,
    laser_line_spacing           REAL,
    laser_dpmm                   REAL,
    laser_dither_method          TEXT,
    laser_bidirectional          INTEGER,
    laser_min_power              INTEGER,
    laser_max_power              INTEGER,
    laser_relaxation_iterations  INTEGER,
    laser_seed                   INTEGER,
    drill_peck_depth             REAL,
    selector_predicate           TEXT,
    surface_scan_along_x         INTEGER,
    surface_sample_step          REAL,
    surface_translate_z          REAL,
    surface_finish_allowance     REAL,
    surface_steep_angle          REAL,
    surface_scallop              REAL
);

CREATE TABLE IF NOT EXISTS operation_island (
    operation_id INTEGER NOT NULL,
    path_id      INTEGER,
    sort_order   INTEGER NOT NULL,
    PRIMARY KEY (operation_id, sort_order)
);

CREATE TABLE IF NOT EXISTS operation_tab (
    operation_id INTEGER NOT NULL,
    sort_order   INTEGER NOT NULL,
    x            REAL,
    y            REAL,
    z            REAL,
    PRIMARY KEY (operation_id, sort_order)
);

CREATE TABLE IF NOT EXISTS operation_image (
    operation_id INTEGER PRIMARY KEY,
    data         BLOB
);

CREATE TABLE IF NOT EXISTS operation_surface_source (
    operation_id INTEGER PRIMARY KEY,
    format       TEXT NOT NULL,
    data         BLOB NOT NULL,
    chord        REAL
);
