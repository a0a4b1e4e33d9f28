/*
 * Binds the settings under the training-data.docker prefix into mutable fields, with Lombok
 * getters and setters, so other code can read them as one object.
 */
package com.lanvalin.cd.geojsonscheduler.config;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "training-data.docker")
public class DockerProperties {
  private String image;
  private String user;
  private String datasetVolume;
  private String imagesVolume;
  private String inputRoot;
  private String outputRoot;
  private int patchSize;
  private int overlapPct;
  /**
   * Kept as a list of strings, so each ratio part is bound as text and never checked as a number.
   */
  private List<String> trainValTestRatio;
  private double keepEmptyRatio;
}
