/*
 * Runs the dataset-building pipeline for one resultUid as a blocking docker run and makes failures
 * visible to the caller. buildCommand assembles the argument list from DockerProperties, with the
 * input folder request/<resultUid> and the output folder response/<resultUid>. run starts the
 * process, streams its merged output into the log, waits for it to exit, and turns a non-zero exit
 * code, an I/O error or an interrupt into a RuntimeException. The method returns only after the
 * container has finished.
 */
package com.lanvalin.cd.geojsonscheduler.service;

import com.lanvalin.cd.geojsonscheduler.config.DockerProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class DockerRunnerService {

    private final DockerProperties dockerProperties;

    public void run(String resultUid) {
        log.info("[Step 1/4] Docker 명령어 생성 중...");
        List<String> command = buildCommand(resultUid);
        log.info("[Step 1/4] Docker 명령어 생성 완료");
        log.debug("  - 명령어: {}", String.join(" ", command));

        try {
            log.info("[Step 2/4] Docker 프로세스 시작 중...");
            // ProcessBuilder passes each list element as a separate argument without a shell, so
            // property values containing spaces are not split or expanded.
            ProcessBuilder pb = new ProcessBuilder(command);
            // Merging stderr into stdout lets a single reader drain everything the process writes.
            // The child therefore cannot stall on a full, unread error pipe.
            pb.redirectErrorStream(true);

            Process process = pb.start();
            log.info("[Step 2/4] Docker 프로세스 시작 완료 (PID={})", process.pid());

            // 로그 출력
            log.info("[Step 3/4] Docker 프로세스 출력 모니터링 중...");
            int lineCount = 0;
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
                String line;
                // readLine returns null only once the process closes its output, so this loop
                // normally ends when docker exits. It must finish before waitFor, otherwise unread
                // output could block the child.
                while ((line = reader.readLine()) != null) {
                    log.info("[docker] {}", line);
                    lineCount++;
                }
            }
            log.info("[Step 3/4] Docker 프로세스 출력 완료 (총 {} 라인)", lineCount);

            // 프로세스 완료 대기
            log.info("[Step 4/4] Docker 프로세스 종료 대기 중...");
            int exitCode = process.waitFor();
            log.info("[Step 4/4] Docker 프로세스 종료 (exitCode={})", exitCode);

            if (exitCode != 0) {
                log.error("[실패] Docker 프로세스가 비정상 종료되었습니다!");
                log.error("  - Exit Code: {}", exitCode);
                log.error("  - ResultUid: {}", resultUid);
                log.error("  - 확인사항:");
                log.error("    1. Docker 컨테이너 로그 확인 (위 [docker] 로그 참조)");
                log.error("    2. request/{}/  디렉토리에 GeoJSON 파일 확인", resultUid);
                log.error("    3. Docker 이미지 및 볼륨 마운트 경로 확인");
                // Throwing here lets the calling job treat the step as failed. The exception
                // message carries both the exit code and the resultUid.
                throw new RuntimeException(
                    String.format("Docker process failed with exit code %d for resultUid: %s", exitCode, resultUid)
                );
            }

            log.info("[성공] Docker 프로세스가 정상 종료되었습니다.");
            log.info("  - ResultUid: {}", resultUid);
            log.info("  - 결과물 위치: /dataset/response/{}/", resultUid);

        } catch (IOException e) {
            log.error("[실패] Docker 명령어 실행 중 IO 오류 발생!", e);
            log.error("  - ResultUid: {}", resultUid);
            log.error("  - 에러 메시지: {}", e.getMessage());
            throw new RuntimeException("Failed to run docker command for resultUid: " + resultUid, e);
        } catch (InterruptedException e) {
            log.error("[인터럽트] Docker 프로세스가 중단되었습니다!", e);
            log.error("  - ResultUid: {}", resultUid);
            log.error("  - 에러 메시지: {}", e.getMessage());
            // The interrupt flag is restored before wrapping the exception, so code further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Docker process interrupted for resultUid: " + resultUid, e);
        }
    }

    private List<String> buildCommand(String resultUid) {
        log.debug("Docker 명령어 파라미터 구성 중...");
        List<String> cmd = new ArrayList<>();

        cmd.add("docker");
        cmd.add("run");
        // The --rm flag makes docker delete the container after it exits, so repeated runs leave
        // no stopped containers behind.
        cmd.add("--rm");

        cmd.add("--user");
        cmd.add(dockerProperties.getUser());
        log.debug("  - User: {}", dockerProperties.getUser());

        cmd.add("-v");
        cmd.add(dockerProperties.getDatasetVolume());
        log.debug("  - Dataset Volume: {}", dockerProperties.getDatasetVolume());

        cmd.add("-v");
        cmd.add(dockerProperties.getImagesVolume());
        log.debug("  - Images Volume: {}", dockerProperties.getImagesVolume());

        // Overriding the entrypoint with python makes the first argument after the image name the
        // script path.
        cmd.add("--entrypoint");
        cmd.add("python");

        cmd.add(dockerProperties.getImage());
        log.debug("  - Image: {}", dockerProperties.getImage());

        cmd.add("code/lanvalin_full_pipeline.py");

        cmd.add("--labelling-folder");
        // The labelling and output folders are relative paths built from resultUid. Their location
        // depends on how the pipeline resolves them against the mounted volumes.
        cmd.add("request/" + resultUid);
        log.debug("  - Labelling Folder: request/{}", resultUid);

        cmd.add("--output-folder");
        cmd.add("response/" + resultUid);
        log.debug("  - Output Folder: response/{}", resultUid);

        cmd.add("--input_root");
        cmd.add(dockerProperties.getInputRoot());

        cmd.add("--output_root");
        cmd.add(dockerProperties.getOutputRoot());

        cmd.add("--patch_size");
        cmd.add(String.valueOf(dockerProperties.getPatchSize()));
        log.debug("  - Patch Size: {}", dockerProperties.getPatchSize());

        cmd.add("--overlap_pct");
        cmd.add(String.valueOf(dockerProperties.getOverlapPct()));
        log.debug("  - Overlap Percent: {}", dockerProperties.getOverlapPct());

        cmd.add("--train_val_test_ratio");
        // addAll appends each list element as its own argument. For example, the list [a, b, c]
        // becomes --train_val_test_ratio a b c.
        cmd.addAll(dockerProperties.getTrainValTestRatio());
        log.debug("  - Train/Val/Test Ratio: {}", dockerProperties.getTrainValTestRatio());

        cmd.add("--keep_empty_ratio");
        cmd.add(String.valueOf(dockerProperties.getKeepEmptyRatio()));
        log.debug("  - Keep Empty Ratio: {}", dockerProperties.getKeepEmptyRatio());

        log.debug("Docker 명령어 파라미터 구성 완료");
        return cmd;
    }
}
