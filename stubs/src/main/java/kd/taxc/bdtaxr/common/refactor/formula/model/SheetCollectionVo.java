// Stand-in for the base tax library's sheets of a declaration template.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.util.ArrayList;
import java.util.List;

public class SheetCollectionVo {

    private List<SheetVo> sheetVos = new ArrayList<>();

    public SheetCollectionVo(List<SheetVo> sheetVos) {
        this.sheetVos = sheetVos;
    }

    public List<SheetVo> getSheetVos() {
        return sheetVos;
    }
}
