/*
 * Gives each rule type its form id, rule number and group id, and a per-constant way to build the
 * extra list columns shown for that type. Each column list is built from a map of field key to
 * localized caption, passed through getiListColumnsList. The static lookups scan values() and fall
 * back to DEFAULT, whose strings are empty and whose group id is 0, so they never return null. The
 * group ids of SBX_RULE and WGKCGZ_RULE are the same numbers as the SALE and WGKC group strings in
 * TcctRuleTypeEnum.
 */
package kd.taxc.tcct.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * description:  构建规则策略枚举
 */
public enum TcctRuleTypeStrategyEnum {

    SBX_RULE("sbxrule", "tcct_sbxrule", "xfs_xsgz", Long.parseLong("2210365951034081280")) {
        /**
         * 获取应税消费品名称附表规则列表列头相关字段
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            // The double-brace initializer makes an anonymous HashMap subclass, and the column
            // order produced below follows HashMap iteration, not the order of the put calls.
            Map<String, String> columnMap = new HashMap<String, String>() {
                {
                    put("ysxfp.name", ResManager.loadKDString("应税消费品名称", "TcctRuleTypeStrategyEnum_0", "taxc-tcct", new Object[0]));
                    put("zsfs", ResManager.loadKDString("征收方式", "TcctRuleTypeStrategyEnum_1", "taxc-tcct", new Object[0]));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    WGKCGZ_RULE("wgkcgz", "tcct_wgkcrule", "xfs_wgkcgz", Long.parseLong("2210366289833181184")) {
        /**
         * 获取外购扣除规则附表规则列表列头相关字段
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {
                {
                    put("ysxfp.name", ResManager.loadKDString("应税消费品名称", "TcctRuleTypeStrategyEnum_0", "taxc-tcct", new Object[0]));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    XFS_RULE("xfs", "tcct_accessconfig", "xfs_sbxgz",2210365282545909760L) {
        /**
         * 获取消费税附表规则列表列头相关字段
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            // An empty map yields an empty list, so this type adds no columns; the result matches
            // DEFAULT but goes through the shared builder.
            Map<String, String> columnMap = new HashMap<>();
            return getiListColumnsList(columnMap);
        }
    },

    DEFAULT("default", "", "",0L) {
        /**
         * 无需展示列头
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    };
    /**
     * Each key becomes the list field key and each value becomes the caption wrapped in a
     * LocaleString, and blank-field ordering and filtering are switched on; an empty map gives an
     * empty list.
     */
    public static List<IListColumn> getiListColumnsList(Map<String, String> columnMap) {
        List<IListColumn> list = new ArrayList<>(5);
        Iterator<Map.Entry<String, String>> iterator = columnMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            ListColumn taxationColumn = new ListColumn();
            taxationColumn.setListFieldKey(entry.getKey());
            taxationColumn.setBlankFieldCanOrderAndFilter(true);
            taxationColumn.setCaption(new LocaleString(entry.getValue()));
            list.add(taxationColumn);
        }
        return list;
    }

    private String ruleType;

    private String formId;

    private String ruleNumber;

    private Long groupId;

    TcctRuleTypeStrategyEnum(String ruleType, String formId, String ruleNumber,Long groupId) {
        this.ruleType = ruleType;
        this.formId = formId;
        this.ruleNumber = ruleNumber;
        this.groupId = groupId;
    }

    /**
     * 获取规则类型列表展示相关字段
     */
    public abstract List<IListColumn> getListColumnByRuleType();

    public String getRuleType() {
        return ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public Long getGroupId() {
        return groupId;
    }

    public static TcctRuleTypeStrategyEnum getStrategyByGroupId(String groupId) {
        for (TcctRuleTypeStrategyEnum value : values()) {
            // Compares the decimal string of the Long, so "0" selects DEFAULT and a null groupId
            // matches nothing, which also ends at DEFAULT.
            if (value.groupId.toString().equals(groupId)) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * A null or unknown bill number falls through to DEFAULT's form id.
     */
    public static String getFormIdByBillNumber(String billNumber) {
        for (TcctRuleTypeStrategyEnum value : values()) {
            if (value.ruleNumber.equals(billNumber)) {
                return value.formId;
            }
        }
        return DEFAULT.formId;
    }
    /**
     * For example, "tcct_wgkcrule" returns 2210366289833181184, and an unknown form id returns
     * DEFAULT's 0.
     */
    public static Long getGroupIdByFormId(String formId) {
        for (TcctRuleTypeStrategyEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value.groupId;
            }
        }
        return DEFAULT.groupId;
    }
}
