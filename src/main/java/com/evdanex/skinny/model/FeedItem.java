/*
 * Plain data holder for a feed entry's title, category id, id and URL; the package-private fields
 * are declared after their getters and setters.
 */
package com.evdanex.skinny.model;

public class FeedItem {

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	String title;
	int categoryId;
	int id;
	String url;

}
