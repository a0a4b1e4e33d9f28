/*
 * Turns reviewed labeling data into GeoJSON files, one per map sheet, for a single analysis run
 * identified by the analUid and resultUid job parameters. execute first asks the repository for
 * completed map sheets, then queries each sheet's label rows and converts them to features. It
 * writes one indented FeatureCollection per sheet under the configured directory, then flags the
 * written geometry ids in the database. The step fails if a write throws or if sheets were found
 * but none produced a file.
 */
package com.lanvalin.cd.geojsonscheduler.batch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.AnalMapSheetList;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.CompleteLabelData;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.CompleteLabelData.GeoJsonFeature;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.FeatureCollection;
import com.lanvalin.cd.geojsonscheduler.repository.TrainingDataReviewJobRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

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
 * 검수 완료된 TrainingData 기반 Features → GeoJSON 파일 생성 Tasklet
 *
 * <p>처리 흐름: 1. 검수 완료된 도엽 조회 → 2. 도엽별 라벨링 완료 데이터 조회 → 3. GeoJSON 변환 → 4. 파일 생성 → 5. DB
 * 업데이트
 */
@RequiredArgsConstructor
@Log4j2
@Component
@StepScope
public class MakeGeoJsonTasklet implements Tasklet {

    /**
     * Supplies the three queries used per run: the completed map-sheet lookup, the per-sheet label
     * query and the flag update that marks written geometries.
     */
    private final TrainingDataReviewJobRepository repository;

    /**
     * Root folder for output; each run writes into its own subfolder, request/<resultUid>, beneath
     * it.
     */
    @Value("${training-data.geojson-dir}")
    private String trainingDataDir;

    // 배치 파라미터로부터 분석 UID와 결과 UID 받기
    @Value("#{jobParameters['analUid']}")
    private Long analUid;

    /**
     * Read as a String and used twice: as the output subfolder name and as input to buildFilename
     * for each file.
     */
    @Value("#{jobParameters['resultUid']}")
    private String resultUid;

