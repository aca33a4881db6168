// Stand-in for the base tax library's declaration-edit adapter: what a declaration page plug-in
// tells the shared declaration-edit helper (UnifiedDeclareReportEditHelper).
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Date;

import kd.bos.orm.query.QFilter;

public interface UnifiedDeclareReportEditAdapter {

    /** true when the declaration of the org may be opened. */
    boolean beforeOpenDeclarePage(String orgId);

    /** The filter finding the page's declaration main record (tpo_declare_main_tsc). */
    QFilter setDefaultQfilter();

    /** The declaration template type for the org and period. */
    String getTemplateType(long orgId, Date skssqq, Date skssqz);

    UnifiedDeclareReportEditHelper getUnifiedDeclareReportEditHelper();
}
