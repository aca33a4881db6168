/*
 * Maps a template type string to a fetch strategy. Each constant holds one strategy instance,
 * created when the enum is loaded and shared by every caller. The shown strategy classes keep no
 * per-call fields.
 */
package kd.taxc.tcct.business.draft.fetchdata.strategy;

import java.util.Arrays;
import java.util.Optional;

public enum StrategyEnum {
    /**
     * 按模板类型选择抓取策略
     */
	DL("draft_unit_xfs", new DlStrategy()),
	HZ("draft_unit_xfs_hz", new HzStrategy()),
	/**
	 * The sjjt template types reuse the same two strategy classes as the plain ones.
	 */
	SJJT_DL("tcct_sjjt", new DlStrategy()),
	SJJT_HZ("tcct_sjjt_hz", new HzStrategy()),
	;

	private String templateType;
	private TcctStrategy strategy;

	StrategyEnum(String templateType, TcctStrategy strategy){
		this.templateType=templateType;
		this.strategy=strategy;
	}

	public static StrategyEnum getByTaxPayerType(String taxpayertype){
		// Matching is exact and case-sensitive. A null or unknown argument matches no constant, so
		// the method returns null rather than throwing.
		Optional<StrategyEnum> first = Arrays.stream(StrategyEnum.values()).filter(o -> o.getTemplateType().equals(taxpayertype)).findFirst();
		return first.isPresent()?first.get():null;

	}

	public String getTemplateType() {
		return templateType;
	}

	public TcctStrategy getStrategy() {
		return strategy;
	}
}
