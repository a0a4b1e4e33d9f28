package com.lanvalin.cd.geojsonscheduler;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * The program's own context against the README's database, with the schema loaded and the jobs
 * launched by the tests; the docker stand-in comes first on PATH through the build.
 */
@SpringBootTest(properties = {
        "spring.batch.job.enabled=false",
        "spring.sql.init.mode=always",
        "training-data.geojson-dir=${user.dir}/target/test-data"})
public abstract class JobTestSupport {

    @Autowired
    protected JobLauncher jobLauncher;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Value("${training-data.geojson-dir}")
    protected Path dataDir;

    private long nextGeoUid;

    @BeforeEach
    @AfterEach
    void clearData() throws Exception {
        jdbcTemplate.execute("TRUNCATE tb_map_sheet_learn, tb_map_sheet_anal_inference, tb_map_sheet_learn_data_geom,"
                + " tb_labeling_assignment, batch_history, batch_step_history");
        FileSystemUtils.deleteRecursively(dataDir);
        nextGeoUid = 1;
    }

    /** Job parameters with an "id" of their own, so that a run is never refused as already complete. */
    protected static JobParametersBuilder newRun() {
        return new JobParametersBuilder().addString("id", UUID.randomUUID().toString());
    }

    /** An ING round compared 2022 to 2023, whose learn row has this uid. */
    protected void addRound(long analUid, String resultUid) {
        jdbcTemplate.update("INSERT INTO tb_map_sheet_learn (id, uid) VALUES (?, ?)", analUid, resultUid);
        jdbcTemplate.update("INSERT INTO tb_map_sheet_anal_inference (anal_uid, anal_state, learn_id, compare_yyyy,"
                + " target_yyyy) VALUES (?, 'ING', ?, 2022, 2023)", analUid, analUid);
    }

    /** A polygon in EPSG:5186 and its assignment on the sheet, inspected two days ago; returns its geo_uid. */
    protected long addLabel(long analUid, String sheet, String inspectState, String classAfter) {
        long geoUid = nextGeoUid++;
        jdbcTemplate.update("INSERT INTO tb_map_sheet_learn_data_geom (geo_uid, geom, class_before_cd, class_after_cd)"
                + " VALUES (?, ST_MakeEnvelope(200000 + ?, 550000, 200010 + ?, 550010, 5186), 'land', ?)",
                geoUid, geoUid * 100, geoUid * 100, classAfter);
        jdbcTemplate.update("INSERT INTO tb_labeling_assignment (anal_uid, assign_group_id, inference_geom_uid,"
                + " inspect_state, inspect_stat_dttm) VALUES (?, ?, ?, ?, now() - interval '2 days')",
                analUid, sheet, geoUid, inspectState);
        return geoUid;
    }
}
