/*
 * Holds a promotion's point amount and reward name and builds a display string from them.
 */
package com.syvitia.sdk.promotion.model;

import java.text.NumberFormat;

public class IGGPromotionReward {
	private int pointsAwarded;
	private String rewardName;
	
	/**
	 * Uses the default locale's number format, so 1500 becomes "1,500" in an English locale and
	 * "1.500" in a German one.
	 */
	public String getFormattedPointsAwarded() {
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		return numberFormat.format(pointsAwarded);
	}
	
	public int getPointsAwarded() {
		return pointsAwarded;
	}
	
	/**
	 * Joins the formatted points and the name with one space, e.g. "1,500 Gems". A null name
	 * appears as the text null.
	 */
	public String getRewardDisplay() {
		return String.format("%s %s", getFormattedPointsAwarded(), getRewardName());
	}
	
	public String getRewardName() {
		return rewardName;
	}
	
	public void setPointsAwarded(int pointsAwarded) {
		this.pointsAwarded = pointsAwarded;
	}
	
	public void setRewardName(String rewardName) {
		this.rewardName = rewardName;
	}
}
