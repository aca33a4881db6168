/*
 * Supplies a list data provider that adds a tax period display string to each fetched row before
 * the list shows it.
 */
package kd.taxc.tcct.formplugin.tax;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class SaleTaxBookListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Wraps the default provider. getSuperData exposes the parent getData so the override can
     * fetch the unmodified page before adding its field.
     */
    static class MyListDataProvider extends ListDataProvider {

        public DynamicObjectCollection getSuperData(int start, int limit) {
            return super.getData(start, limit);
        }

        /**
         * 对获取的数据进行扩展，获取完原始数据之后拼接税款所属期
         * @param start 起始行
         * @param size 行数
         * @return 行数据
         */
        @Override
        public DynamicObjectCollection getData(int start, int size) {
            DynamicObjectCollection rows = getSuperData(start, size);
            if (rows.isEmpty()) {
                return rows;
            }
            //设置自定义字段的信息
            for (DynamicObject dbRow : rows) {
                //获取开始和结束日期
                Object startDate = dbRow.get("taxperiodstart");
                Object endDate = dbRow.get("taxperiodend");
                //开始和结束日期都不为空时才渲染
                if (startDate != null && endDate != null) {
                    //扩展计算
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String startDateValue = simpleDateFormat.format((Date) startDate);
                    String endDateValue = simpleDateFormat.format((Date) endDate);
                    //设置
                    dbRow.set("startperiodstr", startDateValue + "~" + endDateValue);
                }
            }
            // Rows are changed in place, so the same collection the parent returned goes back to
            // the list with the extra field set.
            return rows;
        }
    }
}
