/*
 * Drives processAnalCntInfoJob for one round and checks each of its outputs: one GeoJSON request
 * file per sheet holding COMPLETE labels, the file_create_yn flag on exported rows, a zip of the
 * response folder and a history row per step. Seeded labels get their polygons and classes from
 * addLabel, and the run helper adds analUid and resultUid to a fresh id. A failing case shows that
 * an error in the first step is recorded and ends the job before the later steps.
 */
package com.lanvalin.cd.geojsonscheduler.batch;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvalin.cd.geojsonscheduler.JobTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.beans.factory.annotation.Autowired;

class ProcessAnalCntInfoJobTest extends JobTestSupport {

    @Autowired
    private Job processAnalCntInfoJob;

    private JobExecution run(long analUid, String resultUid) throws Exception {
        return jobLauncher.run(processAnalCntInfoJob,
                newRun().addLong("analUid", analUid).addString("resultUid", resultUid).toJobParameters());
    }

    @Test
    void writesSheetFilesRunsPipelineAndZipsResponse() throws Exception {
        String resultUid = "abcdefgh-result-1";
        addRound(100, resultUid);
        long building = addLabel(100, "35811001", "COMPLETE", "building");
        long waste = addLabel(100, "35811001", "COMPLETE", "waste");
        long land = addLabel(100, "35811002", "COMPLETE", "land");
        // The UNCONFIRM label on sheet 35811003 must yield no file and no flag.
        addLabel(100, "35811003", "UNCONFIRM", "building");
        Path responseDir = dataDir.resolve("response").resolve(resultUid);
        Files.createDirectories(responseDir);
        // A dot file placed in the response folder beforehand must be left out of the zip.
        Files.writeString(responseDir.resolve(".hidden"), "left out of the zip");

        assertThat(run(100, resultUid).getStatus()).isEqualTo(BatchStatus.COMPLETED);

        Path requestDir = dataDir.resolve("request").resolve(resultUid);
        // Names join the first eight characters of resultUid, the compare and target years and the
        // sheet: abcdefgh, 2022, 2023 and 35811001 give abcdefgh_2022_2023_35811001_D15.geojson.
        assertThat(requestDir.toFile().list()).containsExactlyInAnyOrder(
                "abcdefgh_2022_2023_35811001_D15.geojson", "abcdefgh_2022_2023_35811002_D15.geojson");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode collection = mapper.readTree(requestDir.resolve("abcdefgh_2022_2023_35811001_D15.geojson").toFile());
        assertThat(collection.get("type").asText()).isEqualTo("FeatureCollection");
        // building maps to M1, waste to M2 and land to M3.
        assertThat(collection.findValuesAsText("modelId")).containsExactlyInAnyOrder("M1", "M2");
        JsonNode feature = collection.get("features").get(0);
        assertThat(feature.get("properties").get("before").asText()).isEqualTo("land");
        JsonNode geometry = feature.get("geometry");
        assertThat(geometry.has("crs")).isFalse();
        // The fixture stores x near 200100 in EPSG:5186, so a value between 126 and 128 shows the
        // writer converted the coordinates.
        assertThat(geometry.get("coordinates").get(0).get(0).get(0).asDouble()).isBetween(126.0, 128.0);
        JsonNode other = mapper.readTree(requestDir.resolve("abcdefgh_2022_2023_35811002_D15.geojson").toFile());
        assertThat(other.findValuesAsText("modelId")).containsExactly("M3");

        assertThat(jdbcTemplate.queryForList("SELECT geo_uid FROM tb_map_sheet_learn_data_geom WHERE file_create_yn",
                Long.class)).containsExactlyInAnyOrder(building, waste, land);

        File zip = dataDir.resolve("response").resolve(resultUid + ".zip").toFile();
        try (ZipFile zipFile = new ZipFile(zip)) {
            // Only the folder entry and the pipeline output; the hidden file and the request files
            // stay out.
            assertThat(zipFile.stream().map(entry -> entry.getName()).toList())
                    .containsExactlyInAnyOrder(resultUid + "/", resultUid + "/pipeline-output.txt");
        }

        assertThat(jdbcTemplate.queryForList("SELECT step_name, status FROM batch_step_history WHERE anal_uid = 100"))
                .containsExactlyInAnyOrder(
                        Map.of("step_name", "makeGeoJsonStep", "status", "SUCCESS"),
                        Map.of("step_name", "dockerRunStep", "status", "SUCCESS"),
                        Map.of("step_name", "zipResponseStep", "status", "SUCCESS"));
    }

    @Test
    void failedStepLeavesFailedHistoryRowAndStopsTheJob() throws Exception {
        // a resultUid shorter than the 8 characters the file name takes
        addRound(100, "short");
        addLabel(100, "35811001", "COMPLETE", "building");

        // Taking eight characters from the five of "short" throws in makeGeoJsonStep, so the job
        // fails.
        assertThat(run(100, "short").getStatus()).isEqualTo(BatchStatus.FAILED);

        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT step_name, status, error_message FROM batch_step_history");
        // A single row shows dockerRunStep and zipResponseStep never ran, and the response folder
        // was never created.
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0)).containsEntry("step_name", "makeGeoJsonStep").containsEntry("status", "FAILED");
        assertThat((String) rows.get(0).get("error_message")).contains("StringIndexOutOfBoundsException");
        assertThat(dataDir.resolve("response").resolve("short")).doesNotExist();
    }
}
