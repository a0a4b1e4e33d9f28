/*
 * Defines a one-step batch job that runs TrainModelTasklet, with a BatchHistoryListener attached
 * at job level to track the whole run.
 */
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

@Configuration
@RequiredArgsConstructor
public class TrainModelJobConfig {

    private final JobRepository jobRepository;
    private final PlatformTransactionManager transactionManager;
    private final TrainModelTasklet trainModelTasklet;

    @Bean
    public Job trainModelJob(BatchHistoryListener historyListener) {
        return new JobBuilder("trainModelJob", jobRepository)
                .listener(historyListener)  // 작업 이력 추적
                .start(trainModelStep())
                .build();
    }

    @Bean
    public Step trainModelStep() {
        // Unlike the steps in ProcessAnalCntInfoJobConfig, this step has no step-level listener;
        // run history comes only from the job listener.
        return new StepBuilder("trainModelStep", jobRepository)
                .tasklet(trainModelTasklet, transactionManager)
                .build();
    }
}
