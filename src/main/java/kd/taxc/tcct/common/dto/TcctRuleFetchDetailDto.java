/*
 * Extends RuleFetchDetailDto with the organization, dimension, grid field key and dimension plan
 * id for a fetched amount. Its copying constructor lifts an existing base detail into this type,
 * so that the extra fields can then be set on the copy.
 */
package kd.taxc.tcct.common.dto;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;

public class TcctRuleFetchDetailDto extends RuleFetchDetailDto {

    private String taxorg;//组织

    private String demension;//维度

    private String fieldKey;//网格字段

    //维度方案id
    private Long dimensionplan = 0L;

    public TcctRuleFetchDetailDto() {
    }

    /**
     * Copies sixteen base properties one by one through the setters, while taxorg, demension and
     * fieldKey stay null and dimensionplan stays 0. A null detailDto throws NullPointerException
     * at the first getter, and any base property not listed here keeps its default.
     */
    public TcctRuleFetchDetailDto(RuleFetchDetailDto detailDto) {
        this.setFetchDirection(detailDto.getFetchDirection());
        this.setFetchType(detailDto.getFetchType());
        this.setFetchAmount(detailDto.getFetchAmount());
        this.setOriginAmount(detailDto.getOriginAmount());
        this.setAbsolute(detailDto.getAbsolute());
        this.setFilterCondition(detailDto.getFilterCondition());
        this.setConditionJson(detailDto.getConditionJson());
        this.setAdvancedconfjson(detailDto.getAdvancedconfjson());
        this.setSummaryId(detailDto.getSummaryId());
        this.setCardId(detailDto.getCardId());
        this.setAmountType(detailDto.getAmountType());
        this.setAmountField(detailDto.getAmountField());
        this.setDataSource(detailDto.getDataSource());
        this.setBizName(detailDto.getBizName());
        this.setSkssqz(detailDto.getSkssqz());
        this.setSkssqq(detailDto.getSkssqq());
    }

    public Long getDimensionplan() {
        return dimensionplan;
    }

    public void setDimensionplan(Long dimensionplan) {
        this.dimensionplan = dimensionplan;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getDemension() {
        return demension;
    }

    public void setDemension(String demension) {
        this.demension = demension;
    }

    public String getTaxorg() {
        return taxorg;
    }

    public void setTaxorg(String taxorg) {
        this.taxorg = taxorg;
    }
}
