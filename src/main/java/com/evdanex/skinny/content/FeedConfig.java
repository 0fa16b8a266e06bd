/*
 * Plain holder that pairs a display label with a ContentType feed type; both fields start null and
 * are set only through the setters.
 */
package com.evdanex.skinny.content;

import com.evdanex.skinny.BucketGlobals.ContentType;

public class FeedConfig {

	private String label;
	private ContentType feedType;
	
	public FeedConfig() {
		
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ContentType getFeedType() {
		return feedType;
	}

	public void setFeedType(ContentType feedType) {
		this.feedType = feedType;
	}

	
}
