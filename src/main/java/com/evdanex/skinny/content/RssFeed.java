/*
 * One news item as built by HeraldFeedParser, with package-private fields set directly; toString,
 * which leaves out entries, supplies the parser's log text.
 */
package com.evdanex.skinny.content;

import java.util.ArrayList;
import java.util.List;

public class RssFeed {

	String title;
	String url;
	String imageUrl;
	String summary;
	int categoryId;
	String id;
	List entries = new ArrayList();
	
	@Override
	public String toString() {
		return "RssFeed [title=" + title + ", url=" + url + ", imageUrl="
				+ imageUrl + ", summary=" + summary + ", categoryId=" + String.valueOf(categoryId) + ", id=" + id + 
				 "]";
	}
	
	
}
