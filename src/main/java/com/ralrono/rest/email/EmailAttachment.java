package com.ralrono.rest.email;

import java.io.File;

/**
 * A file attached to an email under a name.
 */
public class EmailAttachment {

	private final String name;
	private final File path;

	public EmailAttachment(String name, File path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public File getPath() {
		return path;
	}
}
