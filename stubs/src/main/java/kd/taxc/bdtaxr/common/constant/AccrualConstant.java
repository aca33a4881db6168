// Stand-in for the base tax library's accrual constants.
package kd.taxc.bdtaxr.common.constant;

import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

public class AccrualConstant {

    /** The Chinese taxation system (id of taxation system "001"). */
    public static final Long TAXSYSTEM_CHINA = TaxationsysMappingEnum.CHN.getId();
}
