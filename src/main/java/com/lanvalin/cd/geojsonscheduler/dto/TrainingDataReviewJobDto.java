/*
 * Holds the data shapes that turn labeled rows into GeoJSON output files. CompleteLabelData parses
 * its geometry string with Jackson into a JsonNode and strips the "crs" member.
 * GeoJsonFeature.from then copies its type, geometry and properties, and FeatureCollection wraps a
 * list of those features and is serialized with "type" ahead of "features". AnalMapSheetList
 * derives each output file name, and AnalCntInfo carries an analysis uid, a result uid and counts
 * with no logic of its own.
 */
package com.lanvalin.cd.geojsonscheduler.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

public class TrainingDataReviewJobDto {

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AnalCntInfo {

        Long analUid;
        String resultUid;
        Long allCnt;
        Long completeCnt;
        Long fileCnt;
    }

    @AllArgsConstructor
    @Getter
    @Builder
    public static class AnalMapSheetList {

        private Integer compareYyyy;
        private Integer targetYyyy;
        private String mapSheetNum;

        /**
         * Uses only the first eight characters of resultUid, so a null uid throws
         * NullPointerException and a uid shorter than eight throws
         * StringIndexOutOfBoundsException. For example resultUid "abcdef12-9999" with 2022, 2023
         * and sheet "35810" gives "abcdef12_2022_2023_35810_D15.geojson". A null year is written
         * as "null".
         */
        public String buildFilename(String resultUid) {
            return String.format(
                "%s_%s_%s_%s_D15.geojson", resultUid.substring(0, 8), compareYyyy, targetYyyy, mapSheetNum
            );
        }

    }

    // 저장용 FeatureCollection
    @JsonPropertyOrder({"type", "features"})
    public static class FeatureCollection {

        // Constant with no setter; getType exposes it, so every serialized collection carries this
        // same type value.
        private final String type = "FeatureCollection";

        @Getter
        @Setter
        private List<CompleteLabelData.GeoJsonFeature> features;

        public FeatureCollection(List<CompleteLabelData.GeoJsonFeature> features) {
            this.features = features;
        }

        public String getType() {
            return type;
        }
    }

    // mapper용 CompleteLabelData 객체.
    @Getter
    @Setter
    @JsonPropertyOrder({"type", "geometry", "properties"})
    public static class CompleteLabelData {

        private Long geoUid;
        private String type; // Feature 유형
        @JsonIgnore // geometry 생성용 원본 문자열 (직렬화 제외)
        private String geomStr;
        private JsonNode geometry; // GeoJSON geometry 객체 (crs 제거됨)
        private Properties properties;

        public CompleteLabelData(
            Long geoUid, String type, String geomStr, Properties properties
        ) {
            this.geoUid = geoUid;
            this.type = type;
            this.geomStr = geomStr;
            // A new mapper is built for each object, and a null geomStr skips parsing and leaves
            // geometry null.
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode geometry = null;
            try {
                if (geomStr != null) {
                    geometry = objectMapper.readTree(this.geomStr);
                }
            } catch (JsonProcessingException e) {
                // Malformed geometry text aborts construction with an unchecked exception that
                // wraps the Jackson error.
                throw new RuntimeException(e);
            }
            this.geometry = geometry;
            // The isObject check guards the ObjectNode cast, so an array or scalar geometry is
            // kept as parsed. The removal edits the same parsed tree that the geometry field
            // holds.
            if (geometry != null && this.geometry.isObject()) {
                ((ObjectNode) this.geometry).remove("crs");
            }
            this.properties = properties;
        }

        @NoArgsConstructor
        public static class Properties {
            @Getter @Setter
            private String modelId;

            @Getter @Setter private String before;
            @Getter @Setter private String after;

            public Properties(String modelId, String before, String after) {
                this.modelId = modelId;
                this.before = before;
                this.after = after;
            }
        }

        // "features": [...] 배열의 각 요소
        public static class GeoJsonFeature {

            @Getter
            private String type; // Feature

            @Getter
            private JsonNode geometry; // GeoJSON geometry 객체

            @Getter
            private Properties properties; // modelId, before, after

            public static GeoJsonFeature from(CompleteLabelData completeLabelData) {
                // Passes the same geometry node and Properties instance rather than copies, and
                // drops geoUid and geomStr, which the feature has no fields for.
                return new GeoJsonFeature(completeLabelData.getType(), completeLabelData.getGeometry(), completeLabelData.getProperties());
            }

            public GeoJsonFeature(String type, JsonNode geometry, Properties properties) {
                this.type = type;
                this.geometry = geometry;
                this.properties = properties;
            }
        }
    }
}
