/*
 * Wrapper for the news item list that HeraldFeedStore writes and reads as JSON.
 */
package com.evdanex.skinny.content;

import java.util.List;

public class HeraldFeedData {

	private List<RssFeed> feeds;
	
	public List<RssFeed> getFeeds() {
		return feeds;
	}
	public void setFeeds(List<RssFeed> feeds) {
		this.feeds = feeds;
	}

	
	
}
