/*
 * Generic holder of an org id and a start and end date, with the id and date types chosen by the
 * user of the class. It applies no checks, so any field may be null and the end may come before
 * the start.
 */
package kd.taxc.tcct.common.dto;

/**
 * The org and the period that a draft or declaration dto is about.
 *
 * @param <K> type of the org id
 * @param <D> type of the start and end date
 */
public class BaseDto<K, D> {

    private K orgId; // 组织
    private D startDate; // 开始日期
    private D endDate; // 结束日期

    public K getOrgId() {
        return orgId;
    }

    public void setOrgId(K orgId) {
        this.orgId = orgId;
    }

    public D getStartDate() {
        return startDate;
    }

    public void setStartDate(D startDate) {
        this.startDate = startDate;
    }

    public D getEndDate() {
        return endDate;
    }

    public void setEndDate(D endDate) {
        this.endDate = endDate;
    }
}
