package com.lanvalin.cd.geojsonscheduler.batch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * 결과물 압축을 담당하는 Tasklet
 *
 * <p>Docker 컨테이너가 생성한 response 디렉토리를 ZIP 파일로 압축하는 역할을 합니다.
 *
 * <p>주요 로직:
 *
 * <ol>
 *   <li>Response 디렉토리 경로 설정
 *   <li>Response 디렉토리 내부 파일/폴더 목록 확인
 *   <li>ZIP 압축 실행 (hidden 파일 제외)
 *   <li>압축 파일 크기 및 통계 정보 로깅
 * </ol>
 *
 * <p>ZIP 압축 제외 대상:
 *
 * <ul>
 *   <li>.으로 시작하는 hidden 파일/폴더 (.DS_Store, .git 등)
 * </ul>
 *
 * <p>로그 출력 정보:
 *
 * <ul>
 *   <li>원본 디렉토리 경로 및 ResultUid
 *   <li>압축 대상 파일 수
 *   <li>압축 파일 저장 경로 및 크기 (MB 단위)
 *   <li>압축 시간 (밀리초)
 * </ul>
 */
@Log4j2
@RequiredArgsConstructor
@Component
@StepScope
public class ZipResponseTasklet implements Tasklet {

  /**
   * Base directory for results; the input folder and the ZIP both sit under its "response"
   * subfolder.
   */
  @Value("${training-data.geojson-dir}")
  private String trainingDataDir;

  @Value("#{jobParameters['resultUid']}")
  private String resultUid;

  @Override
  public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {

    log.info("========================================");
    log.info("결과물 압축 시작 (ResultUid={})", resultUid);
    log.info("========================================");

    // 1. Response 디렉토리 및 ZIP 파일 경로 설정
    log.info("[Step 1/5] 경로 설정 중...");
    // 압축할 response 디렉토리 경로 (예: /data/response/{resultUid})
    Path responseDir =
        Paths.get(trainingDataDir + File.separator + "response" + File.separator + resultUid);
    // 압축 파일 저장 경로 (예: /data/response/{resultUid}.zip)
    Path zipFile =
        Paths.get(
            trainingDataDir
                + File.separator
                + "response"
                + File.separator
                + resultUid
                + ".zip");
    log.info("[Step 1/5] 경로 설정 완료");
    log.info("  - 압축 대상 디렉토리: {}", responseDir);
    log.info("  - 압축 파일 저장 경로: {}", zipFile);

    // 2. Response 디렉토리 존재 확인
    log.info("[Step 2/5] Response 디렉토리 검증 중...");
    // Only existence is checked. A plain file at this path passes and is zipped as a single entry.
    // Throwing here fails the step before any ZIP is created.
    if (!Files.exists(responseDir)) {
      log.error("[실패] Response 디렉토리가 존재하지 않습니다!");
      log.error("  - 경로: {}", responseDir);
      log.error("  - ResultUid: {}", resultUid);
      log.error("  - 확인사항:");
      log.error("    1. dockerRunStep이 정상적으로 완료되었는지 확인");
      log.error("    2. Docker 컨테이너가 결과물을 생성했는지 확인");
      log.error("    3. Docker 볼륨 마운트 경로가 올바른지 확인");
      throw new RuntimeException("Response 디렉토리가 존재하지 않습니다: " + responseDir);
    }
    log.info("[Step 2/5] ✓ Response 디렉토리 존재 확인");

    // 3. Response 디렉토리 내 파일/폴더 정보 사전 확인
    log.info("[Step 3/5] 디렉토리 내용 분석 중...");
    File responseDirFile = responseDir.toFile();
    long fileCount = countFilesRecursively(responseDirFile);
    log.info("[Step 3/5] 디렉토리 분석 완료");
    log.info("  - 총 파일 수: {} 개", fileCount);

    // An empty directory only warns. The ZIP is still written and holds just the top-level
    // directory entry.
    if (fileCount == 0) {
      log.warn("[경고] 압축할 파일이 없습니다. (디렉토리가 비어있음)");
      log.warn("  - 디렉토리: {}", responseDir);
    }

    // 4. ZIP 압축 실행 (예외 처리 포함)
    log.info("[Step 4/5] ZIP 압축 시작...");
    try {
      long startTime = System.currentTimeMillis();
      // The ZIP is a sibling of the directory rather than inside it, so the archive never tries to
      // include itself.
      zipDirectory(responseDirFile, zipFile.toFile()); // 디렉토리를 ZIP 파일로 압축
      long endTime = System.currentTimeMillis();
      long duration = endTime - startTime;

      // 5. 압축 결과 로깅
      long zipSize = Files.size(zipFile); // ZIP 파일 크기(bytes)
      // For example, 5,242,880 bytes gives 5.00 MB.
      double zipSizeMB = zipSize / (1024.0 * 1024.0); // MB 단위로 변환

      log.info("[Step 4/5] ✓ ZIP 압축 완료");
      log.info("  - 압축 파일: {}", zipFile);
      log.info("  - 압축 파일 크기: {} bytes ({} MB)", zipSize, String.format("%.2f", zipSizeMB));
      log.info("  - 압축 소요 시간: {} ms", duration);

    } catch (IOException e) {
      log.error("[실패] ZIP 압축 중 오류 발생!", e);
      log.error("  - 소스 디렉토리: {}", responseDir);
      log.error("  - 대상 ZIP 파일: {}", zipFile);
      log.error("  - 에러 메시지: {}", e.getMessage());
      // Rethrown unchecked because execute declares no IOException. This marks the step failed,
      // and a partial ZIP may remain on disk.
      throw new RuntimeException("Response 디렉토리 압축 실패: " + responseDir, e);
    }

    // 6. ZIP 파일 생성 확인 (최종 검증)
    log.info("[Step 5/5] 최종 검증 중...");
    if (Files.exists(zipFile)) {
      log.info("[Step 5/5] ✓ ZIP 파일 생성 확인 완료");
      log.info("========================================");
      log.info("결과물 압축 완료 (ResultUid={})", resultUid);
      log.info("  - ZIP 파일 위치: {}", zipFile);
      log.info("========================================");
    } else {
      log.error("[실패] ZIP 파일이 생성되지 않았습니다!");
      throw new RuntimeException("ZIP 파일 생성 실패: " + zipFile);
    }

    return RepeatStatus.FINISHED;
  }

