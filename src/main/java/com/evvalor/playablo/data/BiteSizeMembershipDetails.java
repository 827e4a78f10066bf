/*
 * Carries prices under four tiers named M1, M3, M6 and M12, each in three forms (base price, price
 * with tax and tax price), plus an id, a payment name and a payment type. All numbers come from
 * the constructor. Base and with-tax prices have setters, while the tax prices are read-only.
 * Nothing here computes one form from another, so the three values of a tier agree only if the
 * caller supplies them that way.
 */
package com.evvalor.playablo.data;

public class BiteSizeMembershipDetails {
	/**
	 * paymentType is not a constructor parameter, so it stays null until setPaymentType is called.
	 */
	private String paymentType;
	private float M1Price;
	private float M3Price;
	private float M6Price;
	private float M12Price;
	private int id;
	private String paymentName;
	private float M1PriceWithTax;
	private float M3PriceWithTax;
	private float M6PriceWithTax;
	private float M12PriceWithTax;
	private float M1TaxPrice;
	private float M3TaxPrice;
	private float M6TaxPrice;
	private float M12TaxPrice;
	
	/**
	 * All tier arguments are floats and positional, so swapping two still compiles. The order is
	 * base prices, then id and name, then with-tax prices, then tax prices.
	 */
	public BiteSizeMembershipDetails(float M1Price, float M3Price,float M6Price, float M12Price,int id, String paymentName,float M1PriceWithTax,float M3PriceWithTax, float M6PriceWithTax, float M12PriceWithTax,float M1TaxPrice,float M3TaxPrice,float M6TaxPrice,float M12TaxPrice) {
		
		this.M1Price = M1Price;
		this.M3Price = M3Price;
		this.M6Price = M6Price;
		this.M12Price = M12Price;
		this.id = id;
		this.paymentName = paymentName;
		this.M1PriceWithTax = M1PriceWithTax;
		this.M3PriceWithTax = M3PriceWithTax;
		this.M6PriceWithTax = M6PriceWithTax;
		this.M12PriceWithTax = M12PriceWithTax;
		this.M1TaxPrice = M1TaxPrice;
		this.M3TaxPrice = M3TaxPrice;
		this.M6TaxPrice = M6TaxPrice;
		this.M12TaxPrice = M12TaxPrice;
	}	
	
	public String getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public float getM1Price() {
		return M1Price;
	}

	public void setM1Price(float m1price) {
		this.M1Price = m1price;
	}

	public float getM3Price() {
		return M3Price;
	}

	public void setM3Price(float m3price) {
		this.M3Price = m3price;
	}

	public float getM6Price() {
		return M6Price;
	}

	public void setM6Price(float m6price) {
		M6Price = m6price;
	}

	public float getM12Price() {
		return M12Price;
	}

	public void setM12Price(float m12price) {
		M12Price = m12price;
	}
	
	
	public float getM1PriceWithTax() {
		return M1PriceWithTax;
	}

	public void setM1PriceWithTax(float m1priceWithTax) {
		M1PriceWithTax = m1priceWithTax;
	}

	public float getM3PriceWithTax() {
		return M3PriceWithTax;
	}

	public void setM3PriceWithTax(float m3priceWithTax) {
		M3PriceWithTax = m3priceWithTax;
	}

	public float getM6PriceWithTax() {
		return M6PriceWithTax;
	}

	public void setM6PriceWithTax(float m6priceWithTax) {
		M6PriceWithTax = m6priceWithTax;
	}

	public float getM12PriceWithTax() {
		return M12PriceWithTax;
	}

	public void setM12PriceWithTax(float m12priceWithTax) {
		M12PriceWithTax = m12priceWithTax;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPaymentName() {
		return paymentName;
	}

	public void setPaymentName(String paymentName) {
		this.paymentName = paymentName;
	}

	/**
	 * The tax prices have no setters, so changing a base or with-tax price through a setter leaves
	 * the matching tax price as constructed.
	 */
	public float getM1TaxPrice() {
		return M1TaxPrice;
	}

	public float getM3TaxPrice() {
		return M3TaxPrice;
	}

	public float getM6TaxPrice() {
		return M6TaxPrice;
	}  

	public float getM12TaxPrice() {
		return M12TaxPrice;
	}  
	
}
