/*
 * Value object keyed by a taxation price id and a material id. Equals and hashCode both use
 * exactly these two fields, so instances work as set or map keys.
 */
package kd.taxc.tcct.business.liquor.model;

import java.util.Objects;

/**
 * A (taxation price, material) pair of an open price approval; equal when both are equal.
 */
public class PriceApplyModel {

	//计税价格
	private Long product;
	//物料
	private Long material;

	public PriceApplyModel() {
	}

	public PriceApplyModel(Long product, Long material) {
		this.product = product;
		this.material = material;
	}

	public void setProduct(Long product) {
		this.product = product;
	}

	public void setMaterial(Long material) {
		this.material = material;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Returns false for null and for unrelated types. Subclass instances still pass this
		// check.
		if (!(o instanceof PriceApplyModel)) {
			return false;
		}
		PriceApplyModel that = (PriceApplyModel) o;
		// Objects.equals treats two null ids as equal, so two models built with the no-arg
		// constructor compare equal.
		return Objects.equals(product, that.product) && Objects.equals(material, that.material);
	}

	@Override
	public int hashCode() {
		return Objects.hash(product, material);
	}
}
