// Stand-in for the base tax library's cell formula: the formula text and the cell type
// ("1" = plain text, no formula applied).
package kd.taxc.bdtaxr.common.refactor.template.domain;

public class FormulaVo {

    private String formula;
    private String cellType;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }
}
