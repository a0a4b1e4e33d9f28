package com.lanvalin.cd.geojsonscheduler.batch;

import com.lanvalin.cd.geojsonscheduler.listener.StepHistoryListener;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

@RequiredArgsConstructor // final 필드 주입
@Configuration
public class ProcessAnalCntInfoJobConfig {

    private final JobRepository jobRepository;
    private final PlatformTransactionManager transactionManager;
    private final MakeGeoJsonTasklet makeGeoJsonTasklet;
    private final DockerRunTasklet dockerRunTasklet;
    private final ZipResponseTasklet zipResponseTasklet;

    /**
     * The same listener instance records history for all three steps.
     */
    private final StepHistoryListener stepHistoryListener;

    /**
     * Job: 전체 학습 요청 처리 작업
     *
     * 3개 Step 순차 실행:
     * 1. makeGeoJsonStep: GeoJSON 파일 생성
     * 2. dockerRunStep: Docker 모델 학습 실행
     * 3. zipResponseStep: 학습 결과 ZIP 생성 및 배치 완료 처리
     */
    @Bean
    public Job processAnalCntInfoJob() {
        // Steps run strictly in this order. A step that throws ends the job, so later steps do not
        // start.
        return new JobBuilder("processAnalCntInfoJob", jobRepository)
                .start(makeGeoJsonStep())
                .next(dockerRunStep())
                .next(zipResponseStep())
                .build();
    }

    /**
     * Step 1: GeoJSON 파일 생성
     *
     * 검수 완료된 학습 데이터를 GeoJSON 형식으로 변환하여 파일로 저장합니다.
     * - 검수 완료된 도엽 목록 조회
     * - 도엽별 GeoJSON 파일 생성
     * - 파일 생성 상태를 DB에 업데이트
     */
    @Bean
    public Step makeGeoJsonStep() {
        // The tasklet runs inside a transaction from transactionManager and is called once,
        // because it returns FINISHED.
        return new StepBuilder("makeGeoJsonStep", jobRepository)
                .tasklet(makeGeoJsonTasklet, transactionManager)
                .listener(stepHistoryListener)  // Step 실행 이력 자동 기록
                .build();
    }

    /**
     * Step 2: Docker 모델 학습 실행
     */
    @Bean
    public Step dockerRunStep() {
        return new StepBuilder("dockerRunStep", jobRepository)
                .tasklet(dockerRunTasklet, transactionManager)
                .listener(stepHistoryListener)  // Step 실행 이력 자동 기록
                .build();
    }

    /**
     * Step 3: 학습 결과 처리 및 배치 완료
     */
    @Bean
    public Step zipResponseStep() {
        return new StepBuilder("zipResponseStep", jobRepository)
                .tasklet(zipResponseTasklet, transactionManager)
                .listener(stepHistoryListener)  // Step 실행 이력 자동 기록
                .build();
    }

}
