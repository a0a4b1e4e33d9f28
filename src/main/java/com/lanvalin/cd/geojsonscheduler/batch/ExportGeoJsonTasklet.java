/*
 * Writes GeoJSON input files for each in-progress analysis round, then starts the container
 * pipeline for every round that produced at least one file. Rounds whose total count equals their
 * file count are skipped. For each remaining round it loads the completed map sheets, and for each
 * sheet it loads that sheet's completed label rows. Those rows are written as one indented
 * FeatureCollection under the request directory, and their geoUids are then flagged in the
 * database. An IOException on one sheet only skips that sheet. Any other exception, including one
 * from the Docker run, ends the whole execution.
 */
package com.lanvalin.cd.geojsonscheduler.batch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.AnalCntInfo;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.AnalMapSheetList;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.CompleteLabelData;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.CompleteLabelData.GeoJsonFeature;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.FeatureCollection;
import com.lanvalin.cd.geojsonscheduler.repository.TrainingDataReviewJobRepository;
import com.lanvalin.cd.geojsonscheduler.service.DockerRunnerService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * GeoJSON 파일 생성 Tasklet
 *
 * <p>진행중인 분석 회차(Inference)별로 검수가 완료된 도엽 데이터를 조회하여
 * GeoJSON 형식으로 변환한 뒤 파일로 저장합니다. Docker 파이프라인 실행을 위한 입력 파일을 생성합니다.</p>
 *
 * <h3>작업 순서</h3>
 * <ol>
 *   <li>진행중인 회차 목록 조회 (AnalCntInfo)</li>
 *   <li>각 회차별 검수 완료된 도엽 목록 조회 (AnalMapSheetList)</li>
 *   <li>도엽별 공간정보 데이터 조회 (CompleteLabelData)</li>
 *   <li>GeoJSON FeatureCollection 형식으로 변환</li>
 *   <li>파일명 생성 규칙에 따라 JSON 파일로 저장</li>
 *   <li>Docker 파이프라인 실행</li>
 * </ol>
 *
 * <h3>출력 디렉토리 구조</h3>
 * <pre>
 * {trainingDataDir}/request/
 * └── {resultUid}/
 *     ├── {filename}
 *     └── ...
 * </pre>
 *
 * <p>파일명은 {@link TrainingDataReviewJobDto.AnalMapSheetList#buildFilename(String)}로 생성합니다.</p>
 *
 * <h3>예외 처리</h3>
 * <p>파일 생성 실패 시 해당 도엽만 스킵하고 로그 남김.
 * 다른 도엽 처리는 계속 진행됩니다.</p>
 *
 * @see TrainingDataReviewJobDto 회차/도엽/공간정보 DTO
 * @see TrainingDataReviewJobRepository 데이터 조회
 */
@Log4j2
@Component
@RequiredArgsConstructor
public class ExportGeoJsonTasklet implements Tasklet {

    private final TrainingDataReviewJobRepository repository;
    private final DockerRunnerService dockerRunnerService;

    /**
     * This is the base directory from the training-data.geojson-dir property; every output path is
     * built beneath its request subdirectory.
     */
    @Value("${training-data.geojson-dir}")
    private String trainingDataDir;

    @Override
    public RepeatStatus execute(
            StepContribution contribution,
            ChunkContext chunkContext) {
        log.info("========================================");
        log.info("배치 작업 시작");
        log.info("========================================");

        // The job name is used only for logging.
        String jobName = chunkContext.getStepContext().getJobName();
        log.info("Job Name: {}", jobName);

        log.info("진행중인 회차 목록 조회 중...");
        List<AnalCntInfo> analList = repository.findAnalCntInfoList();
        log.info("진행중인 회차 수: {}", analList.size());

        // This counts only rounds for which the container was actually run, not rounds that were
        // skipped or produced no file.
        int processedAnalCount = 0;

        for (AnalCntInfo info : analList) {
            log.info("----------------------------------------");
            log.info("회차 처리 중: AnalUid={}, ResultUid={}", info.getAnalUid(), info.getResultUid());
            // The check below uses Objects.equals, which compares the counts by value, so a round
            // is skipped when every row already has a file. If both counts are null, the round is
            // also skipped.
            log.info("전체 건수: {}, 파일 건수: {}", info.getAllCnt(), info.getFileCnt());

            // 모든 파일이 이미 생성된 회차는 건너뜀
            if (Objects.equals(info.getAllCnt(), info.getFileCnt())) {
                log.info("모든 파일이 이미 처리됨. 건너뜀.");
                continue;
            }

            String resultUid = info.getResultUid();
            log.info("ResultUid: {}", resultUid);

            log.info("검수 완료된 도엽 목록 조회 중... (AnalUid={})", info.getAnalUid());
            List<AnalMapSheetList> analMapList = repository.findCompletedAnalMapSheetList(info.getAnalUid());
            log.info("검수 완료된 도엽 수: {}", analMapList.size());

            if (analMapList.isEmpty()) {
                log.warn("검수 완료된 도엽이 없음. 건너뜀.");
                continue;
            }

            // Only anyProcessed decides whether Docker runs for this round. All three values
            // change together, and only after a file has been written and its rows flagged.
            boolean anyProcessed = false;
            int processedMapSheetCount = 0;
            int totalGeoJsonFiles = 0;

            // 도엽별 공간정보 데이터 조회 및 GeoJSON 생성
            for (AnalMapSheetList mapSheet : analMapList) {
                log.info("  도엽 처리 중: MapSheetNum={}", mapSheet.getMapSheetNum());

                // Rows are fetched per round and per sheet. An empty result writes no file for
                // that sheet and leaves the counters unchanged.
                List<CompleteLabelData> completeList = repository.findCompletedYesterdayLabelingList(info.getAnalUid(), mapSheet.getMapSheetNum());
                log.info("  완료된 라벨링 데이터 수: {}", completeList.size());

                if (!completeList.isEmpty()) {
                    // geoUids 목록 생성 (update용)
                    List<Long> geoUids = completeList.stream()
                            .map(CompleteLabelData::getGeoUid)
                            .toList();
                    // The geoUids are collected before conversion so that exactly the rows written
                    // to this file are flagged after the write.
                    log.info("  GeoUID 목록 생성 완료: {} 건", geoUids.size());

                    // FeatureCollection으로 변환
                    List<GeoJsonFeature> features = completeList.stream()
                            .map(GeoJsonFeature::from)
                            .toList();
                    log.info("  GeoJSON Feature 변환 완료: {} 개", features.size());

                    FeatureCollection collection = new FeatureCollection(features);

                    // All sheets of one round go into the same resultUid directory, so
                    // buildFilename must give each sheet a different name or a later sheet
                    // overwrites an earlier file.
                    String filename = mapSheet.buildFilename(resultUid);
                    log.info("  GeoJSON 파일명: {}", filename);

                    // For example, with trainingDataDir "/data" and resultUid "R1" on a Unix
                    // system, this resolves to /data/request/R1/ followed by the file name.
                    Path outputPath = Paths.get(
                            trainingDataDir
                                    + File.separator
                                    + "request"
                                    + File.separator
                                    + resultUid,
                            filename);
                    log.info("  출력 경로: {}", outputPath);

                    try {
                        // createDirectories does nothing if the directory already exists, so
                        // calling it for every sheet is harmless. The first sheet of a round needs
                        // it before the write can succeed.
                        Files.createDirectories(outputPath.getParent());
                        log.info("  디렉토리 생성 완료: {}", outputPath.getParent());

                        ObjectMapper objectMapper = new ObjectMapper();
                        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
                        // The file is written before the database flag is updated. An IOException
                        // here skips the update, so those rows stay unflagged. An exception from
                        // the update itself is not caught, and it ends the tasklet with the file
                        // already on disk.
                        objectMapper.writeValue(outputPath.toFile(), collection);
                        log.info("  GeoJSON 파일 저장 완료: {}", outputPath);

                        // 파일 생성 완료 후 file_create_yn 업데이트
                        repository.updateLearnDataGeomFileCreateYn(geoUids);
                        log.info("  DB 업데이트 완료: {} 건", geoUids.size());

                        anyProcessed = true;
                        processedMapSheetCount++;
                        totalGeoJsonFiles++;

                    } catch (IOException e) {
                        // Only this sheet is lost. It is not counted, and the loop moves on to the
                        // next sheet of the same round.
                        log.error("  GeoJSON 파일 생성 실패: {}", e.getMessage(), e);
                    }
                }
            }

            log.info("회차 처리 완료: ResultUid={}", resultUid);
            log.info("  처리된 도엽 수: {}", processedMapSheetCount);
            log.info("  생성된 GeoJSON 파일 수: {}", totalGeoJsonFiles);

            // 처리된 도엽이 있으면 Docker 실행
            if (anyProcessed) {
                log.info("Docker 컨테이너 실행 중... (ResultUid={})", resultUid);
                // Docker runs once per round, after all of that round's sheets have been handled.
                // Nothing here catches an exception from run, so any later rounds are not
                // processed in this execution.
                dockerRunnerService.run(resultUid);
                log.info("Docker 컨테이너 실행 완료 (ResultUid={})", resultUid);
                processedAnalCount++;
            } else {
                log.warn("처리된 도엽이 없어 Docker 실행 건너뜀 (ResultUid={})", resultUid);
            }
        }

        log.info("========================================");
        log.info("배치 작업 완료");
        log.info("처리된 회차 수: {}", processedAnalCount);
        log.info("========================================");

        // FINISHED makes the step call execute only once.
        return RepeatStatus.FINISHED;
    }
}
