/*
 * Plain holder for a label's name and its integer rank.
 */
package com.evdanex.skinny.model;

public class Label {
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	String name;
	int rank;

}
