// Stand-in for the base tax library's declaration templates with their declaration page.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {

    CCXWS("tcret_ccxws_declare");

    private final String declarePage;

    TemplateEnum(String declarePage) {
        this.declarePage = declarePage;
    }

    public String getDeclarePage() {
        return declarePage;
    }
}
