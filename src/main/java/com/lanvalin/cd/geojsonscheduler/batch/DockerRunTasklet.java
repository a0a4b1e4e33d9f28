/*
 * Runs the container pipeline for one result identifier taken from the job parameters. It logs the
 * expected input and output directories, hands the identifier to DockerRunnerService.run, and logs
 * completion. A RuntimeException from the run is logged with a checklist and rethrown, so the step
 * ends in failure instead of returning FINISHED.
 */
package com.lanvalin.cd.geojsonscheduler.batch;

import com.lanvalin.cd.geojsonscheduler.service.DockerRunnerService;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Docker 컨테이너 실행 Tasklet
 *
 * <h3>작업 순서</h3>
 * <ol>
 *   <li>JobParameter로 전달받은 resultUid 확인</li>
 *   <li>DockerRunnerService를 호출하여 컨테이너 실행</li>
 * </ol>
 *
 * <h3>JobParameter</h3>
 * <ul>
 *   <li>resultUid - 파이프라인 결과 식별자</li>
 * </ul>
 *
 * <h3>예외 처리</h3>
 * <p>Docker 실행 중 발생한 {@link RuntimeException}은 확인사항을 로그로 남긴 뒤 다시 던집니다.</p>
 *
 * @see DockerRunnerService 실제 Docker 실행 로직
 */
@Log4j2
@Component
@StepScope
@RequiredArgsConstructor
public class DockerRunTasklet implements Tasklet {

    private final DockerRunnerService dockerRunnerService;

    /**
     * Because the bean is step-scoped, it is created for each step execution, and this expression
     * is read from that job's parameters at that point. If the job has no resultUid parameter, the
     * field is null and is passed to run unchanged.
     */
    @Value("#{jobParameters['resultUid']}")
    private String resultUid;

    @Override
    public RepeatStatus execute(
            StepContribution contribution,
            ChunkContext chunkContext) {
        log.info("========================================");
        log.info("Docker 컨테이너 실행 시작 (ResultUid={})", resultUid);
        log.info("========================================");
        log.info("[사전 정보]");
        // These paths and the script name are fixed text with the identifier filled in. They are
        // not read from configuration, so they only describe the expected layout and do not
        // control it.
        log.info("  - 입력 디렉토리: /dataset/request/{}/", resultUid);
        log.info("  - 출력 디렉토리: /dataset/response/{}/", resultUid);
        log.info("  - 파이프라인: lanvalin_full_pipeline.py");

        try {
            log.info("[Docker 실행] 컨테이너 시작...");

            dockerRunnerService.run(resultUid);

            log.info("[Docker 실행] ✓ 컨테이너 정상 종료 (exitCode=0)");

        } catch (RuntimeException e) {
            log.error("[Docker 실행] ✗ 컨테이너 실행 실패!", e);
            log.error("  - ResultUid: {}", resultUid);
            log.error("  - 에러 메시지: {}", e.getMessage());
            log.error("  - 확인사항:");
            log.error("    1. request/{}/  디렉토리에 GeoJSON 파일이 있는지 확인", resultUid);
            log.error("    2. Docker 이미지가 정상적으로 존재하는지 확인");
            log.error("    3. Docker 볼륨 마운트 경로 확인");
            log.error("    4. lanvalin_full_pipeline.py 스크립트 로그 확인");
            // Rethrowing the same exception lets Spring Batch mark the step and job as failed. If
            // it were swallowed, the step would report FINISHED as if the container had succeeded.
            throw e;
        }

        log.info("========================================");
        log.info("Docker 컨테이너 실행 완료 (ResultUid={})", resultUid);
        log.info("  - 결과물 저장 위치: /dataset/response/{}/", resultUid);
        log.info("========================================");

        // FINISHED makes the step call execute only once, not repeatedly.
        return RepeatStatus.FINISHED;
    }
}
