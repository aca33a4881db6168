/*
 * Drives a consumption-tax surcharge declaration form. When the organization or period start
 * changes, it checks the organization and may ask before discarding edited detail data. It then
 * snaps the period to the month or quarter the taxpayer files in, and loads or numbers the
 * declaration bill. propertyChanged leads either straight to changeFireLoad or, through a confirm
 * box, to confirmCallBack; the two share the changed field and its old value through the page
 * cache keys change_key and change_old. The bill lookup uses setDefaultQfilter, whose template
 * type comes from getTemplateType.
 */
package kd.taxc.tcct.formplugin.declare.unit;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tcct.TcctBusinessServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;
import kd.taxc.tcct.business.declare.DeclareServiceHelper;

/**
 * @description 消费税附加费事项申报报表插件
 */
public class XfsSbbEditPlugin extends AbstractFormPlugin implements UnifiedDeclareReportEditAdapter {

    /**
     * 组织
     */
    protected static final String ORG_SEL = "org";

    /**
     * Key for reading the record id from an organization DynamicObject, and the id field requested
     * when loading the declaration bill.
     */
    public static final String ID = "id";

    /**
     * @param org      组织
     * @param datepoint 日期点
     * @return java.lang.String
     */
    protected String getTaxLimits(DynamicObject org, Date datepoint) {
        // Granularity comes from taxpayer info queried for the single day datepoint, used as both
        // start and end. A deadline of ajsb gives season, any other value gives month, and a null
        // org defaults to month. A failed lookup throws KDBizException with the service message,
        // which stops the caller's period update.
        if (org != null) {
            String format = DateUtils.format(datepoint);
            TaxResult<Map<String, String>> taxpayerInfo = TcctBusinessServiceHelper.getTaxpayerInfo(org.get(ID).toString(), format, format, "nssb", false);
            if (taxpayerInfo.isSuccess()) {
                Map<String, String> data = taxpayerInfo.getData();
                String deadline = data.get("deadline");
                if ("ajsb".equals(deadline)) {
                    return "season";
                } else {
                    return "month";
                }
            } else {
                throw new KDBizException(taxpayerInfo.getMessage());
            }
        }
        return "month";
    }

    /**
     * 组织判断，是否有权限，是否下级等
     *
     * @param orgId 组织id
     * @return 组织校验是否通过
     */
    public boolean beforeOpenDeclarePage(String orgId) {
        // The zero-declaration parameter, read per app and organization, decides which
        // organization check runs; orgId must parse as a long.
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(orgId));

