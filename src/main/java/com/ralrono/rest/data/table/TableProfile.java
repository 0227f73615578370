package com.ralrono.rest.data.table;

import java.util.List;

/**
 * The columns shown for a class in a table view.
 */
public class TableProfile {

	private List<String> columns;

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}
}
