-- Tables read and written by the jobs. Loaded by the README's steps; needs the postgis extension.
CREATE TABLE IF NOT EXISTS tb_map_sheet_learn (
    id  BIGINT PRIMARY KEY,
    uid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS tb_map_sheet_anal_inference (
    anal_uid     BIGINT PRIMARY KEY,
    anal_state   VARCHAR(20),
    learn_id     BIGINT,
    compare_yyyy INTEGER,
    target_yyyy  INTEGER
);

CREATE TABLE IF NOT EXISTS tb_map_sheet_learn_data_geom (
    geo_uid         BIGINT PRIMARY KEY,
    geom            geometry,
    class_before_cd VARCHAR(50),
    class_after_cd  VARCHAR(50),
    file_create_yn  BOOLEAN DEFAULT false,
    updated_dttm    TIMESTAMP
);

CREATE TABLE IF NOT EXISTS tb_labeling_assignment (
    anal_uid           BIGINT,
    assign_group_id    VARCHAR(50),
    inference_geom_uid BIGINT,
    inspect_state      VARCHAR(20),
    inspect_stat_dttm  TIMESTAMP
);

CREATE TABLE IF NOT EXISTS public.batch_history (
    uuid           UUID PRIMARY KEY,
    job            VARCHAR(100),
    id             VARCHAR(100),
    status         VARCHAR(20),
    created_dttm   TIMESTAMP,
    updated_dttm   TIMESTAMP,
    completed_dttm TIMESTAMP
);

CREATE TABLE IF NOT EXISTS public.batch_step_history (
    anal_uid       BIGINT,
    result_uid     VARCHAR(100),
    step_name      VARCHAR(100),
    status         VARCHAR(20),
    error_message  TEXT,
    started_dttm   TIMESTAMP,
    completed_dttm TIMESTAMP,
    created_dttm   TIMESTAMP,
    updated_dttm   TIMESTAMP
);
