/*
 * Carries one product-material record together with its sale figures for monitoring. The
 * constructor copies the shared product fields from an existing ProductMaterialModel. The two
 * model setters then fill the minimum amount and the sales quantity, price, amount and selling
 * organisations. Sale date and release month are set separately through plain setters, and every
 * sale-side field stays null until one of these calls fills it.
 */
package kd.taxc.tcct.business.liquor.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

public class MaterialMonitorModel extends ProductMaterialModel{

	/**
	 * Not filled by the constructor or by either model setter; only setSaleDate assigns it.
	 */
	private Date saleDate;

	/**
	 * Comes from MinAmountModel.getAmount through setMinAmountModel, or directly through
	 * setMinAmount.
	 */
	private BigDecimal minAmount;

	//销售数量
	private Long qty;
	//销售月平均价
	private BigDecimal price;
	//销售额
	private BigDecimal amount;
	/**
	 * Organisation ids taken from SaleAmountModel.getOrgIds when a sale model is applied.
	 */
	private Set<Long> saleOrg;
	//发布月
	protected Long releaseMonth;


	/**
	 * Copies the inherited fields one by one, so object fields such as the dates share references
	 * with the source, and a null argument throws NullPointerException. A field added to the
	 * parent must also be added here, or it keeps its default value.
	 */
	public MaterialMonitorModel(ProductMaterialModel productMaterialModel){
		this.id = productMaterialModel.id;
		this.name = productMaterialModel.name;
		this.number = productMaterialModel.number;
		this.taxRate = productMaterialModel.taxRate;
		this.taxOrg = productMaterialModel.taxOrg;
		this.specs = productMaterialModel.specs;
		this.date = productMaterialModel.date;
		this.material = productMaterialModel.material;
		this.materialName = productMaterialModel.materialName;
		this.materialNumber = productMaterialModel.materialNumber;
		this.startsSaleDate = productMaterialModel.startsSaleDate;
		this.startDate = productMaterialModel.startDate;
		this.endDate = productMaterialModel.endDate;
		this.auditDate = productMaterialModel.auditDate;
		this.oscillatePrice = productMaterialModel.oscillatePrice;
		this.newProductPriceAuditMonth = productMaterialModel.newProductPriceAuditMonth;
		this.auditProductPriceAuditMonth = productMaterialModel.auditProductPriceAuditMonth;
		this.producerPrice = productMaterialModel.producerPrice;
		this.totalAmplitude = productMaterialModel.totalAmplitude;
		this.inNew = productMaterialModel.inNew;
		this.inApply = productMaterialModel.inApply;
	}

	/**
	 * A null model leaves the current minimum amount untouched rather than clearing it.
	 */
	public void setMinAmountModel(MinAmountModel minAmountModel) {
		if (minAmountModel != null) {
			this.minAmount = minAmountModel.getAmount();
		}
	}

	/**
	 * All four sale fields are overwritten together from one model; a null model changes none of
	 * them.
	 */
	public void setSaleAmountModel(SaleAmountModel saleAmountModel) {
		if (saleAmountModel != null) {
			this.amount = saleAmountModel.getAmount();
			this.price = saleAmountModel.getPrice();
			this.qty = saleAmountModel.getQty();
			this.saleOrg = saleAmountModel.getOrgIds();
		}
	}

	public Date getSaleDate() {
		return saleDate;
	}

	public void setSaleDate(Date saleDate) {
		this.saleDate = saleDate;
	}

    public Long getReleaseMonth() {
        return this.releaseMonth;
    }

    public void setReleaseMonth(Long releaseMonth) {
        this.releaseMonth = releaseMonth;
    }

    public BigDecimal getMinAmount() {
		return minAmount;
	}

	public void setMinAmount(BigDecimal minAmount) {
		this.minAmount = minAmount;
	}

	public Long getQty() {
		return qty;
	}

	public void setQty(Long qty) {
		this.qty = qty;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public Set<Long> getSaleOrg() {
		return saleOrg;
	}

	public void setSaleOrg(Set<Long> saleOrg) {
		this.saleOrg = saleOrg;
	}
}
