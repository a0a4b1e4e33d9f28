/*
 * Lists the inspection states, each with a Korean description; getId returns the constant name,
 * such as "COMPLETE".
 */
package com.lanvalin.cd.geojsonscheduler.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum InspectState {
    UNCONFIRM("미확인"),
    EXCEPT("제외"),
    COMPLETE("완료");

    private final String desc;

    public String getId() { return name(); }

}
