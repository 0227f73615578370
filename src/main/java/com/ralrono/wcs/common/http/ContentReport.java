package com.ralrono.wcs.common.http;

/**
 * The first line of a content-extraction reply: how the extraction went and how much text follows.
 */
public class ContentReport {

	private boolean isTimeoutReached;
	private boolean maxContentSizeLimitExtracted;
	private String exceptionMessage;
	private String lastReaderVersion;
	private String extension;
	private long sizeContentOutput;

	public boolean getIsTimeoutReached() {
		return isTimeoutReached;
	}

	public boolean isMaxContentSizeLimitExtracted() {
		return maxContentSizeLimitExtracted;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getLastReaderVersion() {
		return lastReaderVersion;
	}

	public String getExtension() {
		return extension;
	}

	public long getSizeContentOutput() {
		return sizeContentOutput;
	}
}
