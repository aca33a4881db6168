package kd.taxc.tcct.business.setting.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.business.setting.dao.TcctSharePlanDao;

/**
 * Fixes the share plan field lists and passes each read on to TcctSharePlanDao.
 */
public class TcctSharePlanService {

    /**
     * 查询 分享方案单据 单个实体
     * @param id 分享方案单据 主键ID
     * @return 单据 动态类 DynamicObject
     */
    public static DynamicObject queryTcctSharePlanById(Long id) {
        // Entry fields (ruleentity.rule, orgentity.org) and createorg.name are listed so rule and
        // organization rows come back with the plan. A field left out here is missing on the
        // result. Keep this list in step with loadTcctSharePlanById.
        return TcctSharePlanDao.queryTcctSharePlanById(id,
                "id,number,name,status,creator,modifier,enable,"
                + "createtime,modifytime,masterid,ruleentity,orgentity,"
                + "ruleentity.seq,"
                + "ruleentity.rule,"
                + "orgentity.seq,"
                + "orgentity.org,"
                + "createorg,autoshar,createorg.name");

    }
    /**
     * 加载 分享方案单据 单个实体
     * @param id 分享方案单据 主键ID
     * @return 单据 动态类 DynamicObject
     */
    public static DynamicObject loadTcctSharePlanById(Long id) {
        return TcctSharePlanDao.loadTcctSharePlanById(id,
                "id,number,name,status,creator,modifier,enable,"
                        + "createtime,modifytime,masterid,ruleentity,orgentity,"
                        + "ruleentity.seq,"
                        + "ruleentity.rule,"
                        + "orgentity.seq,"
                        + "orgentity.org,"
                        + "createorg,autoshar,createorg.name");

    }

    /**
     * 加载 分享方案单据 集合实体
     * @param ids 分享方案单据主键ids ，为空加载所有
     * @param queryfield 分享方案单据 查询字段
     * @return 单据 动态类 DynamicObject[]
     */
    public static DynamicObject[] loadTcctSharePlanByIds(List<Long> ids ,String queryfield ) {
        QFilter qfilter = null;
        // A null or empty id list falls back to 1 = 1, which loads every share plan rather than
        // none.
        if(ids!=null && ids.size()>0) {
            qfilter = new QFilter("id", "in", ids);
        }else {
            qfilter = QFilter.of("1 = 1");
        }
        return TcctSharePlanDao.loadTcctSharePlanByQfilter(qfilter, queryfield);
    }

    /**
     * 加载 分享方案单据 集合实体
     * @param createorg 分享方案单据 创建组织
     * @param queryfield 分享方案单据 查询字段
     * @return 单据 动态类 DynamicObject[]
     */
    public static DynamicObject[] loadTcctSharePlanByCreateOrgId(Long  createorg, String queryfield) {
        return TcctSharePlanDao.loadTcctSharePlanByCreateOrgId(createorg,queryfield);
    }

    /**
     * 加载 分享方案单据 集合实体
     * @param createorgIds 分享方案单据 创建组织 id集
     * @param queryfield 分享方案单据 查询字段
     * @return 单据 动态类 DynamicObject[]
     */
    public static DynamicObject[] loadTcctSharePlanByCreateOrgId(List<Long>  createorgIds, String queryfield) {
        return TcctSharePlanDao.loadTcctSharePlanByCreateOrgId(createorgIds,queryfield);
    }

    /**
     * 获得详情
     */
    public static DynamicObject[] getSelectRowsDetail(Object[] selectedRows) {
        // selectedRows holds primary key values. They are loaded against the tcct_shareplan
        // metadata.
        return BusinessDataServiceHelper.load(selectedRows, EntityMetadataCache.getDataEntityType("tcct_shareplan"));
    }

}
