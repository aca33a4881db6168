/*
 * Builds or refreshes deemed-sale book rows from retrieval records for one tax org and one tax
 * period. execute opens a required transaction and hands off to runEngine. runEngine loads the
 * period's retrieval rows and groups them by material. For each material it either fetches the
 * enabled book row that matches the org, exact period bounds, material and optional taxrate, or
 * creates a new one, then writes the summed figures into it. Matched rows are updated and new rows
 * saved at the end, inside the same transaction.
 */
package kd.taxc.tcct.business.liquor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcct.convert.AutoFixLinkSample;

public class SaleBookAutoCollectEngine {

    private static final Log logger = LogFactory.getLog(SaleBookAutoCollectEngine.class);
    private static final String TCCT_SALE_BOOK_TABLE = "tcct_deemed_sale_book";
    private static final String TDM_RETRIEVAL_TABLE  = "tdm_retrieval";

    /**
     * The org id is parsed with Long.valueOf and both period bounds with DateUtils.stringToDate
     * before any query runs, so a malformed value fails before the transaction starts.
     */
    public static void execute(EngineModel engineModel) {
        Long rootOrgId = Long.valueOf(engineModel.getOrgId());
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        List<Long> orgList = Collections.singletonList(rootOrgId);

        try (TXHandle h = TX.required()) {
            try {
                runEngine(rootOrgId, orgList, startDate, endDate, engineModel);
            } catch (Exception e) {
                // Marking rollback before rethrowing makes the closing handle discard both the
                // updates and the inserts made by runEngine instead of committing part of them.
                h.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    private static void runEngine(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel) {
        logger.info("开始执行视同销售台账引擎");
        long start = System.currentTimeMillis();
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> updateList = new ArrayList<>(10);
        DynamicObject summaryObject = null;
        DynamicObject[] dys = getRetrievalInfo(rootOrgId,startDate,endDate,engineModel);
        // With no retrieval rows in the period the method returns early, and no book row is
        // created or changed.
        if(dys.length==0){
            return;
        }
        boolean isExists=false;
        // One map entry per material id, and each list keeps the load order of the rows, which
        // matters for the unit chosen below.
        Map<Long, List<DynamicObject>> retrievalsByMaterial = Arrays.stream(dys).collect(Collectors.groupingBy(e -> e.getLong("materiel.id")));
        for(Map.Entry<Long, List<DynamicObject>> entries : retrievalsByMaterial.entrySet()){
            Long materialId = entries.getKey();
            List<DynamicObject> dynamicObjects = entries.getValue();
            isExists = isExistSaleBook(rootOrgId,startDate,endDate,engineModel,materialId);//判断是否存在数据，为数据的新增和更新做区分，避免重复生成台账

            if(isExists){
                summaryObject = getSummaryObject(rootOrgId,startDate,endDate,engineModel,materialId);
            }else {
                // A new row gets a fresh id from DBUtils.getLongId for the book table; fixRowLink
                // is only called for new rows, with the material's retrieval rows and the new
                // summary.
                summaryObject = getSummaryObject(DBUtils.getLongId(TCCT_SALE_BOOK_TABLE), rootOrgId, startDate, endDate, engineModel);
                AutoFixLinkSample sample = new AutoFixLinkSample();
                sample.fixRowLink(dynamicObjects,summaryObject);

            }
            // This is the same list as dynamicObjects, fetched again by key.
            List<DynamicObject> materialRetrievals = retrievalsByMaterial.get(materialId);
            BigDecimal quantity = materialRetrievals.stream().map(e -> e.getBigDecimal("quantity")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The unit price is summed like quantity and amount, not averaged: two rows priced 10
            // and 12 store 22 in price.
            BigDecimal untaxprice = materialRetrievals.stream().map(e -> e.getBigDecimal("untaxprice")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal untaxamount = materialRetrievals.stream().map(e -> e.getBigDecimal("untaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            summaryObject.set("materieid",materialId);
            // The unit is taken from the first retrieval row of the material; units on later rows
            // are not read.
            summaryObject.set("unitid",materialRetrievals.get(0).getLong("unitid.id"));
            summaryObject.set("useqty",quantity);
            summaryObject.set("price",untaxprice);
            summaryObject.set("amount",untaxamount);
            (isExists ? updateList : summaryList).add(summaryObject);
        }
        // Existing book rows are updated and new ones saved.
        if (updateList.size() > 0) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
        if (summaryList.size() > 0) {
            SaveServiceHelper.save(summaryList.toArray(new DynamicObject[summaryList.size()]));
        }
        logger.info("结束执行视同销售台账引擎，耗时：" + (System.currentTimeMillis() - start));
    }

    /**
     * Matches retrieval rows of the root tax org whose bizdate lies in the period, with both
     * bounds inclusive. The selected fields are the ones runEngine reads later.
     */
    private static DynamicObject[] getRetrievalInfo(Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel) {
        QFilter qf = new QFilter("taxorg.id", QCP.equals, rootOrgId);
        qf.and(new QFilter("bizdate", QCP.large_equals, startDate));
        qf.and(new QFilter("bizdate", QCP.less_equals, endDate));
        return BusinessDataServiceHelper.load(TDM_RETRIEVAL_TABLE,"id,taxorg.id,bizdate,materiel.id,unitid.id,quantity,untaxprice,untaxamount",qf.toArray());
    }

    /**
     * Shared by isExistSaleBook and getSummaryObject, so the existence check and the fetch use
     * identical criteria. The period bounds are compared with equals, so only a row created for
     * exactly the same start and end matches. The taxrate condition is added only when the custom
     * map holds an "entity".
     */
    private static QFilter getSummaryFilter(Long materielId,Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel) {
        QFilter qf = new QFilter("useorg.id", QCP.equals, rootOrgId);
        qf.and(new QFilter("taxperiodstart", QCP.equals, startDate));
        qf.and(new QFilter("taxperiodend", QCP.equals, endDate));
        qf.and(new QFilter("enable", QCP.equals, "1"));
        qf.and(new QFilter("materieid.id", QCP.equals, materielId));
        if(engineModel.getCustom().get("entity")!=null){
            DynamicObject entity = (DynamicObject)engineModel.getCustom().get("entity");
            qf.and(new QFilter("taxrate.id", QCP.equals, entity.get("zspm.id")));
        }
        return qf;
    }

    private static boolean isExistSaleBook(Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel,Long materielId) {
        QFilter qf = getSummaryFilter(materielId,rootOrgId,startDate,endDate,engineModel);
        return QueryServiceHelper.exists(TCCT_SALE_BOOK_TABLE, qf.toArray());
    }

    /**
     * Only called after isExistSaleBook returned true with the same filter, so a matching row
     * exists when it is queried here.
     */
    private static DynamicObject getSummaryObject(Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel,Long materielId) {
        ORM orm = ORM.create();
        QFilter qf = getSummaryFilter(materielId,rootOrgId,startDate,endDate,engineModel);
        return orm.queryOne(TCCT_SALE_BOOK_TABLE, qf.toArray());
    }

    /**
     * Fills in every field that getSummaryFilter later checks (useorg, both period bounds, enable
     * "1", and taxrate when an entity is given), so a later run for the same org, period and
     * material finds this row and updates it instead of adding a duplicate.
     */
    private static DynamicObject getSummaryObject(long id, Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel) {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TCCT_SALE_BOOK_TABLE);
        if(engineModel.getCustom().get("entity")!=null){
            DynamicObject entity = (DynamicObject)engineModel.getCustom().get("entity");
            summary.set("taxrate", entity.get("zspm.id"));
        }
        // The same generated id is used as both id and masterid.
        summary.set("id",id);
        summary.set("masterid",id);
        summary.set("org",rootOrgId);
        summary.set("useorg",rootOrgId);
        summary.set("createorg",rootOrgId);
        summary.set("status","A");
        summary.set("ctrlstrategy","6");
        summary.set("bizdate",new Date());
        summary.set("creator", UserServiceHelper.getCurrentUserId());
        summary.set("taxperiodstart", startDate);
        summary.set("taxperiodend", endDate);
        summary.set("enable", "1");
        summary.set("sourcesys", "sys");
        // The number is requested after the other fields are set, so a code rule that reads them
        // sees their values; the org id is passed as a string.
        String billno = CodeRuleServiceHelper.getNumber(TCCT_SALE_BOOK_TABLE,summary,rootOrgId.toString());
        summary.set("number",billno);/***单据编号**/
        return summary;
    }
}
