package kd.taxc.tcct.business.setting.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Static reads of the tcct_shareplan entity. Each method takes its field list from the caller, so
 * only the named fields are filled on the returned objects.
 */
public class TcctSharePlanDao {

   /**
     * 查询 分享方案单据 单个实体
     * @param id 分享方案单据 主键ID
     * @param queryfield 分享方案单据 查询字段
     * @return 单据 动态类 DynamicObject
     */
    public static DynamicObject queryTcctSharePlanById(Long id, String queryfield) {

        // Unlike loadTcctSharePlanById, this reads through QueryServiceHelper rather than
        // BusinessDataServiceHelper.
        return QueryServiceHelper.queryOne("tcct_shareplan", queryfield,
                   new QFilter[] {
                                 new QFilter("id", "=", id) });
    }
    /**
     * 查询 分享方案单据 实体列表
     * @param qfilter 分享方案单据 过滤条件
     * @param queryfield 分享方案单据 查询字段
     * @return 单据 动态类 DynamicObject[]
     */
    public static DynamicObject[] loadTcctSharePlanByQfilter(QFilter qfilter, String queryfield) {
        // The filter is passed on as given, so the caller decides whether it narrows the result or
        // matches every row.
        return BusinessDataServiceHelper.load("tcct_shareplan", queryfield,
                   new QFilter[] {
                            qfilter } );
    }
    /**
     * 加载 分享方案单据 单个实体
     * @param id 分享方案单据 主键ID
     * @param queryfield 分享方案单据 查询字段
     * @return 单据 动态类 DynamicObject
     */
    public static DynamicObject loadTcctSharePlanById(Long id, String queryfield) {
        return BusinessDataServiceHelper.loadSingle("tcct_shareplan", queryfield,
                   new QFilter[] {
                                 new QFilter("id", "=", id) });
    }
    /**
     * 加载 分享方案单据 集合实体
     * @param createorg 分享方案单据 创建组织
     * @param queryfield 分享方案单据 查询字段
     * @return 单据 动态类 DynamicObject[]
     */
    public static DynamicObject[] loadTcctSharePlanByCreateOrgId(Long  createorg, String queryfield) {
        return BusinessDataServiceHelper.load("tcct_shareplan", queryfield,
                   new QFilter[] {
                                 new QFilter("createorg", "=", createorg) });
    }
    /**
     * 加载 分享方案单据 集合实体
     * @param createorg 分享方案单据 创建组织Ids
     * @param queryfield 分享方案单据 查询字段
     * @return 单据 动态类 DynamicObject[]
     */
    public static DynamicObject[] loadTcctSharePlanByCreateOrgId(List<Long>  createorg, String queryfield) {
        // Matches any of the given creating organization ids with an "in" filter.
        return BusinessDataServiceHelper.load("tcct_shareplan", queryfield,
                   new QFilter[] {
                                 new QFilter("createorg", "in", createorg) });
    }

 
}
