/*
 * Pairs each sharing-plan operation code with two multi-language texts, a display name and a
 * result message, and turns the matching pair into a plain string map for callers.
 */
package kd.taxc.tcct.common.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * description: 分享方案操作
 */
public enum TcctSharingPlanOperateEnum {
    SAVE("save", new MultiLangEnumBridge("保存", "TcctSharingPlanOperateEnum_0", "taxc-tcct"), new MultiLangEnumBridge("保存成功。", "TcctSharingPlanOperateEnum_1", "taxc-tcct")),
    DELETEPLAN("plandel", new MultiLangEnumBridge("删除方案", "TcctSharingPlanOperateEnum_2", "taxc-tcct"), new MultiLangEnumBridge("删除成功。", "TcctSharingPlanOperateEnum_3", "taxc-tcct"));

    private String operateNumber;

    private MultiLangEnumBridge operateName;

    private MultiLangEnumBridge operateDescription;


    TcctSharingPlanOperateEnum(String operateNumber, MultiLangEnumBridge operateName, MultiLangEnumBridge operateDescription) {
        this.operateNumber = operateNumber;
        this.operateName = operateName;
        this.operateDescription = operateDescription;
    }

    public String getOperateNumber() {
        return operateNumber;
    }

    public MultiLangEnumBridge getOperateName() {
        return operateName;
    }

    public MultiLangEnumBridge getOperateDescription() {
        return operateDescription;
    }


    /**
     * Builds a new mutable map with the keys "name" and "description" from the getDescription
     * values of the two bridges; for example, "plandel" gives the delete-plan name and its
     * message. An unknown or null code returns Collections.emptyMap(), which is immutable, so
     * callers must not put into the result without checking.
     */
    public static Map<String, String> getOperateMap(String operateNumber) {
        for (TcctSharingPlanOperateEnum value : values()) {
            if (value.getOperateNumber().equals(operateNumber)) {
                Map<String, String> map = new HashMap<>();
                map.put("name", value.getOperateName().getDescription());
                map.put("description", value.getOperateDescription().getDescription());
                return map;
            }
        }
        return Collections.emptyMap();
    }
}
