/*
 * Carries one month's sales of one material for a tax org: quantity, monthly average price, amount
 * and the set of selling orgs. The org, material and month are write-only here.
 */
package kd.taxc.tcct.business.liquor.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

/**
 * Sales of one material in one month: quantity, average price, amount and the selling orgs.
 */
public class SaleAmountModel {

	//物料
	private Long material;
	//纳税主体
	private Long taxOrg;
	//销售数量
	private Long qty;
	//销售月份
	private Date saleDate;
	//销售月平均价
	private BigDecimal price;
	//销售额
	private BigDecimal amount;
	//销售组织
	private Set<Long> orgIds;

	public void setMaterial(Long material) {
		this.material = material;
	}

	public void setTaxOrg(Long taxOrg) {
		this.taxOrg = taxOrg;
	}

	/**
	 * The quantity is a whole Long, while the price and amount are BigDecimal.
	 */
	public Long getQty() {
		return qty;
	}

	public void setQty(Long qty) {
		this.qty = qty;
	}

	public void setSaleDate(Date saleDate) {
		this.saleDate = saleDate;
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

	public Set<Long> getOrgIds() {
		return orgIds;
	}

	/**
	 * Stores the caller's set itself, not a copy, so later changes the caller makes to it show
	 * through getOrgIds.
	 */
	public void setOrgIds(Set<Long> orgIds) {
		this.orgIds = orgIds;
	}
}
