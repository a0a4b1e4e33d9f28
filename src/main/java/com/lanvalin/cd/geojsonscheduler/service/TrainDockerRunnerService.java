/*
 * Starts a change-detection training container in detached mode from TrainDockerProperties and the
 * two folder arguments. runTraining builds the command, logs the docker client's own output, and
 * waits for the client process to exit. Because of -d, that exit does not mean training has
 * finished. Failures are only logged: a non-zero exit, an IOException or an interrupt never reach
 * the caller as exceptions.
 */
package com.lanvalin.cd.geojsonscheduler.service;

import com.lanvalin.cd.geojsonscheduler.config.TrainDockerProperties;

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
public class TrainDockerRunnerService {

    private final TrainDockerProperties trainDockerProperties;

    /**
     * CD 모델 학습 Docker 컨테이너 실행 (Detached mode)
     * 내부 로그를 docker logs train-cd로 확인 가능
     */
    public void runTraining(String datasetFolder, String outputFolder) {
        log.info("========================================");
        log.info("Train Docker 실행 시작");
        log.info("Dataset Folder: {}", datasetFolder);
        log.info("Output Folder: {}", outputFolder);
        log.info("========================================");

        List<String> command = buildTrainCommand(datasetFolder, outputFolder);
        log.info("Docker 명령어: {}", String.join(" ", command));

        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true);

            Process process = pb.start();

            log.info("Docker 프로세스 시작됨 (Detached mode)");

            // 프로세스 시작 로그 캡처
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.info("[train-docker] {}", line);
                }
            }

            // This exit code is for the docker run client starting the container, not for the
            // training script. Script failures appear only in the container's own logs.
            int exitCode = process.waitFor();

            if (exitCode != 0) {
                log.error("Train Docker 프로세스 실패: exitCode={}, datasetFolder={}, outputFolder={}", exitCode, datasetFolder, outputFolder);
            } else {
                log.info("Train Docker 프로세스 시작 완료: datasetFolder={}, outputFolder={}", datasetFolder, outputFolder);
            }

        } catch (IOException e) {
            log.error("Train Docker 실행 실패: datasetFolder={}, outputFolder={}, error={}", datasetFolder, outputFolder, e.getMessage(), e);
        } catch (InterruptedException e) {
            log.error("Train Docker 프로세스 중단: datasetFolder={}, outputFolder={}, error={}", datasetFolder, outputFolder, e.getMessage(), e);
            Thread.currentThread().interrupt();
        }

        log.info("========================================");
        log.info("Train Docker 실행 완료");
        log.info("========================================");
    }

    private List<String> buildTrainCommand(String datasetFolder, String outputFolder) {
        List<String> cmd = new ArrayList<>();

        cmd.add("docker");
        cmd.add("run");
        cmd.add("-d");
        cmd.add("--name");
        // The container name is fixed. Docker rejects a run while another container named train-cd
        // still exists, and that shows up as a non-zero exit code above.
        cmd.add("train-cd");
        cmd.add("--rm");
        // Exposes all host GPUs to the container. The --gpu-ids and --gpus values further down are
        // arguments to the training script, not to docker.
        cmd.add("--gpus");
        cmd.add("all");
        cmd.add("--ipc=host");
        cmd.add("--shm-size=16g");
        cmd.add("--ulimit");
        cmd.add("memlock=-1");
        cmd.add("--ulimit");
        cmd.add("stack=67108864");
        cmd.add("-e");
        cmd.add("NCCL_DEBUG=INFO");
        cmd.add("-e");
        cmd.add("NCCL_IB_DISABLE=1");
        cmd.add("-e");
        cmd.add("NCCL_P2P_DISABLE=0");
        cmd.add("-e");
        cmd.add("NCCL_SOCKET_IFNAME=eth0");

        cmd.add("-v");
        cmd.add(trainDockerProperties.getDataVolume());

        cmd.add("-v");
        cmd.add(trainDockerProperties.getCheckpointsVolume());

        cmd.add("-it");

        // Everything after the image name is the command run inside the container, here python
        // followed by the wrapper script path.
        cmd.add(trainDockerProperties.getImage());

        cmd.add("python");
        cmd.add("/workspace/change-detection-code/train_wrapper.py");

        cmd.add("--dataset-folder");
        cmd.add(datasetFolder);

        cmd.add("--output-folder");
        cmd.add(outputFolder);

        cmd.add("--input-size");
        cmd.add(trainDockerProperties.getInputSize());

        cmd.add("--crop-size");
        cmd.add(trainDockerProperties.getCropSize());

        cmd.add("--batch-size");
        // Numeric settings are converted with String.valueOf. The other settings are passed
        // through as strings exactly as configured.
        cmd.add(String.valueOf(trainDockerProperties.getBatchSize()));

        cmd.add("--gpu-ids");
        cmd.add(trainDockerProperties.getGpuIds());

        cmd.add("--gpus");
        cmd.add(String.valueOf(trainDockerProperties.getGpus()));

        cmd.add("--lr");
        cmd.add(trainDockerProperties.getLr());

        cmd.add("--backbone");
        cmd.add(trainDockerProperties.getBackbone());

        cmd.add("--epochs");
        cmd.add(String.valueOf(trainDockerProperties.getEpochs()));

        return cmd;
    }
}
