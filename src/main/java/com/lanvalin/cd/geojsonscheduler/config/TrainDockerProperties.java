/*
 * Binds the settings under the train-data.docker prefix, covering image, volumes, folders and run
 * values, into mutable fields read through Lombok getters.
 */
package com.lanvalin.cd.geojsonscheduler.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "train-data.docker")
public class TrainDockerProperties {
  private String image;

  private String dataVolume;
  private String checkpointsVolume;

  private String datasetFolder;
  private String outputFolder;

  /**
   * Sizes, GPU ids and learning rate are held as strings, so they bind as text; only batch size,
   * GPU count and epochs are parsed as ints.
   */
  private String inputSize;
  private String cropSize;
  private int batchSize;
  private String gpuIds;
  private int gpus;
  private String lr;
  private String backbone;
  private int epochs;
}
