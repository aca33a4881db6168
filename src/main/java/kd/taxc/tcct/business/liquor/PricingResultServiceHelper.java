/*
 * Opens a modal list of price monitor bills that belong to one pricing result, with a caption that
 * names the bill number. The view-only overload delegates with a null plugin, so the close
 * callback "showRetrospect" is registered only when a plugin is supplied.
 */
package kd.taxc.tcct.business.liquor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PricingResultServiceHelper {

    public static void showRetrospectList(IFormView view, Object pkValue, String billNo) {
        showRetrospectList(null, view, pkValue, billNo);
    }

    public static void showRetrospectList(IFormPlugin formPlugin, IFormView view, Object pkValue, String billNo) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("tcct_pricemonitorbill");
        // The %s in the caption is filled with billNo.
        listShowParameter.setCaption(ResManager.loadKDString("%s：追溯白酒价格监控表", "PricingResult_0", "taxc-tcct", new Object[]{billNo}));
        // 显示类型
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only monitor bills whose pricingresultid equals pkValue are listed.
        QFilter resultFilter = new QFilter("pricingresultid", "=", pkValue);
        listShowParameter.getListFilterParameter().getQFilters().add(resultFilter);
        if (formPlugin != null) {
            listShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "showRetrospect"));
        }
        view.showForm(listShowParameter);
    }
}
