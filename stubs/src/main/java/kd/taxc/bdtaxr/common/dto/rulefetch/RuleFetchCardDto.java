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

    public RuleFetchCardDto() {
    }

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

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public void setFetchAmount(BigDecimal fetchAmount) {
        this.fetchAmount = fetchAmount;
    }

    public BigDecimal getLastAmount() {
        return lastAmount;
    }

    public void setLastAmount(BigDecimal lastAmount) {
        this.lastAmount = lastAmount;
    }

    public List<RuleFetchDetailDto> getRuleFetchDetailList() {
        return ruleFetchDetailList;
    }

    public void setRuleFetchDetailList(List<RuleFetchDetailDto> ruleFetchDetailList) {
        this.ruleFetchDetailList = ruleFetchDetailList;
    }
}
