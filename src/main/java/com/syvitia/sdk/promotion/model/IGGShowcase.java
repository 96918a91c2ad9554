/*
 * A plain holder for one promotion showcase: an id, title, content, banner image URL, reward,
 * target app and target URL. Each field starts null or zero and changes only through its setter.
 * Nothing here checks the values or ties them to one another, so whoever fills a showcase decides
 * which fields are present.
 */
package com.syvitia.sdk.promotion.model;

public class IGGShowcase {
	private int id;
	private String title;
	private String content;
	private String bannerImageURL;
	private IGGPromotionReward reward;
	private String targetApp;
	private String targetURL;

	public String getBannerImageURL() {
		return bannerImageURL;
	}

	public String getContent() {
		return content;
	}

	public int getId() {
		return id;
	}

	public IGGPromotionReward getReward() {
		return reward;
	}

	public String getTargetApp() {
		return targetApp;
	}

	public String getTargetURL() {
		return targetURL;
	}

	public String getTitle() {
		return title;
	}

	public void setBannerImageURL(String bannerImageURL) {
		this.bannerImageURL = bannerImageURL;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setReward(IGGPromotionReward reward) {
		this.reward = reward;
	}

	public void setTargetApp(String targetApp) {
		this.targetApp = targetApp;
	}

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
