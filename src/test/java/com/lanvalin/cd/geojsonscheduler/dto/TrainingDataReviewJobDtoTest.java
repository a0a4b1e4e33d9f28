/*
 * Checks the JSON that GeoJsonFeature.from produces from one CompleteLabelData.
 */
package com.lanvalin.cd.geojsonscheduler.dto;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.CompleteLabelData;
import com.lanvalin.cd.geojsonscheduler.dto.TrainingDataReviewJobDto.CompleteLabelData.GeoJsonFeature;

import org.junit.jupiter.api.Test;

class TrainingDataReviewJobDtoTest {

    @Test
    void featureDropsCrsAndCarriesOnlyTypeGeometryAndProperties() throws Exception {
        // Geometry arrives as a JSON string carrying a named crs.
        CompleteLabelData data = new CompleteLabelData(7L, "Feature",
                "{\"type\":\"Point\",\"crs\":{\"type\":\"name\",\"properties\":{\"name\":\"EPSG:4326\"}},\"coordinates\":[127.0,37.5]}",
                new CompleteLabelData.Properties("M2", "land", "waste"));

        // The id 7 is dropped, the crs member is removed from the geometry, and properties keep
        // the order modelId, before, after.
        assertThat(new ObjectMapper().writeValueAsString(GeoJsonFeature.from(data))).isEqualTo(
                "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[127.0,37.5]},"
                        + "\"properties\":{\"modelId\":\"M2\",\"before\":\"land\",\"after\":\"waste\"}}");
    }
}
