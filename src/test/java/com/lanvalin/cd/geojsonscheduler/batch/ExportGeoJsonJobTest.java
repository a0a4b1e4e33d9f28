/*
 * Runs the parent export job against seeded rounds and checks what it leaves behind: one child
 * processAnalCntInfoJob run per ING round, a response zip per round, step history rows and a
 * single batch_history row for the parent. A second run with a fresh id must launch no further
 * children. Another case seeds one round whose resultUid makes its child fail, and checks that the
 * parent still completes, logs the success and failure counts and still finishes the other round.
 */
package com.lanvalin.cd.geojsonscheduler.batch;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanvalin.cd.geojsonscheduler.JobTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ExportGeoJsonJobTest extends JobTestSupport {

    @Autowired
    private Job exportGeoJsonJob;

    @Autowired
    private JobExplorer jobExplorer;

    /**
     * Job instances in Spring Batch's own tables survive clearData, which truncates only the
     * program's tables, so tests compare against a count taken before the run.
     */
    private long childRuns() throws Exception {
        return jobExplorer.getJobInstanceCount("processAnalCntInfoJob");
    }

    @Test
    void launchesChildJobPerRoundThenSkipsRoundsAlreadyDone() throws Exception {
        addRound(100, "abcdefgh-result-1");
        addLabel(100, "35811001", "COMPLETE", "building");
        addRound(200, "ijklmnop-result-2");
        addLabel(200, "36711003", "COMPLETE", "waste");
        long childRunsBefore = childRuns();
        JobParameters parameters = newRun().toJobParameters();

        assertThat(jobLauncher.run(exportGeoJsonJob, parameters).getStatus()).isEqualTo(BatchStatus.COMPLETED);

        assertThat(childRuns()).isEqualTo(childRunsBefore + 2);
        assertThat(dataDir.resolve("response/abcdefgh-result-1.zip")).exists();
        assertThat(dataDir.resolve("response/ijklmnop-result-2.zip")).exists();
        // Six rows are two rounds times the three steps each child records.
        assertThat(jdbcTemplate.queryForObject(
                "SELECT count(*) FROM batch_step_history WHERE status = 'SUCCESS'", Long.class)).isEqualTo(6);
        // queryForMap fails unless exactly one row exists, so the child runs add no batch_history
        // rows.
        assertThat(jdbcTemplate.queryForMap("SELECT job, id, status FROM batch_history")).isEqualTo(Map.of(
                "job", "exportGeoJsonJob", "id", parameters.getString("id"), "status", "COMPLETED"));

        assertThat(jobLauncher.run(exportGeoJsonJob, newRun().toJobParameters()).getStatus())
                .isEqualTo(BatchStatus.COMPLETED);
        // Both rounds are already done, so the second run starts no child.
        assertThat(childRuns()).isEqualTo(childRunsBefore + 2);
    }

    @Test
    void failedChildIsCountedAsFailureAndNextRoundStillRuns(CapturedOutput output) throws Exception {
        // the first round's resultUid is shorter than the 8 characters its file names take
        addRound(100, "short");
        addLabel(100, "35811001", "COMPLETE", "building");
        addRound(200, "ijklmnop-result-2");
        addLabel(200, "36711003", "COMPLETE", "waste");

        assertThat(jobLauncher.run(exportGeoJsonJob, newRun().toJobParameters()).getStatus())
                .isEqualTo(BatchStatus.COMPLETED);

        // The parent still completes; its log reports one success and one failure and lacks the
        // all-done message.
        assertThat(output).contains("성공: 1 개").contains("실패: 1 개").doesNotContain("모든 Child Job이 정상적으로 완료");
        assertThat(dataDir.resolve("response/ijklmnop-result-2.zip")).exists();
        assertThat(jdbcTemplate.queryForList("SELECT result_uid FROM batch_step_history WHERE status = 'FAILED'",
                String.class)).containsExactly("short");
    }
}
