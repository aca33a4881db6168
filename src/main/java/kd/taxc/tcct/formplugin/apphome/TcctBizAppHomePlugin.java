/*
 * Drives a tax app home page. It settles which organisation is shown, works out that
 * organisation's current filing period and keeps it in the page cache for the home cards.
 * afterCreateNewData and the org propertyChanged handler both set the org field and then call
 * refreshCache. refreshCache loads the org's tax main record, resolves the registered province and
 * city through getAddressResult, queries the tax calendar for this month and passes the row to
 * getPeriod. The page cache holds the shared state under the keys orgList, org, deadline_<org> and
 * period_<org>. refreshView asks the client grid container to trigger again after the org changes.
 */
package kd.taxc.tcct.formplugin.apphome;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.address.AddressUtils;
import kd.taxc.bdtaxr.common.taxdeclare.address.RegisterAddressUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class TcctBizAppHomePlugin extends BizAppHomePlugin {

    /**
     * Maps a month number to the tax calendar column name, for example 3 to march. refreshCache
     * then selects entryentity.<month> as the date field.
     */
    private static Map<Integer,String> monthMap = new HashMap<>();
    static  {
        monthMap.put(1,"january");
        monthMap.put(2,"february");
        monthMap.put(3,"march");
        monthMap.put(4,"april");
        monthMap.put(5,"may");
        monthMap.put(6,"june");
        monthMap.put(7,"july");
        monthMap.put(8,"august");
        monthMap.put(9,"september");
        monthMap.put(10,"october");
        monthMap.put(11,"november");
        monthMap.put(12,"december");
    }
    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        super.treeMenuClick(evt);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The permitted orgs are queried once. They are cached as JSON under orgList and also
        // passed to the default-org choice below.
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        getPageCache().put("orgList", SerializationUtils.toJsonString(col));
        Object object = this.getModel().getValue("org");
        Long orgid = null;
        if (object == null) {
            // With no org on the model, a default is chosen from the request's org id and the
            // permitted list. If none comes back, the field is not set and refreshCache does not
            // run.
            orgid = OrgCheckUtil.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
            if (null == orgid) {
                return;
            }
            // When this check for the org, the tcct app and xfs returns true, the field is set to
            // null, and refreshCache then removes the cached org.
            if (OrgCheckUtil.check(getView(),String.valueOf(orgid),"tcct","xfs")){
                orgid = null;
            }
        } else {
            orgid = ((DynamicObject) object).getLong("id");
        }
        this.getModel().setValue("org", orgid);
        refreshCache();
    }

    private void refreshCache() {
        // The org is read back from the model, so this must run after setValue. A null org removes
        // the org key and stops here.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if(org==null){
            getPageCache().remove("org");
            return;
        }
        getPageCache().put("org", org.getString("id"));
        TaxResult<List<DynamicObject>> result;
        // Either per-org key means this org was already handled on this page, so the queries are
        // skipped. The deadline key is written before the calendar lookup, so a later call stops
        // here even when no period was stored.
        Object period = getPageCache().get("period_"+org.getPkValue());
        if (period != null) {
            return;
        }
        period = getPageCache().get("deadline_"+org.getPkValue());
        if (period != null) {
            return;
        }
        result = TaxcMainDataServiceHelper.queryTaxcMainXfsByOrgId(Collections.singletonList(org.getLong("id")));
        // A failed or empty result caches nothing for this org, so the next call queries again.
        if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
            return;
        }
        DynamicObject taxmain = result.getData().get(0);
        DynamicObject registerAddress = getAdmindivision(taxmain.getLong("registeraddress.id"));
        // Province 0 and city -1 are the starting values. They stay as the calendar filter values
        // whenever the address level does not resolve them.
        AddressResult addressResult = getAddressResult(registerAddress, 0L, -1L);

        // 获取所属期
        Date now = new Date();
        int year = DateUtils.getYearOfDate(now);
        int month = DateUtils.getMonthOfDate(now);

        // Calendar method 2 is the default. An xfs deadline of ajsb switches to method 1 and moves
        // month to the first month of the season, for example 4 and the april column for a date in
        // May when seasons are quarters.
        String deadlineType = "2";
        DynamicObjectCollection categoryentryentity = taxmain.getDynamicObjectCollection("categoryentryentity");
        // Only the first entry with taxtype xfs is used. Without one, no deadline is cached and
        // method 2 applies.
        Optional<DynamicObject> taxtypes = categoryentryentity.stream().filter(entry -> "xfs".equals(entry.getString("taxtype"))).findFirst();
        if (taxtypes.isPresent()){
            String deadline = taxtypes.get().getString("deadline");
            if ("ajsb".equals(deadline)){
                deadlineType="1";
                month = DateUtils.getMonthOfDate(DateUtils.getFirstDateOfSeason(now));
            }
            getPageCache().put("deadline_"+org.getPkValue(), deadline);
        }
        QFilter provinceFilter = new QFilter("entryentity.provinces","=",addressResult.provinceid);
        QFilter cityFilter = new QFilter("entryentity.city","=",addressResult.cityid);
        QFilter taxtypeFilter = new QFilter("entryentity.taxtype","=","1");
        QFilter methodsFilter = new QFilter("entryentity.methods","=",deadlineType);
        QFilter yearFilter = new QFilter("year","=",String.valueOf(year));

        DynamicObject calendar = null;
        // For provinces in PLAN_SINGLE_CITY_LIST the city also filters the calendar, while other
        // provinces match on province alone. Either way at most one row is taken, and getPeriod
        // ignores a null result.
        if (RegisterAddressUtil.PLAN_SINGLE_CITY_LIST.contains(addressResult.provinceid)) {
            calendar = QueryServiceHelper.queryOne("tpo_tax_calendar", "id, entryentity."+monthMap.get(month)+" as date", new QFilter[]{provinceFilter, cityFilter, taxtypeFilter, methodsFilter, yearFilter});
        } else {
            calendar = QueryServiceHelper.queryOne("tpo_tax_calendar", "id, entryentity."+monthMap.get(month)+" as date", new QFilter[]{provinceFilter, taxtypeFilter, methodsFilter, yearFilter});
        }
        getPeriod(org, now, year, calendar);
    }

    /**
     * Climbs the admin division tree by level (basedatafield). Level 1 is the province itself.
     * Level 2 is a city whose parent is the province. Level 3 takes the parent as city and that
     * city's parent as province. Deeper levels go up through the parent's parent. For example, a
     * level 2 record with id 200 and parent 100 gives province 100 and city 200. A null record
     * returns the passed values unchanged.
     */
    public AddressResult getAddressResult(DynamicObject registerAddress, long provinceid, long cityid) {
        if (registerAddress != null) {
            long level = registerAddress.getLong("basedatafield");
            if (level == 1) {
                provinceid = registerAddress.getLong("id");
            } else if (level == 2) {
                cityid = registerAddress.getLong("id");
                provinceid  = registerAddress.getLong("parent");
            } else if (level == 3) {
                cityid = registerAddress.getLong("parent");
                DynamicObject city = getAdmindivision(cityid);
                provinceid = city.getLong("parent");
            } else if (level > 3) {
                long streetid = registerAddress.getLong("parent");
                DynamicObject area = AddressUtils.getAdmindivision(streetid);
                // Above level 3 a missing division leaves the passed city or province value in
                // place.
                if (area != null) {
                    cityid = area.getLong("parent");
                    DynamicObject city = AddressUtils.getAdmindivision(cityid);
                    if (city != null) {
                        provinceid = city.getLong("parent");
                    }
                }
            }
        }
        return new AddressResult(provinceid, cityid);
    }

    /**
     * Pairs the province and city ids that refreshCache uses as calendar filters.
     */
    public static class AddressResult{
        public long provinceid;
        public long cityid;

        public AddressResult(long provinceid, long cityid) {
            super();
            this.provinceid = provinceid;
            this.cityid = cityid;
        }
    }

    /**
     * A period is stored only when the calendar date string contains the day marker. The string is
     * prefixed with the year and the year marker and parsed with the Chinese year-month-day
     * pattern, which gives this year's deadline date.
     */
    public void getPeriod(DynamicObject org, Date now, int year, DynamicObject calendar) {
        if (calendar != null) {
            String datestr = calendar.getString("date");
            if (datestr.contains(ResManager.loadKDString("日", "TcctBizAppHomePlugin_0", "taxc-tcct", new Object[0]))){
                String yearmsg = ResManager.loadKDString("年", "TcctBizAppHomePlugin_1", "taxc-tcct", new Object[0]);
                Date date = DateUtils.stringToDate( year + yearmsg + datestr,DateUtils.YYYYMMDD_CHINESE);
                String period;
                // After the deadline the period is the current month, otherwise the previous
                // month. With a deadline on the 15th, a call on the 20th gives this month and a
                // call on the 10th gives last month as yyyy-MM.
                if (now.after(date)) {
                    period = DateUtils.formatMonth(now);
                } else {
                    period = DateUtils.getLastMonthFirstDateStr("yyyy-MM");
                }
                getPageCache().put("period_"+org.getPkValue(), period);
            }
        }
    }

    /**
     * Loads only id, parent and basedatafield, which are the fields getAddressResult reads.
     */
    private DynamicObject getAdmindivision(Long id){
        QFilter idFilter = new QFilter("id","=",id);
        return QueryServiceHelper.queryOne("bd_admindivision", "id, parent, basedatafield",new QFilter[]{idFilter});
    }

    /**
     * Reacts only to org changes. A cleared org is replaced by the org id cached in refreshCache
     * and returns before any refresh. Otherwise, an org for which the check returns true is
     * replaced the same way, and then the cache and client cards are refreshed for whichever org
     * is set.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        if ("org".equals(e.getProperty().getName())) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0) {
                DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                if(null==newOrg){
                    this.getView().getModel().setValue("org",getPageCache().get("org"));
                    return;
                }
                String neworgid = newOrg.getString("id");
                String appid = this.getView().getFormShowParameter().getAppId();
                // Uses the shown form's app id here, while afterCreateNewData passes tcct.
                if (OrgCheckUtil.check(getView(),neworgid,appid,"xfs")){
                    this.getView().getModel().setValue("org",getPageCache().get("org"));
                }
            }
            refreshCache();
            refreshView();
        }
    }
    private void refreshView() {
        // Invokes the trigger method of the gridcontainerap control with an empty map as its only
        // argument.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap<>();
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{ dataMap});
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // A client event with this key only re-triggers the grid container and does not recompute
        // the cache.
        if("refreshFromGridContainer".equals(e.getKey())){
            refreshView();
        }
    }
}
