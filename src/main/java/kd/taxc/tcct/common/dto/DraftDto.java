/*
 * Carries the settings of a declaration draft between callers as plain fields with getters and
 * setters: purpose, taxpayer type, template type, dimension type and the governing policy. The
 * policy is held twice, as a PolicyDto and as a DynamicObject, and each setter stores its own
 * field, so nothing keeps the two in step and callers must set whichever form the reader expects.
 */
package kd.taxc.tcct.common.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The type arguments Long and Date go to BaseDto, whose inherited members sit alongside the fields
 * declared here.
 */
public class DraftDto extends BaseDto<Long, Date> {

    private String draftPurpose; // 申报草稿用途
    private String taxPayerType; // 纳税人类型
    private String templateType; // 模板类型
    private PolicyDto policyDto; // 政策dto
    private DynamicObject policyDynObj; // 政策
    private String dimensionType;

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public DynamicObject getPolicyDynObj() {
        return policyDynObj;
    }

    public void setPolicyDynObj(DynamicObject policyDynObj) {
        this.policyDynObj = policyDynObj;
    }

    public PolicyDto getPolicyDto() {
        return policyDto;
    }

    public void setPolicyDto(PolicyDto policyDto) {
        this.policyDto = policyDto;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }
}