  /**
   * 디렉토리를 ZIP 파일로 압축
   *
   * @param sourceDir 원본 디렉토리
   * @param zipFile 생성할 ZIP 파일
   * @throws IOException 압축 오류 발생 시
   */
  private void zipDirectory(File sourceDir, File zipFile) throws IOException {
    log.debug("ZIP 압축 시작: {} -> {}", sourceDir.getAbsolutePath(), zipFile.getAbsolutePath());

    // Entries are rooted under the directory's own name, e.g. "{resultUid}/a.json". Closing the
    // stream writes the ZIP's central directory, so the file is complete only after this block
    // exits.
    try (FileOutputStream fos = new FileOutputStream(zipFile);
        ZipOutputStream zos = new ZipOutputStream(fos)) {

      // 재귀적으로 디렉토리 내용을 ZIP에 추가
      zipDirectoryRecursive(sourceDir, sourceDir.getName(), zos);
    }

    log.debug("ZIP 압축 완료: {}", zipFile.getAbsolutePath());
  }

  /**
   * 디렉토리를 재귀적으로 탐색하며 ZIP에 추가
   *
   * <p>Hidden 파일은 제외합니다.
   *
   * @param fileToZip 현재 처리 중인 파일/디렉토리
   * @param fileName ZIP 내부 상대 경로
   * @param zos ZipOutputStream
   * @throws IOException 압축 오류 발생 시
   */
  private void zipDirectoryRecursive(File fileToZip, String fileName, ZipOutputStream zos)
      throws IOException {

    // hidden 파일은 제외
    if (fileToZip.isHidden()) {
      // Skipping a hidden directory drops its whole subtree. The earlier file count does not skip
      // hidden files, so it can exceed the number of entries written.
      log.debug("Hidden 파일 제외: {}", fileToZip.getName());
      return;
    }

    if (fileToZip.isDirectory()) {
      // 디렉토리인 경우
      log.debug("디렉토리 추가: {}", fileName);

      // A trailing slash is what marks a ZIP entry as a directory.
      if (fileName.endsWith("/")) {
        // 이미 '/' 로 끝나면 그대로 사용
        zos.putNextEntry(new ZipEntry(fileName));
        zos.closeEntry();
      } else {
        // '/' 추가
        zos.putNextEntry(new ZipEntry(fileName + "/"));
        zos.closeEntry();
      }

      // 하위 파일/폴더 재귀 처리
      File[] children = fileToZip.listFiles();
      // listFiles returns null if the directory cannot be read. The directory entry is then kept
      // but its contents are left out.
      if (children != null) {
        for (File childFile : children) {
          // Entry names always use "/" whatever the OS separator, as the ZIP format expects.
          zipDirectoryRecursive(childFile, fileName + "/" + childFile.getName(), zos);
        }
      }

    } else {
      // 파일인 경우
      log.debug("파일 추가: {}", fileName);

      try (FileInputStream fis = new FileInputStream(fileToZip)) {
        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);

        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 only at end of file. The entry is closed implicitly by the next
        // putNextEntry or by closing the stream.
        while ((length = fis.read(buffer)) >= 0) {
          zos.write(buffer, 0, length);
        }
      }
    }
  }

  /**
   * 디렉토리 내 파일 개수 재귀적 계산
   *
   * @param directory 대상 디렉토리
   * @return 파일 개수
   */
  private long countFilesRecursively(File directory) {
    // A regular file passed as the root counts as 1; anything that is neither file nor directory
    // counts as 0.
    if (!directory.isDirectory()) {
      return directory.isFile() ? 1 : 0;
    }

    File[] children = directory.listFiles();
    // An unreadable directory counts as 0 without failing.
    if (children == null) {
      return 0;
    }

    long count = 0;
    for (File child : children) {
      if (child.isFile()) {
        count++;
      } else if (child.isDirectory()) {
        count += countFilesRecursively(child);
      }
    }

    return count;
  }
}
