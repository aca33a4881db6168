/*
 * Extends the product model with one material's name, number and dates, plus a flag for whether
 * the material is in an application. The fields are protected, so subclasses read them directly.
 */
package kd.taxc.tcct.business.liquor.model;

import java.util.Date;

/**
 * A product (taxation price) together with one of its materials.
 */
public class ProductMaterialModel extends ProductModel {

	//物料
	protected Long material;
	//物料名称
	protected String materialName;
	//物料编码
	protected String materialNumber;
	//开始销售日期
	protected Date startsSaleDate;
	//物料开始日期
	protected Date startDate;
	//截至日期
	protected Date endDate;
	//是否在申报中
	protected Boolean inApply;

	public Long getMaterial() {
		return material;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	/**
	 * The accessors use the lowercase form startsaledate while the field is startsSaleDate.
	 * Bean-style introspection therefore sees a property named startsaledate.
	 */
	public Date getStartsaledate() {
		return startsSaleDate;
	}

	public void setStartsaledate(Date startsSaleDate) {
		this.startsSaleDate = startsSaleDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * This is a boxed Boolean and stays null until set, so unboxing it in a condition throws.
	 */
	public Boolean getInApply() {
		return inApply;
	}

	public void setInApply(Boolean inApply) {
		this.inApply = inApply;
	}
}
