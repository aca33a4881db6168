/*
 * For each taxation price bill, checks that its taxorg is among the ids
 * LiquorServiceHelper.checkOrgAvailable returns for "xfs". It then compares every pair of
 * materialentity rows and reports each pair that has the same material and overlapping validity
 * ranges. Organization availability for the whole batch is resolved in one call before the loop.
 */
package kd.taxc.tcct.opplugin.liquor;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tcct.business.liquor.LiquorServiceHelper;

/**
 * Description: 申报组织校验器
 *
 */
class TaxationPriceValidateOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // One taxorg id is gathered per bill, so availability is looked up once for the batch
        // rather than once per bill.
        List<Long> orgs = Arrays.stream(getDataEntities()).map(entities -> entities.getDataEntity().getLong("taxorg.id")).collect(Collectors.toList());
        Set<Long> tctbTaxMainSet = LiquorServiceHelper.checkOrgAvailable(orgs, "xfs");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject taxorg = data.getDynamicObject("taxorg");
            if (!tctbTaxMainSet.contains(taxorg.getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("无法匹配到符合条件的税务组织（税务组织状态=已审核，税务组织的使用状态=可用且消费税税种卡片已启用）",
                        "TaxationPriceSaveOp_1", "taxc-tcct"));
            }

            DynamicObjectCollection materialEntityCollection = data.getDynamicObjectCollection("materialentity");
            for (int i = 0; i < materialEntityCollection.size(); i++) {
                DynamicObject materialEntity = materialEntityCollection.get(i);
                long materialId = materialEntity.getLong("material.id");
                Date startdate = materialEntity.getDate("startdate");
                Date enddate = materialEntity.getDate("enddate");
                // A missing start becomes the epoch and a missing end becomes the latest
                // representable Date. An open-ended row therefore overlaps every row of the same
                // material on that side.
                startdate = startdate == null ? new Date(0) : startdate;
                enddate = enddate == null ? new Date(Long.MAX_VALUE) : enddate;

                // j always starts after i, so each pair of rows is compared once and reported at
                // most once; the row numbers in the message are 1-based.
                for (int j = i + 1; j < materialEntityCollection.size(); j++) {
                    DynamicObject otherMaterialEntity = materialEntityCollection.get(j);
                    if (materialEntity == otherMaterialEntity) {
                        continue;
                    }
                    long otherMaterialId = otherMaterialEntity.getLong("material.id");
                    Date otherStartdate = otherMaterialEntity.getDate("startdate");
                    Date otherEnddate = otherMaterialEntity.getDate("enddate");
                    otherStartdate = otherStartdate == null ? new Date(0) : otherStartdate;
                    otherEnddate = otherEnddate == null ? new Date(Long.MAX_VALUE) : otherEnddate;

                    // Two ranges overlap unless one ends strictly before the other starts, so the
                    // end dates count as inclusive. Example: row 1 runs from the 1st to the 10th
                    // and row 3 runs from the 10th to the 20th for the same material; neither end
                    // is before the other's start, so an error names rows 1 and 3.
                    if (materialId == otherMaterialId &&
                            !(enddate.before(otherStartdate) || otherEnddate.before(startdate))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("相同的物料编码（第%1$s行和第%2$s行）的“有效期起/止”有交集，请修改。",
                                "TaxationPriceSaveOp_0", "taxc-tcct", i + 1, j + 1));
                    }
                }
            }
        }
    }
}
