/*
 * Start offset, page size, and an optional sort field with direction. The sort can only be given
 * through the four-argument constructor, since neither has a setter.
 */
package com.ralrono.dataservice.query;

/**
 * The page of a search: its first entity, its size and an optional sort.
 */
public class Pagination {

	public enum Direction {
		ASC, DESC
	}

	private int start;
	/**
	 * A default-built page starts at 0 and holds 10 entities.
	 */
	private int count = 10;
	private String sortField;
	private Direction direction;

	public Pagination() {
	}

	public Pagination(int start, int count) {
		this.start = start;
		this.count = count;
	}

	/**
	 * Without this constructor, sortField and direction stay null, meaning no sort.
	 */
	public Pagination(int start, int count, String sortField, Direction direction) {
		this(start, count);
		this.sortField = sortField;
		this.direction = direction;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getSortField() {
		return sortField;
	}

	public Direction getDirection() {
		return direction;
	}
}
