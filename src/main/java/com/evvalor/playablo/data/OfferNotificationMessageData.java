/*
 * Notification that also carries a coupon code.
 */
package com.evvalor.playablo.data;

public class OfferNotificationMessageData extends NotificationMessageData{
	private String couponCode;
	/**
	 * Holds the same quizId passed to the parent, so getquizId and the inherited getQuizId return
	 * equal values.
	 */
	private int quizId;
	public OfferNotificationMessageData(int id, String date,
										String notificationText, String title, int quizId, String name,
										String gender, String couponCode) {
		super(id, date, notificationText, title, quizId, name, gender);
		this.couponCode=couponCode;
		this.quizId=quizId;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public int getquizId() {
		return quizId;
	}
}
