// Stand-in for the base tax library's register-address helper.
package kd.taxc.bdtaxr.common.taxdeclare.address;

import java.util.ArrayList;
import java.util.List;

public class RegisterAddressUtil {

    /**
     * Ids of the provinces (bd_admindivision) whose tax calendar is kept per city. The stand-in
     * knows no such province; a caller of the stand-in may add ids.
     */
    public static final List<Long> PLAN_SINGLE_CITY_LIST = new ArrayList<>();
}
