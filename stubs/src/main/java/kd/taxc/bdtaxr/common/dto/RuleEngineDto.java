// Stand-in for the base tax library's rule-engine request: the rule settings (entry rows) to run for an org and period.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RuleEngineDto {

    private Long orgId;
    private Long taxOrgId;
    private Date startDate;
    private Date endDate;
    private String bizType;
    private Map<String, Object> params;
    private DynamicObjectCollection ruleSettings;
    private Long taxCategoryId;
    private String taxaccountserialno;
    private Boolean enableGroupByMappingField;

    public RuleEngineDto(Long orgId, Long taxOrgId, Date startDate, Date endDate, String bizType,
                         Map<String, Object> params, DynamicObjectCollection ruleSettings) {
        this.orgId = orgId;
        this.taxOrgId = taxOrgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.bizType = bizType;
        this.params = params;
        this.ruleSettings = ruleSettings;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public DynamicObjectCollection getRuleSettings() {
        return ruleSettings;
    }

    public void setTaxCategoryId(Long taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    public void setTaxaccountserialno(String taxaccountserialno) {
        this.taxaccountserialno = taxaccountserialno;
    }

    public void setEnableGroupByMappingField(Boolean enableGroupByMappingField) {
        this.enableGroupByMappingField = enableGroupByMappingField;
    }
}
