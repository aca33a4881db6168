// Stand-in for the base tax library's tax apps with their tax category code.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {

    TCCT("xfs");

    private final String categoryCode;

    TaxAppEnum(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }
}
