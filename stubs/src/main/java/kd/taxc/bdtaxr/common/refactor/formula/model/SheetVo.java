// Stand-in for the base tax library's report sheet (tab) of a declaration template.
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class SheetVo {

    private String number;
    private String name;
    private Boolean visiable = Boolean.TRUE;

    public SheetVo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public Boolean getVisiable() {
        return visiable;
    }

    public void setVisiable(Boolean visiable) {
        this.visiable = visiable;
    }
}
