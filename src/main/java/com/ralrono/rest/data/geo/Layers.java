package com.ralrono.rest.data.geo;

/**
 * A map layer the geo service offers.
 */
public class Layers {

	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
