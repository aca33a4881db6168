// Stand-in for the base tax library's request to generate a declaration (org, execute time, template
// type as category, tax category).
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

public class DeclareRequest {

    private String orgId;
    private Date executeTime;
    private String category;
    private String taxcatetory;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTaxcatetory() {
        return taxcatetory;
    }

    public void setTaxcatetory(String taxcatetory) {
        this.taxcatetory = taxcatetory;
    }
}
