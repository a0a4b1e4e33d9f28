/*
 * Writes job run records to public.batch_history with JdbcTemplate. startBatch inserts a row keyed
 * by the run's UUID with status STARTED. finishBatch later updates every row with that UUID to
 * COMPLETED or FAILED and sets its updated and completed times. Both methods are @Transactional,
 * so each write runs within a transaction.
 */
package com.lanvalin.cd.geojsonscheduler.listener;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * BatchHistoryListener에서 호출하는 서비스
 */
@Service
@Log4j2
public class BatchHistoryService {

    private final JdbcTemplate jdbcTemplate;

    public BatchHistoryService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 배치 시작 기록 저장
     * @param uuid 배치 UUID
     * @param jobName Job 이름
     * @param businessId 비즈니스 ID (파라미터)
     */
    @Transactional
    public void startBatch(UUID uuid, String jobName, String businessId) {
        log.info("[BatchHistoryService] 배치 시작 기록 저장");
        log.info("  UUID: {}", uuid);
        log.info("  Job Name: {}", jobName);
        log.info("  Business ID: {}", businessId);

        String sql = """
            INSERT INTO public.batch_history
            (uuid, job, id, created_dttm, updated_dttm, status)
            VALUES (?, ?, ?, ?, ?, ?)
        """;

        // Uses the JVM's default time zone with no zone stored; the same value fills created_dttm
        // and updated_dttm, so a new row shows both equal.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        log.info("  시작 시간: {}", now);

        // Arguments bind in placeholder order, so their order must match the column list above.
        int rowsAffected = jdbcTemplate.update(
            sql,
            uuid,
            jobName,
            businessId,
            now,
            now,
            "STARTED"
        );

        log.info("[BatchHistoryService] 배치 시작 기록 저장 완료 ({} rows affected)", rowsAffected);
    }

    /**
     * 배치 종료 기록 업데이트
     * @param uuid 배치 UUID
     * @param isSuccess 성공 여부
     */
    @Transactional
    public void finishBatch(UUID uuid, boolean isSuccess) {
        log.info("[BatchHistoryService] 배치 종료 기록 업데이트");
        log.info("  UUID: {}", uuid);
        log.info("  성공 여부: {}", isSuccess);

        String sql = """
            UPDATE public.batch_history
            SET status = ?,
                updated_dttm = ?,
                completed_dttm = ?
            WHERE uuid = ?
        """;

        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        // Any unsuccessful outcome maps to FAILED; there is no separate status for stopped or
        // abandoned runs.
        String status = isSuccess ? "COMPLETED" : "FAILED";

        log.info("  완료 시간: {}", now);
        log.info("  최종 상태: {}", status);

        // Binds status, updated_dttm, completed_dttm and then the uuid for the WHERE clause, in
        // the order of the placeholders.
        int rowsAffected = jdbcTemplate.update(
            sql,
            status,
            now,
            now,
            uuid
        );

        // Zero rows means no row had this UUID, for example when the start insert never ran; this
        // is only logged, not raised.
        if (rowsAffected > 0) {
            log.info("[BatchHistoryService] 배치 종료 기록 업데이트 완료 ({} rows affected)", rowsAffected);
        } else {
            log.warn("[BatchHistoryService] 업데이트된 row가 없습니다. UUID가 존재하지 않을 수 있습니다: {}", uuid);
        }
    }
}
