/*
 * Records the lifecycle of one batch step in the batch_step_history table. startStep inserts a row
 * in STARTED state, and then exactly one of finishStepSuccess or finishStepFailed moves that row
 * to SUCCESS or FAILED. The row is matched by the triple analUid, resultUid and stepName. The
 * finishing calls only touch rows that are still STARTED, so startStep must run first for the same
 * triple. Each method runs in its own transaction and stamps times with LocalDateTime.now() in the
 * JVM's default zone.
 */
package com.lanvalin.cd.geojsonscheduler.repository;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 배치 Step 실행 이력 Repository
 *
 * <p>Step 시작/성공/실패 이력을 저장합니다.</p>
 */
@Repository
@RequiredArgsConstructor
@Log4j2
public class BatchStepHistoryRepository {

    /**
     * Every statement in this class goes through this JdbcTemplate with positional ? parameters,
     * bound in the order they are passed to update.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * Step 시작 기록 저장
     *
     * @param analUid      분석 UID
     * @param resultUid    결과 UID
     * @param stepName     Step 이름
     */
    @Transactional
    public void startStep(Long analUid, String resultUid, String stepName) {
        log.info("[BatchStepHistoryRepository] Step 시작 기록 저장");
        log.info("  AnalUid: {}, ResultUid: {}, StepName: {}", analUid, resultUid, stepName);

        String sql = """
            INSERT INTO public.batch_step_history
            (anal_uid, result_uid, step_name, status, started_dttm, created_dttm, updated_dttm)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            """;

        // A single timestamp is reused for started_dttm, created_dttm and updated_dttm, so the
        // three columns of a new row are always equal.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        // Inserts unconditionally, so calling this twice for the same triple creates two STARTED
        // rows unless a database constraint rejects the second one.
        int rowsAffected = jdbcTemplate.update(sql,
                analUid,
                resultUid,
                stepName,
                "STARTED",
                now,
                now,
                now
        );

        log.info("[BatchStepHistoryRepository] Step 시작 기록 저장 완료 ({} rows affected)", rowsAffected);
    }

    /**
     * Step 성공 기록 업데이트
     *
     * @param analUid   분석 UID
     * @param resultUid 결과 UID
     * @param stepName  Step 이름
     */
    @Transactional
    public void finishStepSuccess(Long analUid, String resultUid, String stepName) {
        log.info("[BatchStepHistoryRepository] Step 성공 기록 업데이트");
        log.info("  AnalUid: {}, ResultUid: {}, StepName: {}", analUid, resultUid, stepName);

        // The status = 'STARTED' filter means a row already marked SUCCESS or FAILED is never
        // overwritten. If several STARTED rows share the triple, all of them are updated.
        String sql = """
            UPDATE public.batch_step_history
            SET status = ?,
                completed_dttm = ?,
                updated_dttm = ?
            WHERE anal_uid = ?
              AND result_uid = ?
              AND step_name = ?
              AND status = 'STARTED'
            """;

        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        int rowsAffected = jdbcTemplate.update(sql,
                "SUCCESS",
                now,
                now,
                analUid,
                resultUid,
                stepName
        );

        // Zero rows means either no startStep was recorded for this triple or the step was already
        // finished. That case is only logged as a warning; no exception reaches the caller.
        if (rowsAffected > 0) {
            log.info("[BatchStepHistoryRepository] Step 성공 기록 업데이트 완료 ({} rows affected)", rowsAffected);
        } else {
            log.warn("[BatchStepHistoryRepository] 업데이트된 row가 없습니다. AnalUid: {}, ResultUid: {}, StepName: {}",
                    analUid, resultUid, stepName);
        }
    }

    /**
     * Step 실패 기록 업데이트
     *
     * @param analUid       분석 UID
     * @param resultUid     결과 UID
     * @param stepName      Step 이름
     * @param errorMessage  에러 메시지
     */
    @Transactional
    public void finishStepFailed(Long analUid, String resultUid, String stepName, String errorMessage) {
        log.info("[BatchStepHistoryRepository] Step 실패 기록 업데이트");
        log.info("  AnalUid: {}, ResultUid: {}, StepName: {}", analUid, resultUid, stepName);
        log.info("  ErrorMessage: {}", errorMessage);

        // This has the same WHERE clause as the success update, so a step that already succeeded
        // cannot later be flipped to FAILED.
        String sql = """
            UPDATE public.batch_step_history
            SET status = ?,
                error_message = ?,
                completed_dttm = ?,
                updated_dttm = ?
            WHERE anal_uid = ?
              AND result_uid = ?
              AND step_name = ?
              AND status = 'STARTED'
            """;

        // The length check counts Java UTF-16 chars. A 1500-char message is cut to its first 1000
        // chars, and a null message is stored as null.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        // 에러 메시지 길이 제한 (최대 1000자)
        String truncatedError = errorMessage != null && errorMessage.length() > 1000
                ? errorMessage.substring(0, 1000)
                : errorMessage;

        // The parameter order must follow the SET clause first (status, error_message,
        // completed_dttm, updated_dttm) and then the WHERE clause.
        int rowsAffected = jdbcTemplate.update(sql,
                "FAILED",
                truncatedError,
                now,
                now,
                analUid,
                resultUid,
                stepName
        );

        // The outcome is handled like finishStepSuccess: zero matched rows only produces a warning
        // log.
        if (rowsAffected > 0) {
            log.info("[BatchStepHistoryRepository] Step 실패 기록 업데이트 완료 ({} rows affected)", rowsAffected);
        } else {
            log.warn("[BatchStepHistoryRepository] 업데이트된 row가 없습니다. AnalUid: {}, ResultUid: {}, StepName: {}",
                    analUid, resultUid, stepName);
        }
    }
}
