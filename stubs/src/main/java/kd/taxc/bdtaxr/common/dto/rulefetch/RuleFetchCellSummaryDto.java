// Stand-in for the base tax library's rule-fetch cell summary: the amount fetched into one report cell (reportItem "tbl#n#field"), the user's adjustment, and the amount shown (fetched + adjustment).
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto {

    private String ruleEntityName;
    private String ruleId;
    private String reportItem;
    private String reportItemName;
    private BigDecimal fetchAmount = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal adjustAmount = BigDecimal.ZERO;
    private BigDecimal lastAmount = BigDecimal.ZERO;
    private String dynamicUniqueValue;
    private List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();

    public RuleFetchCellSummaryDto(String ruleEntityName, String ruleId, String reportItem, String reportItemName,
                                   BigDecimal fetchAmount, BigDecimal totalAmount, BigDecimal adjustAmount, BigDecimal lastAmount) {
        this.ruleEntityName = ruleEntityName;
        this.ruleId = ruleId;
        this.reportItem = reportItem;
        this.reportItemName = reportItemName;
        this.fetchAmount = fetchAmount;
        this.totalAmount = totalAmount;
        this.adjustAmount = adjustAmount;
        this.lastAmount = lastAmount;
    }

    public String getRuleEntityName() {
        return ruleEntityName;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getReportItem() {
        return reportItem;
    }

    public void setReportItem(String reportItem) {
        this.reportItem = reportItem;
    }

    public String getReportItemName() {
        return reportItemName;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public BigDecimal getLastAmount() {
        return lastAmount;
    }

    public void setLastAmount(BigDecimal lastAmount) {
        this.lastAmount = lastAmount;
    }

    public String getDynamicUniqueValue() {
        return dynamicUniqueValue;
    }

    public void setDynamicUniqueValue(String dynamicUniqueValue) {
        this.dynamicUniqueValue = dynamicUniqueValue;
    }

    public List<RuleFetchCardDto> getRuleFetchCardList() {
        return ruleFetchCardList;
    }
}
