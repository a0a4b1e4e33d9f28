package com.lanvalin.cd.geojsonscheduler.batch;

import com.lanvalin.cd.geojsonscheduler.listener.BatchHistoryListener;

import lombok.RequiredArgsConstructor;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;

/**
 * 진행중인 분석 회차별로 Child Job을 실행하는 Parent 배치 Job 설정
 *
 * <h3>작업 순서</h3>
 * <ol>
 *   <li>진행중인 분석 회차 조회 (AnalCntInfo)</li>
 *   <li>각 회차별 processAnalCntInfoJob 실행</li>
 * </ol>
 *
 * @see BatchHistoryListener
 */
@Configuration
@RequiredArgsConstructor
public class ExportGeoJsonJobConfig {

    private final JobRepository jobRepository;
    private final PlatformTransactionManager transactionManager;
    private final LaunchChildJobsTasklet launchChildJobsTasklet;

    /**
     * Parent Job: 진행 중인 분석 회차 조회 및 Child Job 실행
     *
     * @param historyListener BatchHistoryListener
     * @return Parent Job
     */
    @Bean
    public Job exportGeoJsonJob(BatchHistoryListener historyListener) {
        // This is a single-step job, so the listener's start and end wrap every child job launched
        // inside that step.
        return new JobBuilder("exportGeoJsonJob", jobRepository)
                .listener(historyListener)
                .start(launchChildJobsStep())
                .build();
    }

    /**
     * Child Job 실행 Step
     *
     * @return Step
     */
    @Bean
    public Step launchChildJobsStep() {
        // Every child launch runs within this one tasklet call, with no transaction around it, so
        // each child job runs in its own transactions.
        return new StepBuilder("launchChildJobsStep", jobRepository)
                .tasklet(launchChildJobsTasklet, transactionManager)
                .transactionAttribute(new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_NOT_SUPPORTED))
                .build();
    }
}
