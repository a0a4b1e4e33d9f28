/*
 * Loads the in-progress analysis rounds and launches processAnalCntInfoJob once for each round
 * that still has files to create, one after another inside this single execute call. Each launch
 * gets analUid, resultUid and a millisecond timestamp as parameters. A child that throws, or that
 * ends in any status other than COMPLETED, is counted as failed, and the loop goes on to the next
 * round. A summary with a success rate is logged at the end. The tasklet returns FINISHED even
 * when children fail, so child failures never fail the parent step.
 */
package com.lanvalin.cd.geojsonscheduler.batch;

import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.AnalCntInfo;
import com.lanvalin.cd.geojsonscheduler.repository.TrainingDataReviewJobRepository;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * AnalCntInfo 리스트를 조회하고 각 행에 대해 Child Job을 실행하는 Tasklet
 *
 * <h3>작업 순서</h3>
 * <ol>
 *   <li>진행 중인 분석 회차 목록 조회 (AnalCntInfo)</li>
 *   <li>각 회차별 processAnalCntInfoJob 순차 실행</li>
 *   <li>실행 결과 로깅 및 에러 처리</li>
 * </ol>
 *
 * <h3>예외 처리</h3>
 * <ul>
 *   <li>분석 회차 없음: 정상 종료 (경고 로그)</li>
 *   <li>개별 회차 실패: 에러 로그 기록 후 다음 회차 계속 실행</li>
 * </ul>
 *
 * @see TrainingDataReviewJobDto.AnalCntInfo 진행중인 분석 회차 정보
 * @see JobLauncher 배치 작업 실행기
 */
@Log4j2
@Component
@RequiredArgsConstructor
public class LaunchChildJobsTasklet implements Tasklet {

    /**
     * The repository supplies the round list. The launcher starts one child job for each round
     * that still needs files.
     */
    private final TrainingDataReviewJobRepository repository;
    private final JobLauncher jobLauncher;

    @Qualifier("processAnalCntInfoJob")
    private final Job processAnalCntInfoJob;

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        log.info("========================================");
        log.info("Parent Job 시작: AnalCntInfo 리스트 조회 및 Child Job 실행");
        log.info("========================================");

        log.info("[Step 1/3] 진행 중인 분석 회차 목록 조회 중...");
        // The condition in this message is fixed text; changing the repository query does not
        // change it.
        log.info("  - 조회 조건: anal_state='ING' AND complete_cnt > 0");
        List<AnalCntInfo> analList = repository.findAnalCntInfoList();
        log.info("[Step 1/3] 조회 완료");
        log.info("  - 진행 중인 회차 수: {} 개", analList.size());

        // An empty list is a normal finish, not a failure. Only warnings are logged, and no child
        // job is launched.
        if (analList.isEmpty()) {
            log.warn("[경고] 처리할 분석 회차가 없습니다.");
            log.warn("  - 확인사항:");
            log.warn("    1. tb_map_sheet_anal_inference 테이블의 anal_state='ING' 데이터 확인");
            log.warn("    2. 검수 완료(COMPLETE) 건수가 있는지 확인");
            return RepeatStatus.FINISHED;
        }

        log.info("[Step 2/3] 회차별 Child Job 실행 시작");
        // Each round adds to exactly one of these three counters, so they sum to the number of
        // rounds unless an Error escapes the loop.
        int processedCount = 0;
        int skippedCount = 0;
        int failedCount = 0;

