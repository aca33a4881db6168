// Stand-in for the base tax library's org helpers: the org F7 limited to the tax orgs the user
// may see, and the default org view.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;

public class OrgUtils {

    /** The view permission item. */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /** The id of the stand-in's one (administrative) org view. */
    public static final long DEFAULT_VIEW_ID = 1L;

    /**
     * Adds "id in (tax orgs the current user may see in the view's app and entity)" to the F7's
     * custom filters. Nothing is added on a form listed in excludeForms. appId and permItemId
     * default to the view's app and the view permission item.
     */
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent evt, IFormView view, String[] excludeForms,
                                                          String appId, String permItemId) {
        if (ArrayUtils.contains(excludeForms, view.getFormShowParameter().getFormId())) {
            return;
        }
        String app = StringUtils.isBlank(appId) ? view.getFormShowParameter().getAppId() : appId;
        String permItem = StringUtils.isBlank(permItemId) ? VIEW_PERM_ITEM : permItemId;
        TaxResult<List<Long>> orgs = TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(
                RequestContext.get().getCurrUserId(), app, view.getEntityId(), permItem, null);
        List<Long> ids = orgs != null && orgs.isSuccess() && orgs.getData() != null ? orgs.getData() : new ArrayList<>();
        evt.getCustomQFilters().add(new QFilter("id", "in", ids));
    }

    public static long getLocalDefaultViewId() {
        return DEFAULT_VIEW_ID;
    }
}
