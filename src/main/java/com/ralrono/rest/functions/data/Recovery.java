package com.ralrono.rest.functions.data;

/**
 * The recovery state of one shard of an index on a node.
 */
public class Recovery {

	private int shard;
	private String stage;

	public int getShard() {
		return shard;
	}

	public String getStage() {
		return stage;
	}
}
