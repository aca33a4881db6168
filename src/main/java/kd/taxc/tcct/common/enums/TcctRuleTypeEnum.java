/*
 * Maps each rule type name to the entry form it is built in and to a group id string, with ALL as
 * the catch-all whose entry and group are null. The three static lookups scan values() in
 * declaration order and return the first match.
 */
package kd.taxc.tcct.common.enums;

/**
 * 构建规则类型 枚举值
 */
public enum TcctRuleTypeEnum {
	ALL("all", null, null),
    SALE("sale","tcct_sbxrule",null,"2210365951034081280"),
    WGKC("wgkc","tcct_wgkcrule",null,"2210366289833181184");
	
	private String name;//名称
	private String entry;//单据分录
	private String val;//值
	private String groupid;

    private TcctRuleTypeEnum(String name, String entry, String val) {
        this.name = name;
        this.entry = entry;
        this.val = val;
    }

    private TcctRuleTypeEnum(String name, String entry, String val,String groupId) {
        this.name = name;
        this.entry = entry;
        this.val = val;
        this.groupid = groupId;
    }
	
    /**
     * Returns null both for an unknown name and for "all", whose entry is null; a null name
     * matches nothing and also returns null.
     */
    public static String getEntryByName(String name) {
        for (TcctRuleTypeEnum typeEnum : TcctRuleTypeEnum.values()) {
            if (typeEnum.getName().equals(name)) {
                return typeEnum.getEntry();
            }
        }
        return null;
    }
    
    public static TcctRuleTypeEnum getByEntry(String entry) {
    	for (TcctRuleTypeEnum typeEnum : TcctRuleTypeEnum.values()) {
            if (typeEnum.getEntry() != null && typeEnum.getEntry().equals(entry)) {
                return typeEnum;
            }
        }
        return null;
    }

    /**
     * Unlike the other two lookups, this one falls back to ALL when nothing matches. groupId must
     * not be null, because equals is called on it.
     */
    public static TcctRuleTypeEnum valueOfGroupId(String groupId){
        for (TcctRuleTypeEnum value : values()) {
            if (groupId.equals(value.getGroupid())) {
                return value;
            }
        }
        return  TcctRuleTypeEnum.ALL;
    }

    public String getGroupid() {
        return groupid;
    }

    public String getName() {
		return name;
	}

	public String getEntry() {
		return entry;
	}

	public String getVal() {
		return val;
	}
	
	
}
