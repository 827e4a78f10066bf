/*
 * Serializable description of a membership pack. Most fields come from the constructor, while the
 * product price string is set afterwards.
 */
package com.evvalor.playablo.data;

import java.io.Serializable;

public class MembershipDetailsData implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * afterTaxPrice is an int while amount and tax_price are floats, so any fractional part of the
	 * after-tax figure is not held here.
	 */
	private int pack_id,duration,childCount,afterTaxPrice;
	private String title,description,inAppProductId;
	private float amount,tax_price;
	/**
	 * Not set by the constructor, so it stays null until setProductPrice is called.
	 */
	private String productPrice;
	
	/**
	 * The tax values come last, after childCount, and inAppProductId sits between duration and
	 * childCount.
	 */
	public MembershipDetailsData(int pack_id, String title,	String description, float amount, int duration, String inAppProductId, int childCount, int afterTaxPrice, float tax_price) {
		super();
		this.pack_id = pack_id;
		this.title = title;
		this.description = description;
		this.amount = amount;
		this.duration = duration;
		this.inAppProductId = inAppProductId;
		this.childCount=childCount;
		this.afterTaxPrice=afterTaxPrice;
		this.tax_price=tax_price;
	}
		
	public int getChildCount() {
		return childCount;
	}

	public String getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(String productPrice) {
		this.productPrice = productPrice;
	}

	public String getInAppProductId() {
		return inAppProductId;
	}

	public int getPack_id() {
		return pack_id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public float getAmount() {
		return amount;
	}

	public int getDuration() {
		return duration;
	}

	public int getAfterTaxPrice() {
		return afterTaxPrice;
	}

	public float getTax_price() {
		return tax_price;
	}
}
