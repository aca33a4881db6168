// Stand-in for the base tax library's draft templates: template type -> the draft entity (the draft
// main table of MultiTableEnum.TSD001, where the draft records live).
package kd.taxc.bdtaxr.common.enums;

public enum NewTemplateEnum {

    DRAFT_UNIT_XFS("draft_unit_xfs"),
    DRAFT_UNIT_XFS_HZ("draft_unit_xfs_hz"),
    TCCT_SJJT("tcct_sjjt"),
    TCCT_SJJT_HZ("tcct_sjjt_hz");

    private final String type;

    NewTemplateEnum(String type) {
        this.type = type;
    }

    public String getQueryPage() {
        return MultiTableEnum.TSD001.getDeclareMainTable();
    }

    /** null for an unknown type. */
    public static NewTemplateEnum getEnumByType(String type) {
        for (NewTemplateEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