    /**
     * Runs once per step execution; both exits return FINISHED, and any RuntimeException thrown
     * below fails the step.
     */
    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {

        log.info("========================================");
        log.info("GeoJSON 생성 시작 (AnalUid={}, ResultUid={})", analUid, resultUid);
        log.info("========================================");

        // 1️⃣ 검수 완료된 도엽 목록 조회
        log.info("[Step 1/4] 검수 완료된 도엽 목록 조회 중... (AnalUid={})", analUid);
        List<AnalMapSheetList> analMapList = repository.findCompletedAnalMapSheetList(analUid);
        log.info("[Step 1/4] 검수 완료된 도엽 수: {}", analMapList.size());

        // An empty sheet list ends the step successfully, unlike the later case where sheets exist
        // but none yields a file, which fails the step.
        if (analMapList.isEmpty()) {
            log.warn("[경고] 검수 완료된 도엽이 없음. 작업을 건너뜁니다.");
            log.warn("  - 확인사항: tb_labeling_assignment 테이블의 inspect_state='COMPLETE' 데이터가 있는지 확인");
            return RepeatStatus.FINISHED;
        }

        int processedMapSheetCount = 0;
        int totalGeoJsonFiles = 0;

        // 2️⃣ 각 도엽마다 GeoJSON 파일 생성
        log.info("[Step 2/4] 도엽별 GeoJSON 파일 생성 시작 (총 {} 개 도엽)", analMapList.size());

        // Sheets are handled one at a time; an IOException on any sheet stops the loop, and files
        // already written for earlier sheets stay on disk.
        for (AnalMapSheetList mapSheet : analMapList) {
            log.info("----------------------------------------");
            log.info("  [도엽 처리] MapSheetNum={}", mapSheet.getMapSheetNum());

            log.info("  [2-1] 라벨링 데이터 조회 중...");

            // 해당 도엽의 검수 완료된 라벨링 데이터 조회
            List<CompleteLabelData> completeList =
                    repository.findCompletedYesterdayLabelingList(analUid,
                            mapSheet.getMapSheetNum());

            log.info("  [2-1] 조회 완료: {} 건", completeList.size());

            // A sheet with no label rows gets no file and is not counted, so if every sheet is
            // skipped here the zero-file check below throws.
            if (completeList.isEmpty()) {
                log.info("  [건너뜀] 라벨링 데이터가 없어 GeoJSON 파일 생성을 건너뜁니다.");
                continue;
            }

            // 🔍 geo_uid 목록 추출
            log.info("  [2-2] GeoUID 목록 추출 중...");
            // Same order and length as completeList, repeated ids included; used only for the flag
            // update after the file is written.
            List<Long> geoUids = completeList.stream().map(CompleteLabelData::getGeoUid).toList();
            log.info("  [2-2] GeoUID 목록 생성 완료: {} 건", geoUids.size());

            // 🔍 GeoJSON Feature 변환
            log.info("  [2-3] GeoJSON Feature 변환 중...");
            List<GeoJsonFeature> features =
                    completeList.stream().map(GeoJsonFeature::from).toList();
            log.info("  [2-3] GeoJSON Feature 변환 완료: {} 개", features.size());

            // 🔍 FeatureCollection 생성
            log.info("  [2-4] FeatureCollection 생성 중...");
            FeatureCollection collection = new FeatureCollection(features);

            // 🔍 파일명 생성
            final String filename = mapSheet.buildFilename(resultUid);
            log.info("  [2-4] GeoJSON 파일명: {}", filename);

            // 🔍 출력 경로 설정 및 디렉토리 생성
            Path outputPath = Paths.get(
                    trainingDataDir + File.separator + "request" + File.separator + resultUid,
                    filename);
            // For example, trainingDataDir "/data" and resultUid "R7" place the file in
            // /data/request/R7/, under the name returned by buildFilename.
            log.info("  [2-5] 출력 경로: {}", outputPath);

            try {
                // 🔍 디렉토리 생성
                log.info("  [2-6] 디렉토리 생성 중...");
                // Creates any missing folders in the chain and succeeds if they already exist, so
                // later sheets of the same run reuse the folder.
                Files.createDirectories(outputPath.getParent());
                log.info("  [2-6] 디렉토리 생성 완료: {}", outputPath.getParent());

                // 🔍 파일 저장
                log.info("  [2-7] GeoJSON 파일 저장 중...");
                // A new mapper is built for each sheet, and writeValue replaces any existing file
                // of the same name.
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.enable(SerializationFeature.INDENT_OUTPUT); // JSON 포맷 예쁘게
                objectMapper.writeValue(outputPath.toFile(), collection);
                log.info("  [2-7] ✓ GeoJSON 파일 저장 완료: {}", outputPath);

                // 🔍 DB 업데이트
                log.info("  [2-8] DB 파일 생성 플래그 업데이트 중...");
                // Runs only after writeValue returns, so a failed write leaves that sheet's
                // geometry flags unchanged.
                repository.updateLearnDataGeomFileCreateYn(geoUids);
                log.info("  [2-8] ✓ DB 업데이트 완료: {} 건", geoUids.size());

                // Both counters rise together on each success, so they always hold the same value.
                processedMapSheetCount++;
                totalGeoJsonFiles++;

                log.info("  [완료] 도엽 '{}' 처리 성공", mapSheet.getMapSheetNum());

            } catch (IOException e) {
                log.error("  [실패] GeoJSON 파일 생성 실패", e);
                log.error("    - 파일명: {}", filename);
                log.error("    - 경로: {}", outputPath);
                log.error("    - 에러 메시지: {}", e.getMessage());
                // Rethrowing as unchecked fails the step, and the remaining sheets are not
                // processed.
                throw new RuntimeException("GeoJSON 파일 생성 실패: " + filename, e);
            }
        }

        // 3️⃣ 처리 결과 요약 출력
        log.info("========================================");
        log.info("[Step 3/4] GeoJSON 생성 작업 완료");
        log.info("  - ResultUid: {}", resultUid);
        log.info("  - AnalUid: {}", analUid);
        log.info("  - 처리 대상 도엽 수: {}", analMapList.size());
        log.info("  - 처리 완료 도엽 수: {}", processedMapSheetCount);
        log.info("  - 생성된 GeoJSON 파일 수: {}", totalGeoJsonFiles);
        log.info("========================================");

        // 4️⃣ 필수 검증: totalGeoJsonFiles == 0 → 배치 실패 처리
        log.info("[Step 4/4] 필수 검증 수행 중...");

        // Reached only when at least one sheet was found, so zero here means every sheet was
        // skipped for lacking label rows.
        if (totalGeoJsonFiles == 0) {
            log.error("[실패] 생성된 GeoJSON 파일이 없습니다!");
            log.error("  - AnalUid: {}", analUid);
            log.error("  - ResultUid: {}", resultUid);
            log.error("  - 조회된 도엽 수: {}", analMapList.size());
            log.error("  - 확인사항:");
            log.error("    1. 각 도엽에 라벨링 데이터가 있는지 확인");
            log.error("    2. findCompletedYesterdayLabelingList() 쿼리 결과 확인");
            throw new RuntimeException(String.format("생성된 GeoJSON 파일이 없습니다. (AnalUid=%d, ResultUid=%s)", analUid,
                    resultUid));
        }

        log.info("[Step 4/4] ✓ 검증 완료: {} 개의 GeoJSON 파일이 정상적으로 생성되었습니다.", totalGeoJsonFiles);
        log.info("GeoJSON 파일 저장 위치: {}/request/{}/", trainingDataDir, resultUid);

        return RepeatStatus.FINISHED;
    }
}
