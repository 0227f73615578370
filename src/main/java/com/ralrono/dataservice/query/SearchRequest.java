/*
 * Plain holder of the search parts. The scroll state lives in a separate Scroll object, and the
 * flat scroll accessors below read it null-tolerantly and write through scroll().
 */
package com.ralrono.dataservice.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralrono.rest.utils.json.JsonUtil;

/**
 * A search of a store: the query, the page, an optional aggregation (group or unique terms) and
 * scrolling, off until it is switched on. The scroll object travels as the top-level keys scroll, scrollId, slice and
 * sliceCount.
 */
public class SearchRequest implements Cloneable {

	private Query query;
	private Pagination pagination = new Pagination();
	private Group group;
	private String uniqueTermsPropName;
	private boolean showGeom;
	/**
	 * A fresh Scroll has scroll false, so a new request does not scroll.
	 */
	private Scroll scrollObj = new Scroll();

	/**
	 * The default request gets an empty Query, so getQuery is non-null until setQuery(null).
	 */
	public SearchRequest() {
		this(new Query());
	}

	public SearchRequest(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public SearchRequest setPagination(Pagination pagination) {
		this.pagination = pagination;
		return this;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public String getUniqueTermsPropName() {
		return uniqueTermsPropName;
	}

	public void setUniqueTermsPropName(String uniqueTermsPropName) {
		this.uniqueTermsPropName = uniqueTermsPropName;
	}

	public boolean isShowGeom() {
		return showGeom;
	}

	public void setShowGeom(boolean showGeom) {
		this.showGeom = showGeom;
	}

	@JsonIgnore
	public Scroll getScrollObj() {
		return scrollObj;
	}

	@JsonIgnore
	public SearchRequest setScrollObj(Scroll scrollObj) {
		this.scrollObj = scrollObj;
		return this;
	}

	/**
	 * Recreates the Scroll when setScrollObj(null) cleared it, so the flat setters never hit a
	 * null.
	 */
	private Scroll scroll() {
		if (scrollObj == null) {
			scrollObj = new Scroll();
		}
		return scrollObj;
	}

	/**
	 * A null scroll object counts as not scrolling.
	 */
	public boolean isScroll() {
		return scrollObj != null && scrollObj.isScroll();
	}

	public void setScroll(boolean scroll) {
		scroll().setScroll(scroll);
	}

	public String getScrollId() {
		return scrollObj == null ? null : scrollObj.getScrollId();
	}

	public void setScrollId(String scrollId) {
		scroll().setScrollId(scrollId);
	}

	public Integer getSlice() {
		return scrollObj == null ? null : scrollObj.getSlice();
	}

	public void setSlice(Integer slice) {
		scroll().setSlice(slice);
	}

	public Integer getSliceCount() {
		return scrollObj == null ? null : scrollObj.getSliceCount();
	}

	public void setSliceCount(Integer sliceCount) {
		scroll().setSliceCount(sliceCount);
	}

	/**
	 * A deep copy, made through the JSON form.
	 */
	@Override
	public SearchRequest clone() {
		// getScrollObj and setScrollObj are ignored by Jackson, so the scroll state survives the
		// copy only through the flat scroll, scrollId, slice and sliceCount accessors.
		return JsonUtil.mapper.convertValue(this, SearchRequest.class);
	}
}
