/*
 * Lists the label management states, each with a Korean description; getId returns the constant
 * name, such as "ING".
 */
package com.lanvalin.cd.geojsonscheduler.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum LabelMngState {
    PENDING("작업대기"),
    ASSIGNED("작업할당"),
    ING("진행중"),
    FINISH("종료");

    private final String desc;

    public String getId() { return name(); }

}
