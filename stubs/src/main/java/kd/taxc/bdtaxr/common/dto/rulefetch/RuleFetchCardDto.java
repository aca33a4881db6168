// Stand-in for the base tax library's rule-fetch card: what one rule fetched for one org into a cell, with its details.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCardDto {

    private String cardName;
    private String ruleId;
    private String ruleName;
    private Long orgId;
    private BigDecimal adjustAmount;
    private BigDecimal fetchAmount;
    private BigDecimal lastAmount;
    private List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();

    public RuleFetchCardDto(String cardName, String ruleId, String ruleName, Long orgId, BigDecimal adjustAmount,
                            BigDecimal fetchAmount, BigDecimal lastAmount, List<RuleFetchDetailDto> ruleFetchDetailList) {
        this.cardName = cardName;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.orgId = orgId;
        this.adjustAmount = adjustAmount;
        this.fetchAmount = fetchAmount;
        this.lastAmount = lastAmount;
        if (ruleFetchDetailList != null) {
            this.ruleFetchDetailList = ruleFetchDetailList;
        }
    }

    public void setRuleFetchDetailList(List<RuleFetchDetailDto> ruleFetchDetailList) {
        this.ruleFetchDetailList = ruleFetchDetailList;
    }
}
