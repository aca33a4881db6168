/*
 * Holds the minimum taxation amount of one taxation price in one sale month. The id field carries
 * the taxation price's id, and only the amount can be read back.
 */
package kd.taxc.tcct.business.liquor.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The minimum taxation amount of one taxation price in one sale month.
 */
public class MinAmountModel {

	//计税价格
	private Long id;
	//最低计税金额
	private BigDecimal amount;
	//销售月份
	private Date saleMonth;

	public void setId(Long id) {
		this.id = id;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setSaleMonth(Date saleMonth) {
		this.saleMonth = saleMonth;
	}
}
