// Stand-in for the base tax library's address helper: administrative divisions (bd_admindivision).
package kd.taxc.bdtaxr.common.taxdeclare.address;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AddressUtils {

    /** The division with that id (fields id, parent, basedatafield = level), or null. */
    public static DynamicObject getAdmindivision(long id) {
        return QueryServiceHelper.queryOne("bd_admindivision", "id,parent,basedatafield",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
