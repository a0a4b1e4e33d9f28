/*
 * Read queries and one update that select the reviewed labeling work to export as GeoJSON.
 * findAnalCntInfoList picks in-progress analyses that have at least one COMPLETE inspection. For
 * one analysis, findCompletedAnalMapSheetList returns the distinct year pairs and assignment
 * groups. findCompletedYesterdayLabelingList then loads the geometries of one group as GeoJSON
 * features. updateLearnDataGeomFileCreateYn marks exported geometries with file_create_yn = true,
 * and findAnalCntInfoList reports that flag back as file_cnt. Both date-bounded queries cut off at
 * midnight, Asia/Seoul time, at the start of the current day.
 */
package com.lanvalin.cd.geojsonscheduler.repository;

import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.AnalCntInfo;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.AnalMapSheetList;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.CompleteLabelData;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class TrainingDataReviewJobRepository {

    private final JdbcTemplate jdbcTemplate;

    // 1. 진행 중이고 검수 완료 건이 있는 분석 결과 리스트 찾기
    public List<AnalCntInfo> findAnalCntInfoList() {
        // all_cnt counts rows whose state is UNCONFIRM, COMPLETE or null. For example, the states
        // COMPLETE, UNCONFIRM, null and COMPLETE give all_cnt 4 and complete_cnt 2. Rows in any
        // other state add 0. Because tb_map_sheet_learn is LEFT JOINed, result_uid can be null and
        // then forms its own group.
        String sql = """
            SELECT
                la.anal_uid,
                msl.uid AS result_uid,
                SUM(CASE WHEN la.inspect_state IN ('UNCONFIRM', 'COMPLETE') OR la.inspect_state IS NULL THEN 1 ELSE 0 END) AS all_cnt,
                SUM(CASE WHEN la.inspect_state = 'COMPLETE' THEN 1 ELSE 0 END) AS complete_cnt,
                SUM(CASE WHEN mslg.file_create_yn = true THEN 1 ELSE 0 END) AS file_cnt
            FROM tb_labeling_assignment la
            INNER JOIN tb_map_sheet_anal_inference msai ON la.anal_uid = msai.anal_uid AND msai.anal_state = 'ING'
            LEFT JOIN tb_map_sheet_learn msl ON msai.learn_id = msl.id
            LEFT JOIN tb_map_sheet_learn_data_geom mslg ON la.inference_geom_uid = mslg.geo_uid
            GROUP BY la.anal_uid, msl.uid
            HAVING SUM(CASE WHEN la.inspect_state = 'COMPLETE' THEN 1 ELSE 0 END) > 0
            """;

        // getLong maps SQL null to 0, so a group with no matching geometry rows reports file_cnt
        // 0.
        RowMapper<AnalCntInfo> rowMapper = (rs, rowNum) ->
            new AnalCntInfo(
                rs.getLong("anal_uid"),
                rs.getString("result_uid"),
                rs.getLong("all_cnt"),
                rs.getLong("complete_cnt"),
                rs.getLong("file_cnt")
            );

        return jdbcTemplate.query(sql, rowMapper);
    }

    //  2. 파일 생성 대상 중 진행 상태가 완료된 도엽 번호들 찾기
    public List<AnalMapSheetList> findCompletedAnalMapSheetList(Long analUid) {
        // This is the start of today in Seoul, not the current instant. With the strict < in the
        // query, only inspections stamped before today's midnight, that is up to the end of
        // yesterday, qualify.
        ZonedDateTime end = LocalDate.now(ZoneId.of("Asia/Seoul")).atStartOfDay(ZoneId.of("Asia/Seoul"));
        // GROUP BY acts as a DISTINCT, so each year pair and assign_group_id combination appears
        // once however many completed rows it has.
        String sql = """
            SELECT
                msai.compare_yyyy,
                msai.target_yyyy,
                la.assign_group_id
            FROM tb_labeling_assignment la
            INNER JOIN tb_map_sheet_anal_inference msai ON la.anal_uid = msai.anal_uid
            WHERE la.anal_uid = ?
                AND la.inspect_state = 'COMPLETE'
                AND la.inspect_stat_dttm < ?
            GROUP BY msai.compare_yyyy, msai.target_yyyy, la.assign_group_id
            """;

        // The assign_group_id column is carried in the DTO's mapSheetNum field. getInt turns a
        // null year into 0.
        RowMapper<AnalMapSheetList> rowMapper = (rs, rowNum) ->
            AnalMapSheetList.builder()
                .compareYyyy(rs.getInt("compare_yyyy"))
                .targetYyyy(rs.getInt("target_yyyy"))
                .mapSheetNum(rs.getString("assign_group_id"))
                .build();

        return jdbcTemplate.query(sql, rowMapper, analUid, Timestamp.from(end.toInstant()));
    }

    // 3. 어제까지 작업이 완료된 라벨링 리스트 찾기
    public List<CompleteLabelData> findCompletedYesterdayLabelingList(Long analUid, String mapSheetNum) {
        ZonedDateTime end = LocalDate.now(ZoneId.of("Asia/Seoul")).atStartOfDay(ZoneId.of("Asia/Seoul"));
        // The geometry is reprojected to SRID 4326 before ST_AsGeoJSON serialises it. model_id is
        // M1 for building or container, and M2 for waste. Every other class_after_cd, including
        // null, falls to M3, because IN and = with null are not true.
        String sql = """
            SELECT
                mslg.geo_uid,
                'Feature' AS type,
                ST_AsGeoJSON(ST_Transform(mslg.geom, 4326)) AS geom_str,
                CASE
                    WHEN mslg.class_after_cd IN ('building', 'container') THEN 'M1'
                    WHEN mslg.class_after_cd = 'waste' THEN 'M2'
                    ELSE 'M3'
                END AS model_id,
                mslg.class_before_cd,
                mslg.class_after_cd
            FROM tb_labeling_assignment la
            LEFT JOIN tb_map_sheet_learn_data_geom mslg ON la.inference_geom_uid = mslg.geo_uid
            WHERE la.anal_uid = ?
                AND la.assign_group_id = ?
                AND la.inspect_state = 'COMPLETE'
                AND la.inspect_stat_dttm < ?
            """;

        // Because the geometry table is LEFT JOINed, an assignment without a geometry still yields
        // a row, with geo_uid read as 0 and a null geom_str.
        RowMapper<CompleteLabelData> rowMapper = (rs, rowNum) ->
            new CompleteLabelData(
                rs.getLong("geo_uid"),
                rs.getString("type"),
                rs.getString("geom_str"),
                new CompleteLabelData.Properties(
                    rs.getString("model_id"),
                    rs.getString("class_before_cd"),
                    rs.getString("class_after_cd")
                )
            );

        // The parameters bind in query order: analUid, then assign_group_id, then the same
        // midnight cutoff used by findCompletedAnalMapSheetList.
        return jdbcTemplate.query(sql, rowMapper, analUid, mapSheetNum, Timestamp.from(end.toInstant()));
    }

    /**
     * One ? is generated per id and the values are bound positionally. For example, [5, 9, 12]
     * produces IN (?,?,?). Duplicate ids simply match the same row again.
     */
    public void updateLearnDataGeomFileCreateYn(List<Long> geoUids) {
        String placeholders = geoUids.stream()
            .map(id -> "?")
            .collect(Collectors.joining(","));

        String sql = "UPDATE tb_map_sheet_learn_data_geom SET file_create_yn = true, updated_dttm = NOW() WHERE geo_uid IN (" + placeholders + ")";
        jdbcTemplate.update(sql, geoUids.toArray());
    }
}
