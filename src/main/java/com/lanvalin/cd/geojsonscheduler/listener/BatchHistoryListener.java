/*
 * Records each job run in batch_history through BatchHistoryService. beforeJob generates a random
 * UUID, stores it in the job's execution context under "batch_uuid" and inserts a start row keyed
 * by it. afterJob reads that key back and updates the same row, so the two callbacks share state
 * only through the execution context and must agree on the key name. Around these writes it logs
 * the job's identity, any failure exceptions and the run time.
 */
package com.lanvalin.cd.geojsonscheduler.listener;

import java.time.Duration;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.stereotype.Component;

/**
 * Spring Batch Job 시작/종료 시 batch_history 테이블에 기록 저장
 *
 * 사용 방법:
 * Job 설정 시 .listener(batchHistoryListener) 추가
 */
@Component
@Log4j2
public class BatchHistoryListener implements JobExecutionListener {

    private final BatchHistoryService batchHistoryService;

    public BatchHistoryListener(BatchHistoryService batchHistoryService) {
        this.batchHistoryService = batchHistoryService;
    }

    /**
     * Job 시작 시 호출
     * - UUID 생성 및 ExecutionContext에 저장
     * - batch_history 테이블에 시작 기록 저장
     */
    @Override
    public void beforeJob(JobExecution jobExecution) {
        log.info("=========================================================");
        log.info("배치 Job 시작 - BatchHistoryListener");
        log.info("=========================================================");

        // 1. UUID 생성
        UUID uuid = UUID.randomUUID();
        log.info("배치 UUID 생성: {}", uuid);

        // 2. ExecutionContext에 UUID 저장 (afterJob에서 사용)
        jobExecution.getExecutionContext().put("batch_uuid", uuid);

        // 3. Job 정보 추출
        String jobName = jobExecution.getJobInstance().getJobName();
        // A missing "id" job parameter falls back to "UNKNOWN" rather than null.
        String businessId = jobExecution.getJobParameters().getString("id", "UNKNOWN");

        log.info("Job Name: {}", jobName);
        log.info("Business ID: {}", businessId);
        log.info("Job Instance ID: {}", jobExecution.getJobInstance().getInstanceId());
        log.info("Job Execution ID: {}", jobExecution.getId());

        // 4. batch_history에 시작 기록 저장
        log.info("batch_history 테이블에 시작 기록 저장 중...");
        // Runs after the UUID is already in the execution context, which is where afterJob looks
        // for it.
        batchHistoryService.startBatch(uuid, jobName, businessId);
        log.info("배치 시작 기록 저장 완료");
    }

    /**
     * Job 완료 시 호출
     * - 성공/실패 상태 확인
     * - batch_history 테이블에 종료 기록 저장
     */
    @Override
    public void afterJob(JobExecution jobExecution) {
        log.info("=========================================================");
        log.info("배치 Job 종료 - BatchHistoryListener");
        log.info("=========================================================");

        // 1. ExecutionContext에서 UUID 꺼내기
        UUID uuid = (UUID) jobExecution.getExecutionContext().get("batch_uuid");
        // The UUID is null here when the context holds no "batch_uuid" entry; the last step then
        // skips the update and only warns.
        log.info("배치 UUID: {}", uuid);

        // 2. 성공/실패 판단
        boolean isSuccess = jobExecution.getStatus() == BatchStatus.COMPLETED;

        log.info("배치 상태: {}", jobExecution.getStatus());
        log.info("배치 성공 여부: {}", isSuccess ? "성공" : "실패");

        // Only FAILED logs exceptions, yet any other status that is not COMPLETED, such as
        // STOPPED, is still stored as a failure.
        if (jobExecution.getStatus() == BatchStatus.FAILED) {
            log.error("배치 실행 실패!");
            jobExecution.getAllFailureExceptions().forEach(exception -> {
                log.error("실패 원인: {}", exception.getMessage(), exception);
            });
        }

        // 3. 실행 시간 계산
        if (jobExecution.getStartTime() != null && jobExecution.getEndTime() != null) {
            // Skipped unless both times are set. For a start at 10:00:00.000 and an end at
            // 10:00:02.750, millis is 2750 and seconds is 2, since getSeconds drops the fraction.
            Duration duration = Duration.between(
                jobExecution.getStartTime(),
                jobExecution.getEndTime()
            );
            long seconds = duration.getSeconds();
            long millis = duration.toMillis();
            log.info("배치 실행 시간: {} ms ({} 초)", millis, seconds);
        }

        // 4. batch_history에 종료 기록 저장
        if (uuid != null) {
            log.info("batch_history 테이블에 종료 기록 저장 중...");
            // Passes the UUID generated in beforeJob, which is how the update finds the row
            // inserted at start.
            batchHistoryService.finishBatch(uuid, isSuccess);
            log.info("배치 종료 기록 저장 완료");
        } else {
            log.warn("배치 UUID가 없어 종료 기록을 저장할 수 없습니다.");
        }

        log.info("=========================================================");
    }
}
