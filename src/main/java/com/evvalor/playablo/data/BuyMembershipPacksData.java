/*
 * Read-only record of a pack purchase. It holds the coupon code, pack id, three amounts, child
 * count and an integer list, along with the result status, order ids and message. It only stores
 * and returns what the constructor is given. No amount is checked or derived, so total, discount
 * and transaction amounts need not agree.
 */
package com.evvalor.playablo.data;

import java.util.ArrayList;

public class BuyMembershipPacksData {

	private String coupon_code;
	private int pack_id;
	private int total_amount;
	private int discount_amount;
	private int transaction_amount;
	private int child_count;
	/**
	 * Both lists are stored and returned by reference, so changes a caller makes to them show up
	 * in this object.
	 */
	private ArrayList<Integer> jsonArr;
	private String status;
	private ArrayList<Integer> order_ids;
	private String message;
	
	
	public BuyMembershipPacksData(String coupon_code,int pack_id,int total_amount,int discount_amount,int transaction_amount,int child_count,ArrayList<Integer> jsonArr,String status, ArrayList<Integer> order_ids,String message){
		
		this.coupon_code = coupon_code;
		this.pack_id = pack_id;
		this.total_amount = total_amount;
		this.discount_amount = discount_amount;
		this.transaction_amount = transaction_amount;
		this.child_count = child_count;
		this.jsonArr = jsonArr;
		this.status = status;
		this.order_ids = order_ids;
		this.message = message;
	}
	
	public String getCoupon_code() {
		return coupon_code;
	}
	public int getPack_id() {
		return pack_id;
	}
	public int getTotal_amount() {
		return total_amount;
	}
	public int getChild_count() {
		return child_count;
	}
	public int getDiscount_amount() {
		return discount_amount;
	}
	public int getTransaction_amount() {
		return transaction_amount;
	}
	public ArrayList<Integer> getJsonArr() {
		return jsonArr;
	}

	public String getStatus() {
		return status;
	}

	public ArrayList<Integer> getOrder_ids() {
		return order_ids;
	}

	public String getMessage() {
		return message;
	}	
	
}
