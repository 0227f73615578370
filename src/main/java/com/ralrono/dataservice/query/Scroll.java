package com.ralrono.dataservice.query;

/**
 * Scrolling through all results of a search: on or off, the scroll id the server gave, and the
 * slice of a parallel scroll.
 */
public class Scroll {

	private boolean scroll;
	private String scrollId;
	private Integer slice;
	private Integer sliceCount;

	public boolean isScroll() {
		return scroll;
	}

	public Scroll setScroll(boolean scroll) {
		this.scroll = scroll;
		return this;
	}

	public String getScrollId() {
		return scrollId;
	}

	public void setScrollId(String scrollId) {
		this.scrollId = scrollId;
	}

	public Integer getSlice() {
		return slice;
	}

	public Scroll setSlice(Integer slice) {
		this.slice = slice;
		return this;
	}

	public Integer getSliceCount() {
		return sliceCount;
	}

	public Scroll setSliceCount(Integer sliceCount) {
		this.sliceCount = sliceCount;
		return this;
	}
}
