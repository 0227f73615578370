/*
 * Exposes content indexing to callers. It builds one OkHttpClient whose read timeout in seconds
 * comes from the config. It fetches the extension-to-reader-version map from the indexing service
 * on first use and caches it. Single-domain calls go to a shared ContentIndex, with
 * WhereoilException rewrapped as ContentIndexException, while indexMultithreaded hands a
 * GlobalContext to LoadBalancer. buildPredefinedRequest uses the same map to select domains that
 * still need indexing.
 */
package com.ralrono.rest.webtool.content.index.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.utils.json.JsonUtil;
import com.ralrono.rest.webtool.content.index.ContentIndexConfig;
import com.ralrono.rest.webtool.content.index.ContentIndexException;
import com.ralrono.rest.webtool.content.index.ContentIndexService;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class ContentIndexServiceImpl implements ContentIndexService {

	private final OkHttpClient okHttpClient;
	private final ContentIndexConfig config;
	/**
	 * Null until the first successful fetch. A failed fetch leaves it null, so the next call tries
	 * again.
	 */
	private Map<String, String> extensionToReaderVersion;

	private final ContentIndex contentIndex = new ContentIndex();

	public ContentIndexServiceImpl(final ContentIndexConfig contentIndexConfig) {
		this.config = contentIndexConfig;
		this.okHttpClient = new OkHttpClient.Builder()
				.readTimeout(contentIndexConfig.getHttpClientTimeout(), TimeUnit.SECONDS).build();
	}

	@Override
	public Map<String, String> getExtensionToReaderVersions() throws ContentIndexException {
		if (extensionToReaderVersion == null) {
			final Request request = new Request.Builder()
					.url(config.getContentIndexingUrl() + "services/config").get()
					.header("ticket", config.getTicket()).build();

			try (Response response = okHttpClient.newCall(request).execute()) {
				// The generic Exception is caught just below, so HTTP failures and JSON parsing
				// failures both surface as ContentIndexException carrying the message.
				if (!response.isSuccessful() || response.body() == null) {
					throw new Exception(
							"Couldn't get the list of extensions support by WCS. "
									+ "Response code: " + response.code() + " and message: "
									+ response.message() + " . Exiting...");
				}
				this.extensionToReaderVersion = JsonUtil.toPojo(response.body().string(), new TypeReference<Map<String, String>>() {});
			} catch (Exception e) {
				throw new ContentIndexException(e.getMessage(), e);
			}

		}

		return extensionToReaderVersion;
	}


	@Override
	public void indexMultithreaded() throws ContentIndexException {
		// The config is checked before the reader versions are fetched, so a bad multithreading
		// config fails without a network call.
		config.verifyForMultithreadingUse();

		final GlobalContext globalContext = new GlobalContext(okHttpClient, getExtensionToReaderVersions(), config);
		// run() is invoked directly, so it executes on the calling thread.
		new LoadBalancer(globalContext).run();
	}

	@Override
	public boolean indexMetaDomain(InputStream is, MetaDomain metaDomainToIndex)
			throws ContentIndexException {
		try {
			return contentIndex.indexMetaDomain(is, metaDomainToIndex, getExtensionToReaderVersions(), okHttpClient,
					config);
		} catch (WhereoilException e) {
			throw new ContentIndexException(e.getMessage(), e);
		}
	}

	@Override
	public boolean indexMetaDomain(MetaDomain metaDomainToIndex)
			throws ContentIndexException {
		try {
			return contentIndex.indexMetaDomainUsingDownloadService(metaDomainToIndex, getExtensionToReaderVersions(), okHttpClient,
					config);
		} catch (WhereoilException e) {
			throw new ContentIndexException(e.getMessage(), e);
		}
	}

	@Override
	public boolean indexMetaDomain(String extension, Path file, MetaDomain metaDomainToIndex)
			throws ContentIndexException {
		try {
			return contentIndex.indexMetaDomain(extension, file, metaDomainToIndex, getExtensionToReaderVersions(), okHttpClient,
					config);
		} catch (WhereoilException e) {
			throw new ContentIndexException(e.getMessage(), e);
		}

	}

	@Override
	public boolean indexMetaDomain(Path file, MetaDomain metaDomainToIndex)
			throws ContentIndexException {
		try {
			return contentIndex.indexMetaDomain(file, metaDomainToIndex, getExtensionToReaderVersions(), okHttpClient,
					config);
		} catch (WhereoilException e) {
			throw new ContentIndexException(e.getMessage(), e);
		}
	}

	/**
	 * Builds a query for size > 0 AND (an OR across the allowed extensions of: format matches,
	 * optional size cap, and either the reader version differs or the domain is not marked
	 * processed). From that it excludes small images and, for kbox namespaces, the WellLogCurve
	 * and Folder classes. The result is sorted by size ascending.
	 */
	@Override
	public SearchRequest buildPredefinedRequest(
			final Map<String, Long> extensionMaxSize,
			final long defaultMaxSizeLimit,
			final boolean limitByFileSize,
			String namespace,
			final Set<String> extensionsToProcess,
			final Set<String> extensionsToIgnore) throws ContentIndexException {
		
		// A blank namespace falls back to kbox, which also turns on the class exclusions near the
		// end.
		if (StringUtils.isBlank(namespace)) {
			namespace = "kbox";
		}

		// limits are given in megabytes, converted to bytes
		final Map<String, Long> maxFileSizes = getExtensionToReaderVersions().keySet().stream()
				.map(ext -> ImmutablePair.of(ext, extensionMaxSize.getOrDefault(ext, defaultMaxSizeLimit)))
				.map(pair -> ImmutablePair.of(pair.getLeft(), pair.getRight() * 1024 * 1024))
				.collect(Collectors.toMap(ImmutablePair::getLeft, ImmutablePair::getRight));

		final SearchRequest sr = new SearchRequest();

		sr.setPagination(new Pagination(0, 0, "kmeta:Size", Pagination.Direction.ASC));

		sr.getQuery().gt("kmeta:Size", 0);

		final Query mainQuery = sr.getQuery();
		
		extensionToReaderVersion.forEach((k, v) -> {
			if (processExtension(k, extensionsToProcess, extensionsToIgnore)) {
				
				final Query extensionBasedQuery = new Query();
				extensionBasedQuery.eq("kmeta:Format", StringUtils.upperCase(k));

				// With limitByFileSize false, an extension clause has no upper size bound.
				if (limitByFileSize && maxFileSizes.containsKey(k)) {
					extensionBasedQuery.le("kmeta:Size", maxFileSizes.get(k));
				}
				
				// The two branches are each a NOT, so a domain matches when its stored reader
				// version differs from v or it is not flagged as processed.
				final Query orNotQueryOne = new Query();
				final Query orNotQueryTwo = new Query();
				extensionBasedQuery.getOr().add(orNotQueryOne);
				extensionBasedQuery.getOr().add(orNotQueryTwo);

				orNotQueryOne.getNot().add(new Query().eq("kmeta:sysContentReaderVersion", v));
				orNotQueryTwo.getNot().add(new Query().eq("kmeta:sysContentProcessed", true));
				
				mainQuery.getOr().add(extensionBasedQuery);
			}
		});
		
		// Sizes here are compared with kmeta:Size in the same units as the byte limits above. For
		// example, a PNG of size 15000 is excluded and one of 25000 stays.
		excludeBySize(mainQuery, extensionsToProcess, "png", 20000);
		excludeBySize(mainQuery, extensionsToProcess, "jpg", 4000);
		excludeBySize(mainQuery, extensionsToProcess, "jpeg", 4000);
		excludeBySize(mainQuery, extensionsToProcess, "gif", 4000);
		excludeBySize(mainQuery, extensionsToProcess, "giff", 4000);

		excludeBySize(mainQuery, extensionsToProcess, "bmp", 20000);

		if (namespace.startsWith("kbox")) {
			sr.getQuery().not(new Query().clas(namespace + ":WellLogCurve"));
			sr.getQuery().not(new Query().clas(namespace + ":Folder"));
		}
		
		return sr;
	}
	
	/**
	 * The ignore set wins over the process set. A null or empty process set allows every
	 * extension.
	 */
	private boolean processExtension(
			final String ext,
			final Set<String> extensionsToProcess,
			final Set<String> extensionsToIgnore) {
		if (extensionsToIgnore != null && extensionsToIgnore.contains(ext)) {
			return false;
		}
		if (extensionsToProcess != null && !extensionsToProcess.isEmpty() && !extensionsToProcess.contains(ext)) {
			return false;
		}
		
		return true;
	}
	
	private void excludeBySize(final Query q, final Set<String> extensionsToProcess,
			final String extension, final long size) {
		// The ignore set is not consulted here, so an exclusion is added even for an ignored
		// extension unless a non-empty process set leaves that extension out.
		if (extensionsToProcess == null || extensionsToProcess.isEmpty()
				|| extensionsToProcess.contains(extension)) {
			q.not(new Query().eq("kmeta:Format", StringUtils.upperCase(extension))
					.le("kmeta:Size", size));
		}
	}

}
