package com.lanvalin.cd.geojsonscheduler.listener;

import com.lanvalin.cd.geojsonscheduler.repository.BatchStepHistoryRepository;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.stereotype.Component;

/**
 * Spring Batch Step 시작/종료 시 Step 이력 기록 저장
 *
 * Note: Job 단위는 BatchHistoryListener에서 처리, Step 단위만 여기서 처리
 *
 * 사용 방법:
 * 각 Step 설정 시 .listener(stepHistoryListener) 추가
 */
@Component
@AllArgsConstructor
@Log4j2
public class StepHistoryListener implements StepExecutionListener {

    private final BatchStepHistoryRepository batchStepHistoryRepository;

    /**
     * Step 시작 시 호출
     * - JobParameters에서 analUid, resultUid 추출
     * - Step 시작 기록 저장
     */
    @Override
    public void beforeStep(StepExecution stepExecution) {
        log.info("=========================================================");
        log.info("Step 시작 - StepHistoryListener");
        log.info("=========================================================");

        String stepName = stepExecution.getStepName();
        log.info("Step Name: {}", stepName);

        // Both analUid and resultUid job parameters are required. Without either one, the step
        // still runs but no history is written.
        try {
            // JobParameters에서 analUid, resultUid 추출
            Long analUid = stepExecution.getJobParameters().getLong("analUid");
            String resultUid = stepExecution.getJobParameters().getString("resultUid");

            if (analUid == null || resultUid == null) {
                log.warn("JobParameters에 analUid 또는 resultUid가 없어 Step 이력을 기록할 수 없습니다.");
                return;
            }

            log.info("AnalUid: {}, ResultUid: {}", analUid, resultUid);

            // Step 시작 기록 저장
            batchStepHistoryRepository.startStep(analUid, resultUid, stepName);

            log.info("Step 시작 기록 저장 완료");

        } catch (Exception e) {
            log.error("Step 시작 기록 저장 실패: {}", e.getMessage(), e);
            // 예외를 던지지 않고 로그만 남김 (Step 이력 기록 실패가 Step 실행을 막지 않도록)
        }
    }

    /**
     * Step 종료 시 호출
     * - 성공/실패 상태 확인
     * - Step 종료 기록 저장
     */
    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        log.info("=========================================================");
        log.info("Step 종료 - StepHistoryListener");
        log.info("=========================================================");

        String stepName = stepExecution.getStepName();
        log.info("Step Name: {}", stepName);
        log.info("Step Exit Status: {}", stepExecution.getExitStatus());

        try {
            // JobParameters에서 analUid, resultUid 추출
            Long analUid = stepExecution.getJobParameters().getLong("analUid");
            String resultUid = stepExecution.getJobParameters().getString("resultUid");

            if (analUid == null || resultUid == null) {
                log.warn("JobParameters에 analUid 또는 resultUid가 없어 Step 이력을 기록할 수 없습니다.");
                return stepExecution.getExitStatus();
            }

            log.info("AnalUid: {}, ResultUid: {}", analUid, resultUid);

            // 성공/실패 판단
            boolean isSuccess = ExitStatus.COMPLETED.equals(stepExecution.getExitStatus());
            log.info("Step 성공 여부: {}", isSuccess ? "성공" : "실패");

            if (isSuccess) {
                // 성공 기록
                batchStepHistoryRepository.finishStepSuccess(analUid, resultUid, stepName);
                log.info("Step 성공 기록 저장 완료");
            } else {
                // 실패 기록
                String errorMessage = buildErrorMessage(stepExecution);
                batchStepHistoryRepository.finishStepFailed(analUid, resultUid, stepName, errorMessage);
                log.info("Step 실패 기록 저장 완료");
            }

        } catch (Exception e) {
            log.error("Step 종료 기록 저장 실패: {}", e.getMessage(), e);
        }

        log.info("=========================================================");

        // Passes the existing exit status through, so this listener never changes the step's
        // outcome.
        return stepExecution.getExitStatus();
    }

    /**
     * 실패 메시지 생성 (예외 정보 포함)
     */
    private String buildErrorMessage(StepExecution stepExecution) {
        // Example output: "ExitStatus: ...\nFailure Exceptions:\n- IllegalStateException: msg\n".
        // A null exception message is appended as "null".
        StringBuilder sb = new StringBuilder();
        sb.append("ExitStatus: ").append(stepExecution.getExitStatus()).append("\n");

        // With no failure exceptions, the message holds only the ExitStatus line.
        if (!stepExecution.getFailureExceptions().isEmpty()) {
            sb.append("Failure Exceptions:\n");
            for (Throwable exception : stepExecution.getFailureExceptions()) {
                sb.append("- ").append(exception.getClass().getSimpleName())
                  .append(": ").append(exception.getMessage()).append("\n");
            }
        }

        return sb.toString();
    }
}
