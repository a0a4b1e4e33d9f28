/*
 * Runs model training as a single batch step: it reads the dataset and output folders from the job
 * parameters, rejects missing or blank ones, then passes both to TrainDockerRunnerService.
 */
package com.lanvalin.cd.geojsonscheduler.batch;

import com.lanvalin.cd.geojsonscheduler.service.TrainDockerRunnerService;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class TrainModelTasklet implements Tasklet {

    private final TrainDockerRunnerService trainDockerRunnerService;

    /**
     * Parameters are read from chunkContext on every call, so this singleton bean sees each run's
     * values without step scope.
     */
    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {

        log.info("========================================");
        log.info("학습 배치 작업 시작");
        log.info("========================================");

        // Context에서 Job 정보 및 파라미터 추출
        String jobName = chunkContext.getStepContext().getJobName();
        log.info("Job Name: {}", jobName);

        // Both values are cast to String, so a parameter supplied with another type throws
        // ClassCastException before the checks below.
        String datasetFolder = (String) chunkContext.getStepContext().getJobParameters().get("dataset-folder");
        String outputFolder = (String) chunkContext.getStepContext().getJobParameters().get("output-folder");

        log.info("Dataset Folder Parameter: {}", datasetFolder);
        log.info("Output Folder Parameter: {}", outputFolder);

        // Both checks run before the service call, so training never starts with a missing folder;
        // the IllegalArgumentException fails the step.
        if (datasetFolder == null || datasetFolder.isBlank()) {
            log.error("dataset-folder 파라미터가 없습니다!");
            throw new IllegalArgumentException("dataset-folder parameter is required");
        }

        if (outputFolder == null || outputFolder.isBlank()) {
            log.error("output-folder 파라미터가 없습니다!");
            throw new IllegalArgumentException("output-folder parameter is required");
        }

        // Docker를 실행하여 학습 수행
        log.info("Train Docker 실행 중...");
        trainDockerRunnerService.runTraining(datasetFolder, outputFolder);
        log.info("Train Docker 실행 완료");

        log.info("========================================");
        log.info("학습 배치 작업 완료");
        log.info("========================================");

        // Returning FINISHED makes the step call execute only once.
        return RepeatStatus.FINISHED;
    }
}
