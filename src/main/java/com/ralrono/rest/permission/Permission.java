package com.ralrono.rest.permission;

/**
 * Represents restrictions when we are managing documents.
 * */
public enum Permission {
	/**
	 * Declaration order fixes ordinal values; reordering changes ordinal() and compareTo results.
	 */
	VISIBLE_IN_WD,
	VISIBLE,
	EDIT_IN_WD,
	DELETE_IN_WD,
	EDIT,
	DELETE,
	DOWNLOAD,
	DOWNLOAD_IN_WD,
	PREVIEW,
	EVERYTHING
}
