// Stand-in for the base tax library's report-save data: which declaration or draft (id, org, template type, period yyyy-MM-dd) and the page's custom parameters.
package kd.taxc.bdtaxr.common.dto;

import java.util.HashMap;
import java.util.Map;

public class TaxDeclareSaveDataDto {

    private Long id;
    private Long orgId;
    private String templateType;
    private String skssqq;
    private String skssqz;
    private Map<String, Object> customParams = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
