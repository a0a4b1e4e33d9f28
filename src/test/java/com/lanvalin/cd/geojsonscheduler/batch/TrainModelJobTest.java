/*
 * Launches trainModelJob and checks the docker command it logs and the batch_history status it
 * records. The success case compares the full logged command line, built from the two folder
 * parameters, the volumes in TrainDockerProperties and fixed training settings. The failure case
 * passes a blank output-folder and expects the job to fail with a validation message before any
 * command is logged, while still recording FAILED in batch_history.
 */
package com.lanvalin.cd.geojsonscheduler.batch;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanvalin.cd.geojsonscheduler.JobTestSupport;
import com.lanvalin.cd.geojsonscheduler.config.TrainDockerProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class TrainModelJobTest extends JobTestSupport {

    @Autowired
    private Job trainModelJob;

    @Autowired
    private TrainDockerProperties settings;

    /**
     * Looks up the parent history row by job name and this run's id parameter; queryForObject
     * fails if no such row exists.
     */
    private String historyStatus(JobParameters parameters) {
        return jdbcTemplate.queryForObject("SELECT status FROM batch_history WHERE job = 'trainModelJob' AND id = ?",
                String.class, parameters.getString("id"));
    }

    @Test
    void startsTrainingContainerWithFoldersAndSettings(CapturedOutput output) throws Exception {
        JobParameters parameters = newRun().addString("dataset-folder", "/data/dataset-1")
                .addString("output-folder", "/checkpoints/run-1").toJobParameters();

        assertThat(jobLauncher.run(trainModelJob, parameters).getStatus()).isEqualTo(BatchStatus.COMPLETED);

        // Only the volumes come from settings, so a change to the image, GPU flags or training
        // options must be mirrored in this string.
        assertThat(output).contains("[train-docker] docker run -d --name train-cd --rm --gpus all"
                + " --ipc=host --shm-size=16g --ulimit memlock=-1 --ulimit stack=67108864 -e NCCL_DEBUG=INFO"
                + " -e NCCL_IB_DISABLE=1 -e NCCL_P2P_DISABLE=0 -e NCCL_SOCKET_IFNAME=eth0"
                + " -v " + settings.getDataVolume() + " -v " + settings.getCheckpointsVolume()
                + " -it change-detection-train:latest python /workspace/change-detection-code/train_wrapper.py"
                + " --dataset-folder /data/dataset-1 --output-folder /checkpoints/run-1 --input-size 256"
                + " --crop-size 256 --batch-size 8 --gpu-ids 0 --gpus 1 --lr 0.0001 --backbone resnet50 --epochs 100");
        assertThat(historyStatus(parameters)).isEqualTo("COMPLETED");
    }

    @Test
    void blankOutputFolderFailsBeforeAnyDockerCall(CapturedOutput output) throws Exception {
        JobParameters parameters = newRun().addString("dataset-folder", "/data/dataset-1")
                .addString("output-folder", " ").toJobParameters();

        JobExecution execution = jobLauncher.run(trainModelJob, parameters);

        assertThat(execution.getStatus()).isEqualTo(BatchStatus.FAILED);
        assertThat(execution.getAllFailureExceptions()).singleElement()
                .extracting(Throwable::getMessage).isEqualTo("output-folder parameter is required");
        // No [train-docker] line means validation ran before any docker call.
        assertThat(output).doesNotContain("[train-docker]");
        // The history row is written even when the job fails.
        assertThat(historyStatus(parameters)).isEqualTo("FAILED");
    }
}
