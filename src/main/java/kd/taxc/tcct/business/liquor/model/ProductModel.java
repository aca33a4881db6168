/*
 * Plain serializable bean holding a product's basic data, tax attributes and price-floating
 * settings. Fields are protected so subclasses can assign them directly. Every accessor only reads
 * or writes its own field, with no checks or conversion.
 */
package kd.taxc.tcct.business.liquor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Instances serialize only while every field type stays serializable, which holds for the Long,
 * String, Date, Boolean and BigDecimal fields used here.
 */
public class ProductModel implements Serializable {


	/**
	 * All fields use wrapper types and start null, so an unset number or flag reads as null rather
	 * than zero or false.
	 */
	protected Long id;
	//名称
	protected String name;
	//编码
	protected String number;
	//税率
	protected Long taxRate;
	//纳税主体
	protected Long taxOrg;
	//规格
	protected String specs;
	//发布时间
	protected Date date;
	//是否允许飘动价格
	protected Boolean oscillatePrice;
	//新品允许浮动价格开始月份
	protected Long newProductPriceAuditMonth;
	//其他品允许浮动价格开始月份
	protected Long auditProductPriceAuditMonth;
	//上次审核通过时间
	protected Date auditDate;
	//生产厂家出厂价格
	protected BigDecimal producerPrice;
	//总浮动幅度
	protected BigDecimal totalAmplitude;
	//是否新品
	protected Boolean inNew;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Long getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(Long taxRate) {
		this.taxRate = taxRate;
	}

	public Long getTaxOrg() {
		return taxOrg;
	}

	public void setTaxOrg(Long taxOrg) {
		this.taxOrg = taxOrg;
	}

	public String getSpecs() {
		return specs;
	}

	public void setSpecs(String specs) {
		this.specs = specs;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getAuditDate() {
		return auditDate;
	}

	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}

	/**
	 * Returns the Boolean as stored; a caller that unboxes it in a condition throws
	 * NullPointerException when the flag was never set.
	 */
	public Boolean getOscillatePrice() {
		return oscillatePrice;
	}

	public void setOscillatePrice(Boolean oscillatePrice) {
		this.oscillatePrice = oscillatePrice;
	}

	/**
	 * Month values are kept as Long with no range check in this class.
	 */
	public Long getNewProductPriceAuditMonth() {
		return newProductPriceAuditMonth;
	}

	public void setNewProductPriceAuditMonth(Long newProductPriceAuditMonth) {
		this.newProductPriceAuditMonth = newProductPriceAuditMonth;
	}

	public Long getAuditProductPriceAuditMonth() {
		return auditProductPriceAuditMonth;
	}

	public void setAuditProductPriceAuditMonth(Long auditProductPriceAuditMonth) {
		this.auditProductPriceAuditMonth = auditProductPriceAuditMonth;
	}

	public BigDecimal getProducerPrice() {
		return producerPrice;
	}

	public void setProducerPrice(BigDecimal producerPrice) {
		this.producerPrice = producerPrice;
	}

	public BigDecimal getTotalAmplitude() {
		return totalAmplitude;
	}

	public void setTotalAmplitude(BigDecimal totalAmplitude) {
		this.totalAmplitude = totalAmplitude;
	}

	/**
	 * Same null caveat as the floating-price flag: compare with Boolean.TRUE.equals when the value
	 * may be unset.
	 */
	public Boolean getInNew() {
		return inNew;
	}

	public void setInNew(Boolean inNew) {
		this.inNew = inNew;
	}
}
