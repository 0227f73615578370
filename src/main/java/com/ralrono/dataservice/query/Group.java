package com.ralrono.dataservice.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An aggregation of a search: the function ("terms"), its parameters ("field"), how many buckets
 * to return, and the partition of the buckets to return when they are split in parts.
 */
public class Group {

	private String func;
	private Map<String, Object> params = new LinkedHashMap<>();
	private Integer size;
	private Integer shardSize;
	private Integer shardMinDocCount;
	private Long partition;
	private Long numPartitions;

	public String getFunc() {
		return func;
	}

	public void setFunc(String func) {
		this.func = func;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Integer getShardSize() {
		return shardSize;
	}

	public void setShardSize(Integer shardSize) {
		this.shardSize = shardSize;
	}

	public Integer getShardMinDocCount() {
		return shardMinDocCount;
	}

	public void setShardMinDocCount(Integer shardMinDocCount) {
		this.shardMinDocCount = shardMinDocCount;
	}

	public Long getPartition() {
		return partition;
	}

	public Long getNumPartitions() {
		return numPartitions;
	}

	public void setPartitionParams(long partition, long numPartitions) {
		this.partition = partition;
		this.numPartitions = numPartitions;
	}
}
