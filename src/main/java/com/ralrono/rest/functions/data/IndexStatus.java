/*
 * Mutable bean describing one index. It holds optimization and regeneration flags, counts of
 * segments, shards, replicas and nodes, sizes and document counts that each come in a plain and a
 * total form, and per-node lists of Recovery entries. Each field is set and read through a plain
 * accessor with no validation, so it holds whatever the caller wrote, including negatives. No
 * method derives one field from another, so the code that fills the object must keep related
 * values such as regeneratedCount and totalDocCount consistent.
 */
package com.ralrono.rest.functions.data;

import java.util.List;
import java.util.Map;

public class IndexStatus {
	private boolean optimized;
	private boolean optimizing;
	private boolean regenerating;
	/**
	 * An int with no bounds check, and nothing ties it to regeneratedCount or keeps it within a
	 * range.
	 */
	private int regenerationProgress;
	private int numberOfSegments;
	/**
	 * Sizes and document counts are long, so values past Integer.MAX_VALUE fit.
	 */
	private long indexSize;
	private long totalIndexSize;
	private long docCount;
	private long regeneratedCount;
	private long totalDocCount;
	private long deletedDocCount;
	private long totalDeletedDocCount;
	private String indexName;
	private String indexAlias;
	/**
	 * Starts as an empty string rather than null, so getStartDate returns non-null until
	 * setStartDate(null) is called.
	 */
	private String startDate = "";
	private int numberOfShards;
	private int numberOfReplicas;
	private int numberOfNodes;
	/**
	 * Both flags are set to false explicitly, which matches the Java default for boolean fields.
	 */
	private boolean needReindexing = false;
	private boolean writingBlocked = false;
	/**
	 * Null until setNodesMap is called; each String key maps to a list of Recovery entries.
	 */
	private Map<String, List<Recovery>> nodesMap;
	
	public boolean isOptimized() {
		return optimized;
	}
	public void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}
	
	public boolean isOptimizing() {
		return optimizing;
	}
	public void setOptimizing(boolean optimizing) {
		this.optimizing = optimizing;
	}
	
	public boolean isRegenerating() {
		return regenerating;
	}
	public void setRegenerating(boolean regenerating) {
		this.regenerating = regenerating;
	}
	
	public int getRegenerationProgress() {
		return regenerationProgress;
	}
	public void setRegenerationProgress(int regenerationProgress) {
		this.regenerationProgress = regenerationProgress;
	}
	
	public int getNumberOfSegments() {
		return numberOfSegments;
	}
	public void setNumberOfSegments(int numberOfSegments) {
		this.numberOfSegments = numberOfSegments;
	}
	
	public long getIndexSize() {
		return indexSize;
	}
	public void setIndexSize(long indexSize) {
		this.indexSize = indexSize;
	}
	
	public void setDocCount(long docCount) {
		this.docCount = docCount;
	}
	
	public long getDocCount() {
		return docCount;
	}
	
	public void setDeletedDocCount(long deletedDocCount) {
		this.deletedDocCount = deletedDocCount;
	}
	
	public long getDeletedDocCount() {
		return deletedDocCount;
	}
	public String getIndexName() {
		return indexName;
	}
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	public String getIndexAlias() {
		return indexAlias;
	}
	public void setIndexAlias(String indexAlias) {
		this.indexAlias = indexAlias;
	}
	public long getTotalIndexSize() {
		return totalIndexSize;
	}
	public void setTotalIndexSize(long totalIndexSize) {
		this.totalIndexSize = totalIndexSize;
	}
	public long getTotalDocCount() {
		return totalDocCount;
	}
	public void setTotalDocCount(long totalDocCount) {
		this.totalDocCount = totalDocCount;
	}
	public long getTotalDeletedDocCount() {
		return totalDeletedDocCount;
	}
	public void setTotalDeletedDocCount(long totalDeletedDocCount) {
		this.totalDeletedDocCount = totalDeletedDocCount;
	}
	public int getNumberOfShards() {
		return numberOfShards;
	}
	public void setNumberOfShards(int numberOfShards) {
		this.numberOfShards = numberOfShards;
	}
	public int getNumberOfReplicas() {
		return numberOfReplicas;
	}
	public void setNumberOfReplicas(int numberOfReplicas) {
		this.numberOfReplicas = numberOfReplicas;
	}
	public Map<String, List<Recovery>> getNodesMap() {
		return nodesMap;
	}
	/**
	 * Stores the map reference itself, so later changes the caller makes to that map show up here.
	 */
	public void setNodesMap(Map<String, List<Recovery>> nodesMap) {
		this.nodesMap = nodesMap;
	}
	public int getNumberOfNodes() {
		return numberOfNodes;
	}
	public void setNumberOfNodes(int numberOfNodes) {
		this.numberOfNodes = numberOfNodes;
	}
	public long getRegeneratedCount() {
		return regeneratedCount;
	}
	public void setRegeneratedCount(long regeneratedCount) {
		this.regeneratedCount = regeneratedCount;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public boolean isNeedReindexing() {
		return needReindexing;
	}
	public void setNeedReindexing(boolean needReindexing) {
		this.needReindexing = needReindexing;
	}
	public boolean isWritingBlocked() {
		return writingBlocked;
	}
	public void setWritingBlocked(boolean writingBlocked) {
		this.writingBlocked = writingBlocked;
	}
	/**
	 * Reports only optimized, optimizing and numberOfSegments, so a fresh object prints
	 * IndexStatus [optimized=false, optimizing=false, numberOfSegments=0].
	 */
	@Override
	public String toString() {
		return "IndexStatus [optimized=" + optimized + ", optimizing=" + optimizing + ", numberOfSegments="
				+ numberOfSegments + "]";
	}
}
