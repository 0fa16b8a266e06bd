/*
 * Plain data holder for one content entry: its type, feed type and feed id, plus view and click
 * counts, each exposed through a getter and setter.
 */
package com.evdanex.skinny.model;

public class ContentLive {

	int typeId;
	int feedTypeId;
	String feedId;
	int views;
	int clicks;

	public int getTypeId() {
		return typeId;
	}
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	public int getFeedTypeId() {
		return feedTypeId;
	}
	public void setFeedTypeId(int feedTypeId) {
		this.feedTypeId = feedTypeId;
	}
	public String getFeedId() {
		return feedId;
	}
	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}
	public int getViews() {
		return views;
	}
	public void setViews(int views) {
		this.views = views;
	}
	public int getClicks() {
		return clicks;
	}
	public void setClicks(int clicks) {
		this.clicks = clicks;
	}

	/**
	 * Lists all five fields in declaration order.
	 */
	@Override
	public String toString() {
		return "ContentLive [typeId=" + typeId + ", feedTypeId=" + feedTypeId
				+ ", feedId=" + feedId + ", views=" + views + ", clicks="
				+ clicks + "]";
	}

}
