package com.ralrono.rest.webtool.content.index;

import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

/**
 * Indexing operations. Every method reports WRS or indexer failures as the checked
 * ContentIndexException.
 */
public interface ContentIndexService {

  /**
   * Get extensions of the installed readers with their versions.
   *
   * @throws ContentIndexException in case of problems in connection with the WRS service or with the Indexer
   */
  Map<String, String> getExtensionToReaderVersions() throws ContentIndexException;

  /**
   * An indexer specific search method.
   * Returns SearchRequest that is used for getting documents that are already indexed.
   *
   * @throws ContentIndexException in case of problems in connection with the WRS service or with the Indexer
   */
  @Deprecated
  SearchRequest buildPredefinedRequest(Map<String, Long> extensionMaxSize, long defaultMaxSizeLimit, boolean limitByFileSize, String namespace, Set<String> extensionsToProcess, Set<String> extensionsToIgnore) throws ContentIndexException;

  /**
   * Runs multithreaded indexing.
   *
   * @throws ContentIndexException in case of problems in connection with the WRS service or with the Indexer
   */
  void indexMultithreaded() throws ContentIndexException;

  /**
   * Indexes a single MetaDomain
   *
   * @return true - if the document could be indexed. false - if the MetaDomain should be retried later
   * @throws ContentIndexException in case of problems in connection with the WRS service or with the Indexer
   */
  boolean indexMetaDomain(MetaDomain metaDomain) throws ContentIndexException;

  /**
   * Variant given the file to index. The boolean has the same meaning as in
   * indexMetaDomain(MetaDomain): false means retry later.
   */
  boolean indexMetaDomain(Path file, MetaDomain metaDomain) throws ContentIndexException;

  /**
   * Variant given the file's extension and path. The return value has the same meaning as
   * above.
   */
  boolean indexMetaDomain(String extension, Path file, MetaDomain metaDomain) throws ContentIndexException;

  /**
   * Variant that reads content from the given stream. The return value has the same meaning as
   * above.
   */
  boolean indexMetaDomain(InputStream stream, MetaDomain metaDomain) throws ContentIndexException;
}