        for (int i = 0; i < analList.size(); i++) {
            AnalCntInfo info = analList.get(i);
            log.info("========================================");
            log.info("[회차 {}/{}] AnalCntInfo 처리 시작", i + 1, analList.size());
            log.info("  - AnalUid: {}", info.getAnalUid());
            log.info("  - ResultUid: {}", info.getResultUid());
            log.info("  - 전체 건수(all_cnt): {}", info.getAllCnt());
            log.info("  - 검수 완료 건수(complete_cnt): {}", info.getCompleteCnt());
            log.info("  - 파일 생성 완료 건수(file_cnt): {}", info.getFileCnt());

            // ============================================
            // GeoJSON 파일 생성 완료 상태 체크
            // ============================================
            if (Objects.equals(info.getAllCnt(), info.getFileCnt())) {
                log.info("[건너뜀] 모든 파일이 이미 처리 완료됨 (all_cnt={}, file_cnt={})", info.getAllCnt(), info.getFileCnt());
                log.info("  - 재처리가 필요한 경우 file_create_yn 플래그를 초기화하세요.");
                skippedCount++;
                continue;
            }

            // ============================================
            // 파일 생성 미완료: Child Job 실행
            // ============================================

            try {
                // Spring Batch identifies a job instance by its parameters. Without the changing
                // timestamp, a second launch for an analUid and resultUid that already completed
                // would be refused as an already complete instance instead of running again.
                JobParameters jobParameters =
                        new JobParametersBuilder()
                                .addLong("analUid", info.getAnalUid())
                                .addString("resultUid", info.getResultUid())
                                .addLong("timestamp", System.currentTimeMillis())
                                .toJobParameters();

                log.info("[Child Job 실행] processAnalCntInfoJob 시작...");
                log.info("  - JobParameters: analUid={}, resultUid={}", info.getAnalUid(), info.getResultUid());

                long startTime = System.currentTimeMillis();
                JobExecution childExecution = jobLauncher.run(processAnalCntInfoJob, jobParameters);
                // A child that did not complete goes down the failure path below.
                if (childExecution.getStatus() != BatchStatus.COMPLETED) {
                    throw new IllegalStateException("Child Job 종료 상태: " + childExecution.getStatus());
                }
                // Duration is only computed after the status check, so it is logged only for
                // completed children. For example, 2500 ms is shown as "2500 ms (2 초)" because of
                // integer division.
                long duration = System.currentTimeMillis() - startTime;

                log.info("[Child Job 완료] ✓ 정상 종료");
                log.info("  - AnalUid: {}", info.getAnalUid());
                log.info("  - ResultUid: {}", info.getResultUid());
                log.info("  - 실행 시간: {} ms ({} 초)", duration, duration / 1000);
                processedCount++;

            } catch (Exception e) {
                // This catch handles exceptions thrown by the launcher itself as well as the
                // IllegalStateException for a non-COMPLETED status. Either way the round is
                // counted once as failed.
                log.error("[Child Job 실패] ✗ 실행 중 오류 발생", e);
                log.error("  - AnalUid: {}", info.getAnalUid());
                log.error("  - ResultUid: {}", info.getResultUid());
                log.error("  - 에러 메시지: {}", e.getMessage());
                log.error("  - 확인사항:");
                log.error("    1. batch_step_history 테이블에서 실패한 Step 확인");
                log.error("    2. error_message 컬럼에서 상세 에러 내용 확인");
                failedCount++;

                // 한 회차가 실패해도 다음 회차 계속 처리
                log.info("[계속 진행] 다음 회차 처리를 계속합니다.");
            }
        }

        log.info("========================================");
        log.info("[Step 3/3] Parent Job 실행 결과 요약");
        log.info("  - 총 회차 수: {} 개", analList.size());
        log.info("  - 성공: {} 개", processedCount);
        log.info("  - 건너뜀: {} 개", skippedCount);
        log.info("  - 실패: {} 개", failedCount);
        // Skipped rounds are left out of the rate, and this guard avoids dividing by zero when
        // every round was skipped. For example, 5 rounds with 2 skipped and 2 processed give 2 / 3
        // * 100, which is logged as 66.67.
        if (analList.size() - skippedCount > 0) {
            double successRate = (double) processedCount / (analList.size() - skippedCount) * 100;
            log.info("  - 성공률: {}% (건너뛴 회차 제외)", String.format("%.2f", successRate));
        }
        log.info("========================================");

        // Failures are only reported as warnings here. They do not change the step's result.
        if (failedCount > 0) {
            log.warn("[경고] {} 개의 Child Job 실행이 실패했습니다.", failedCount);
            log.warn("  - 실패 상세 내용은 batch_step_history 테이블을 확인하세요.");
            log.warn("  - SQL: SELECT * FROM batch_step_history WHERE status='FAILED' ORDER BY started_dttm DESC;");
        } else {
            log.info("[완료] 모든 Child Job이 정상적으로 완료되었습니다.");
        }

        return RepeatStatus.FINISHED;
    }
}
