/*
 * Field keys for reading an access-configuration record: identity, accounting org, taxpoint with a
 * nested id path and one fixed taxpoint id, collection mode, rule type and enable flag.
 */
package kd.taxc.tcct.common.setting;

public class TcctAccessconfigConstant {
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String ORG = "org";// 核算组织
	
	public static final String YSXFP = "ysxfp";
	public static final String YSXFP_TAXPOINT = "ysxfp.taxpoint";
	
	public static final String TAXPOINT = "taxpoint";// 征收品目
	/**
	 * Dotted path to the id inside each row of a multi-select basedata field.
	 */
	public static final String TAXPOINT_ID = "fbasedataid.id";
	public static final Long TAXPOINT_SCXS = 1042507296011200512L;// 生产销售
	
	public static final String ZSFS = "zsfs";// 征收方式
	public static final String RULETYPE = "ruletype";// 计税方式
	public static final String ENABLE = "enable";// 是否有效
}
