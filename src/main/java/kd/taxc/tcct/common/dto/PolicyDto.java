/*
 * Holds a declaration policy as five string fields: its id, deadline, declaration type, summary
 * way and declaring unit. Every value, the id and the deadline included, is kept as a String, so
 * any parsing into numbers or dates is left to the caller; the class only stores and returns what
 * it is given.
 */
package kd.taxc.tcct.common.dto;

public class PolicyDto {

    private String policyId;
    private String deadline;
    private String declaretype;
    private String summaryway;
    private String orgentryentity; // 申报单位

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getDeclaretype() {
        return declaretype;
    }

    public void setDeclaretype(String declaretype) {
        this.declaretype = declaretype;
    }

    public String getSummaryway() {
        return summaryway;
    }

    public void setSummaryway(String summaryway) {
        this.summaryway = summaryway;
    }

    public String getOrgentryentity() {
        return orgentryentity;
    }

    public void setOrgentryentity(String orgentryentity) {
        this.orgentryentity = orgentryentity;
    }
}
