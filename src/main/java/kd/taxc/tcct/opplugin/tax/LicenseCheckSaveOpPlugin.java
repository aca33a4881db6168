/*
 * Refuses to save sale tax ledger and deemed sale book records whose organisation is flagged by
 * the consumption tax application license check. The validator picks the org field from the entity
 * key and gathers each record's org id. It asks the license helper once for the whole batch, then
 * adds a fatal error to each record whose org the returned map flags.
 */
package kd.taxc.tcct.opplugin.tax;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

/**
 * 保存校验：消费税应用模块许可校验
 */
public class LicenseCheckSaveOpPlugin extends AbstractOperationServicePlugIn {
    // 单据标识 -> 组织字段
    private static final HashMap<String, String> ORG_FIELD_MAP = new HashMap<String, String>() {
        {
            // Maps entity keys to the name of the field holding the organisation, since the two
            // entities use different fields.
            put("tcct_sale_tax_ledger", "org");
            put("tcct_deemed_sale_book", "useorg");
        }

    };

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String orgFieldName = ORG_FIELD_MAP.get(this.getEntityKey());
                List<Long> orglist = Arrays.stream(dataEntities).map(dataEntity -> {
                    return dataEntity.getDataEntity().getLong(orgFieldName + ".id");
                }).collect(Collectors.toList());
                // One batch call covers all org ids with the tcct application code, rather than
                // one call per record.
                TaxResult<Map<Long, Boolean>> checkBatch = TaxcLicenseCheckDataServiceHelper.checkBatch(orglist, "tcct");
                // A failed call or a null result adds no errors, so the save is not blocked on
                // that path.
                if (checkBatch.isSuccess() && checkBatch.getData() != null) {
                    Map<Long, Boolean> data = checkBatch.getData();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        Long orgid = dataEntity.getDataEntity().getLong(orgFieldName + ".id");
                        String orgName = dataEntity.getDataEntity().getString(orgFieldName + ".name");
                        // An org missing from the returned map is handled like one mapped to true.
                        if (data.getOrDefault(orgid, Boolean.TRUE)) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("%s：无消费税应用模块许可，请联系管理员。", "LicenseCheckSaveOpPlugin_0", "taxc-tcct", orgName));
                        }
                    }
                }

            }
        });
    }
}
