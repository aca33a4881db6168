// Stand-in for the base tax library's consumption-tax business service: taxpayer information comes from
// the module's own DraftBusiness.getTaxpayerInfo (failed when "taxmain_ok" is "0", with its "msg").
package kd.taxc.bdtaxr.common.helper.tcct;

import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tcct.business.draft.DraftBusiness;

public class TcctBusinessServiceHelper {

    public static TaxResult<Map<String, String>> getTaxpayerInfo(String orgId, String skssqq, String skssqz, String purpose,
            boolean isDraft) {
        Map<String, String> info = new DraftBusiness().getTaxpayerInfo(orgId, skssqq, skssqz, purpose, isDraft);
        if ("0".equals(info.get("taxmain_ok"))) {
            return new TaxResult<>(false, info, info.get("msg"));
        }
        return TaxResult.success(info);
    }
}
