// Stand-in for the base tax library's template cell: its key ("tbl#n#field" in a dynamic row),
// text, style, formula and the entity field it is bound to.
package kd.taxc.bdtaxr.common.refactor.template.domain;

public class Cell {

    private String cellKey;
    private String text;
    private Style style;
    private FormulaVo formulaVo;
    private String entityId;

    public Cell(String cellKey) {
        this.cellKey = cellKey;
        this.style = new Style();
        this.formulaVo = new FormulaVo();
    }

    public String getCellKey() {
        return cellKey;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public FormulaVo getFormulaVo() {
        return formulaVo;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
