// Stand-in for the base tax library's cell formula: its cell type ("1" = plain text, no formula
// applied).
package kd.taxc.bdtaxr.common.refactor.template.domain;

public class FormulaVo {

    private String cellType;

    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }
}
