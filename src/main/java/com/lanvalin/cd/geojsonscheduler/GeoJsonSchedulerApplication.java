package com.lanvalin.cd.geojsonscheduler;

import com.lanvalin.cd.geojsonscheduler.config.DockerProperties;
import com.lanvalin.cd.geojsonscheduler.config.TrainDockerProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * DockerProperties and TrainDockerProperties are registered here, so their fields are bound from
 * configuration and can be injected into other beans.
 */
@SpringBootApplication
@EnableConfigurationProperties({DockerProperties.class, TrainDockerProperties.class})
public class GeoJsonSchedulerApplication {

    public static void main(String[] args) {
        SpringApplication.run(GeoJsonSchedulerApplication.class, args);
    }
}
