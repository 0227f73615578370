package com.ralrono.rest.statistics;

import java.util.Date;

/**
 * One recorded download or preview: who, which file, when, and the error of a failed one.
 */
public class DownloadStatistic {

	private String username;
	private String file;
	private Date timestamp;
	private String error;

	public String getUsername() {
		return username;
	}

	public String getFile() {
		return file;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getError() {
		return error;
	}
}
