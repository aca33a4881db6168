// Stand-in for the base tax library's shared declaration-edit helper of a declaration page: it
// (re)loads the declaration of an org and period into the page. The page's state lives in the
// view's page cache, so any helper made for the view sees it:
//   "declare_orgid", "declare_skssqq", "declare_skssqz" (yyyy-MM-dd), "declare_templatetype",
//   "declare_mainid" (the stored tpo_declare_main_tsc record shown; absent when a new declaration
//   is to be computed), "declare_refresh" ("true" when the data is to be computed afresh).
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class UnifiedDeclareReportEditHelper {

    public static final String DECLARE_MAIN = "tpo_declare_main_tsc";

    private final IFormView view;

    public UnifiedDeclareReportEditHelper(IFormView view) {
        this.view = view;
    }

    /**
     * Loads the page's declaration for the org and period: the template type and the stored
     * declaration come from the page's plug-in implementing UnifiedDeclareReportEditAdapter
     * (getTemplateType, setDefaultQfilter; org/period/template type when there is none). A stored
     * declaration is shown unless needRefresh is TRUE. The page's data then counts as unchanged.
     * (showReport: the stand-in has no report area to show or hide.)
     */
    public void loadData(long orgId, Date skssqq, Date skssqz, boolean showReport, Boolean needRefresh) {
        UnifiedDeclareReportEditAdapter adapter = adapter();
        String templateType = adapter == null ? null : adapter.getTemplateType(orgId, skssqq, skssqz);
        QFilter filter = adapter != null ? adapter.setDefaultQfilter()
                : new QFilter("org", "=", orgId).and("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
        DynamicObject main = QueryServiceHelper.queryOne(DECLARE_MAIN, "id", new QFilter[]{filter});
        IPageCache cache = view.getPageCache();
        cache.put("declare_orgid", String.valueOf(orgId));
        cache.put("declare_skssqq", DateUtils.format(skssqq));
        cache.put("declare_skssqz", DateUtils.format(skssqz));
        if (templateType == null) {
            cache.remove("declare_templatetype");
        } else {
            cache.put("declare_templatetype", templateType);
        }
        boolean refresh = Boolean.TRUE.equals(needRefresh);
        cache.put("declare_refresh", String.valueOf(refresh));
        if (main != null && !refresh) {
            cache.put("declare_mainid", main.getString("id"));
        } else {
            cache.remove("declare_mainid");
        }
        view.getModel().setDataChanged(false);
    }

    /** Whether the page's data was edited since it was loaded. */
    public boolean isDataChanged() {
        return view.getModel().isDataChanged();
    }

    /** Further conditions on the declaration main record; the stand-in has none. */
    public QFilter getDeclareMainQueryParams() {
        return QFilter.of("1 = 1");
    }

    private UnifiedDeclareReportEditAdapter adapter() {
        if (view instanceof FormView) {
            for (IFormPlugin plugin : ((FormView) view).getPlugins()) {
                if (plugin instanceof UnifiedDeclareReportEditAdapter) {
                    return (UnifiedDeclareReportEditAdapter) plugin;
                }
            }
        }
        return null;
    }
}