        boolean checkResult = orgCheck(orgId, zerodeclare);
        // Returns true only when orgCheck returns false, which lets changeFireLoad load data. A
        // zero-declaration organization also gets a tip that amounts default to 0. A true orgCheck
        // result returns false, and nothing is loaded.
        if (!checkResult) {
            if(Boolean.TRUE.equals(zerodeclare)){
                DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.parseLong(orgId), "bos_org");
                getView().showTipNotification(String.format(ResManager.loadKDString("“税务组织：%s”为核定零申报组织，申报表金额默认为0。","XfsSbbEditPlugin_1","taxc-tcct",new Object[0]),org.getString("name")));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zero-declaration organizations go through zeroDeclareCheck and all others through the
     * regular check, both for the tcct app and its category code. Both callers treat a true result
     * as blocking the change or load.
     */
    private boolean orgCheck(String orgId, boolean zerodeclare) {
        boolean checkResult;
        if (zerodeclare) {
            checkResult = OrgCheckUtil.zeroDeclareCheck(getView(), orgId, "tcct", TaxAppEnum.TCCT.getCategoryCode());
        } else {
            checkResult = OrgCheckUtil.check(getView(), orgId, "tcct", TaxAppEnum.TCCT.getCategoryCode());
        }
        return checkResult;
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only the confirmchange box raised by propertyChanged is handled here.
        if (callBackId.equals("confirmchange")) {
            String name = getPageCache().get("change_key");
            //如果切换时,点否..
            if (e.getResult() != MessageBoxResult.Yes) {
                String change_old = getPageCache().get("change_old");
                if (!"null".equals(change_old)) {
                    this.getModel().beginInit();
                    if ("org".equals(name)) {
                        this.getModel().setValue(name, Long.valueOf(change_old));
                    }
                    //筛选起始日期的情况
                    else if (name.equals("skssqq")) {
                        this.getModel().setValue(name, DateUtils.stringToDate2(change_old));
                    }
                    this.getModel().endInit();
                    this.getView().updateView(name);
                }
                // The cache keys are removed only on this path.
                this.getPageCache().remove("change_key");
                this.getPageCache().remove("change_old");
            }
            //点是的情况
            else {
                // On Yes, the parked change is applied exactly as it would have been with no
                // detail data.
                changeFireLoad(name);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is used, for the old value.
        ChangeData change = e.getChangeSet()[0];
        if (name.equals("skssqq") || name.equals("org")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Without an organization, nothing is checked or loaded.
            if (org == null) {
                return;
            }
            String orgid = org.getString(ID);
            String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(orgid));
            boolean invalid = orgCheck(orgid, zerodeclare);
            // A true orgCheck result rolls the field back to its old value and clears the dirty
            // flag, so the form is not marked changed.
            if (invalid) {
                getModel().setDataChanged(false);
                this.getModel().beginInit();
                this.getModel().setValue(name, change.getOldValue());
                this.getModel().endInit();
                this.getView().updateView(name);
                return;
            }
            // In edit mode with modified detail data, the change is parked in the page cache and a
            // confirm box asks first; the reload then happens in confirmCallBack.
            boolean hasDetailData = checkHasDetailDataEdit(name, change);
            if (hasDetailData) {
                String changeold = getObjValueString(name, change.getOldValue());
                this.getPageCache().put("change_key", name);
                this.getPageCache().put("change_old", changeold);
                FieldEdit control = (FieldEdit) this.getView().getControl(name);
                String localeValue = control.getDisplayName().getLocaleValue();
                this.getView().showConfirm(String.format(ResManager.loadKDString("切换%s将清空明细中的数据，确认切换吗？","XfsSbbEditPlugin_0","taxc-tcct",new Object[0]),localeValue), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmchange", this));
                return;
            } else {
                changeFireLoad(name);
            }
        }
    }

    private void changeFireLoad(String name) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // A date change resets both bounds to the range that getDateRange returns for the new date
        // at the granularity from getTaxLimits, so the user's exact date is replaced by the period
        // bounds.
        if (name.equals("skssqq") || name.equals("skssqz")) {
            Date newValue = (Date) this.getModel().getValue(name);
            if (newValue != null) {
                Map<String, Date> dateRange = DateUtils.getDateRange(getTaxLimits(org, newValue), newValue);
                this.getModel().beginInit();
                this.getModel().setValue("skssqq", dateRange.get("startdate"));
                this.getModel().setValue("skssqz", dateRange.get("enddate"));
                this.getModel().endInit();
                this.getView().updateView("skssqq");
                this.getView().updateView("skssqz");
            }
        }
        if (name.equals("org")) {
            if (org != null) {
                //重新设置所属期起止为上一月所在的申报期间
                Date now = DateUtils.addMonth(new Date(), -1);
                Map<String, Date> dateRange = DateUtils.getDateRange(getTaxLimits(org, now), now);
                this.getModel().beginInit();
                this.getModel().setValue("skssqq", dateRange.get("startdate"));
                this.getModel().setValue("skssqz", dateRange.get("enddate"));
                this.getModel().endInit();
                this.getView().updateView("skssqq");
                this.getView().updateView("skssqz");
            }
        }

        // Loading needs an organization and both dates, and beforeOpenDeclarePage must allow the
        // organization. An existing bill supplies its billno and sets isNeedRefresh to false.
        // Otherwise DeclareServiceHelper generates a number and isNeedRefresh is true. Either
        // number is stored in page cache key billno and the number field before loadData runs.
        if (name.equals("skssqq") || name.equals("skssqz") || name.equals("org")) {
            Date startDate = (Date) this.getModel().getValue("skssqq");
            Date endDate = (Date) this.getModel().getValue("skssqz");
            if (org == null || startDate == null || endDate == null) {
                return;
            }
            long orgId = org.getLong(ID);
            if (beforeOpenDeclarePage(String.valueOf(orgId))) {
                DynamicObject dynamicObject = loadSbbBill();
                Boolean isNeedRefresh = dynamicObject == null ? Boolean.TRUE : Boolean.FALSE;
                String newbillno;
                if (dynamicObject == null) {
                    newbillno = DeclareServiceHelper.getBillNo(String.valueOf(orgId), startDate, endDate);
                    this.getPageCache().put("billno", newbillno);
                    this.getModel().setValue("number", newbillno);
                } else {
                    this.getPageCache().put("billno", dynamicObject.getString("billno"));
                    this.getModel().setValue("number", dynamicObject.getString("billno"));
                }
                getUnifiedDeclareReportEditHelper().loadData(orgId, startDate, endDate, true, isNeedRefresh);
            }
        }
    }

    private DynamicObject loadSbbBill() {
        // Finds the declaration main record that matches setDefaultQfilter, or null when there is
        // none.
        return BusinessDataServiceHelper.loadSingle("tpo_declare_main_tsc", "id,billno", new QFilter[]{setDefaultQfilter()});
    }

    /**
     * Turns an old org or skssqq value into the string that confirmCallBack parses back. Null
     * values, and any other field name, give the sentinel "null".
     */
    private String getObjValueString(String name, Object oldValue) {
        if ("org".equals(name)) {
            if (oldValue == null)
                return "null";
            return ((DynamicObject) oldValue).getString(ID);
        }
        if (name.equals("skssqq")) {
            if (oldValue == null)
                return "null";
            return DateUtils.format((Date) oldValue);
        }

        return "null";
    }

    private boolean checkHasDetailDataEdit(String name, ChangeData change) {
        // Detail data counts as changed only in edit status; the name and change arguments are not
        // consulted.
        String operationStatus = (String) getModel().getValue("operationStatus");
        if ("edit".equals(operationStatus)) {
            return getUnifiedDeclareReportEditHelper().isDataChanged();
        }
        return false;
    }

    /**
     * 设置缺省过滤条件 ：报表主表缺省过滤条件
     *
     * @return 过滤条件
     */
    public QFilter setDefaultQfilter() {
        QFilter declareMainQueryParams = getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams();
        // A missing organization yields id 0. Both dates are formatted and reparsed through
        // DateUtils before comparison. The template type needs another taxpayer lookup for the
        // same organization and period.
        long orgid = getModel().getValue("org") instanceof DynamicObject ? ((DynamicObject) getModel().getValue("org")).getLong(ID) : 0;
        Date skssqq = getModel().getValue("skssqq") == null ? null : DateUtils.stringToDate(DateUtils.format((Date) getModel().getValue("skssqq")));
        Date skssqz = getModel().getValue("skssqz") == null ? null : DateUtils.stringToDate(DateUtils.format((Date) getModel().getValue("skssqz")));
        return new QFilter("org", "=", orgid)
                .and("skssqq", "=", skssqq)
                .and("skssqz", "=", skssqz)
                .and("templatetype", "=", getTemplateType(orgid, skssqq, skssqz))
                .and(declareMainQueryParams);
    }

    public String getTemplateType(long orgId, Date skssqq, Date skssqz) {
        TaxResult<Map<String, String>> taxpayerInfo = TcctBusinessServiceHelper.getTaxpayerInfo(String.valueOf(orgId), DateUtils.format(skssqq), DateUtils.format(skssqz), "nssb", false);
        // The default template is xfsjfj; only declaretype 2 together with zerodeclare 0 selects
        // xfsjfj_sbb_hz. A failed lookup shows an error but still returns the default, so the bill
        // query still runs.
        String templatetype = "xfsjfj";
        if (taxpayerInfo.isSuccess()) {
            Map<String, String> data = taxpayerInfo.getData();
            String declaretype = data.get("declaretype");
            // 是否是零申报:1:是，0：否
            String zerodeclare = data.get("zerodeclare");
            if ("2".equals(declaretype) && "0".equals(zerodeclare)) {
                templatetype = "xfsjfj_sbb_hz";
            }
        } else {
            this.getView().showErrorNotification(taxpayerInfo.getMessage());
        }
        return templatetype;
    }

    public UnifiedDeclareReportEditHelper getUnifiedDeclareReportEditHelper() {
        // Builds a new helper bound to the current view on every call, so nothing is kept between
        // calls.
        return new UnifiedDeclareReportEditHelper(this.getView());
    }
}
