/*
 * Client for a remote data service over HTTP. Each public method builds a URL under "data/" with
 * constructURL, attaches a JSON body with setContentBody where one is needed, sends it through
 * executeMethod, and turns an unsuccessful Response into a WhereoilException with a call-specific
 * code. The catch blocks log the request parameters and rethrow the same exception. Java's precise
 * rethrow keeps the declared checked type at WhereoilException. registerEntities also reads and
 * updates a static backpressure delay shared by every instance in the JVM. iterate hands paging to
 * DataServiceRemoteIterator, which calls back into this client.
 */
package com.ralrono.rest.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.dataservice.TotalCount;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.http.DeleteMethod;
import com.ralrono.rest.permission.Permission;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;

public class DataServiceRemote extends SequenceServiceRemote {

	/**
	 * Milliseconds added to the delay on each backpressure error, and removed after each quiet
	 * minute.
	 */
	private static final int DELAY_STEP = 10;
	/**
	 * Static, so all instances share one sleep time, in milliseconds, that registerEntities
	 * applies before each request.
	 */
	private static final AtomicInteger delay = new AtomicInteger(0);
	/**
	 * Epoch millis of the last change to delay; -1 means it has never been raised, which keeps the
	 * decay check from running.
	 */
	private static final AtomicLong lastDelayModification = new AtomicLong(-1);

	public DataServiceRemote(String serviceURL) {
		this(serviceURL, null, null);
	}

	public DataServiceRemote(String serviceURL, String username, String password) {
		this(serviceURL, username, password, null);
	}

	public DataServiceRemote(String serviceURL, String username, String password, String pretendAs) {
		super(serviceURL,username, password, pretendAs);
	}

	/**
	 * Posts to data/{namespace}/{searchId}/cancel with no body. An unsuccessful response becomes
	 * DSR_RGS_02, the same code used by closeScroll, refresh, saveContent and registerEntities.
	 */
	public void cancelSearch(String namespace,  String searchId) throws WhereoilException {
		HttpPost post = new HttpPost(constructURL("data/" + namespace + "/" + searchId + "/cancel"));
		try {
			Response response = executeMethod(post);
			if (!response.success)
				throw new WhereoilException("DSR_RGS_02", response.errorMessage);
		} catch (Exception e) {
			// The log line carries the ids, because the rethrown exception may hold only the
			// server message.
			LOG.error("Exception attempting to cancel searchId:  " + searchId + " for namespace: " + namespace);
			throw e;
		}
	}

	public void closeScroll(String namespace, String scrollId) throws WhereoilException {
		HttpPost post = new HttpPost(constructURL("data/" + namespace + "/" + scrollId + "/closeScroll"));
		try {
			Response response = executeMethod(post);
			if (!response.success)
				throw new WhereoilException("DSR_RGS_02", response.errorMessage);
		} catch (Exception e) {
			LOG.error("Exception attempting to close scrollId:  " + scrollId + " for namespace: " + namespace);
			throw e;
		}
	}
	public void refresh(String namespace) throws WhereoilException {
		HttpPost post = new HttpPost(constructURL("data/" + namespace + "/refresh"));
		try {
			Response response = executeMethod(post);
			if (!response.success)
				throw new WhereoilException("DSR_RGS_02", response.errorMessage);
		} catch (Exception e) {
			LOG.error("Exception attempting to refresh namespace: " + namespace);
			throw e;
		}
	}

	/**
	 * The request body is the serialized batchUpdate. Failures log the whole batch again as JSON.
	 */
	public void batchUpdate(String namespace, String metaClass, BatchUpdate batchUpdate) throws WhereoilException {
		HttpPost post = new HttpPost(constructURL("data/" + namespace + "/" + metaClass + "/batchUpdate"));
		try {
			setContentBody(post, batchUpdate);
			Response response = executeMethod(post);
			if (!response.success)
				throw new WhereoilException("DSR_BTCH_01", response.errorMessage);
		} catch (Exception e) {
			LOG.error("Exception attempting to execute batch update metaclass: " + metaClass + " namespace: " + namespace +
					" batchUpdate: " + JsonUtil.toJson(batchUpdate));
			throw e;
		}
	}

	public String getContent(String namespace, String metaClass, String uri) throws WhereoilException {
		HttpGet get = new HttpGet(constructURL("data/" + namespace + "/" + metaClass + "/" + uri + "/content"));
		try {
			Response response = executeMethod(get);
			if (!response.success) {
				throw new WhereoilException("DSR_SEARCH_03", "Failed to get the content:" + response.errorMessage);
			}
			try {
				// The body is parsed as a JSON string, so the server must send a quoted JSON
				// value, not raw text. Parse errors reuse the code DSR_SEARCH_03.
				return JsonUtil.toPojo(response.responseContent, String.class);
			} catch (Exception ex) {
				throw new WhereoilException("DSR_SEARCH_03", "Failed to get the content:", ex);
			}
		} catch (Exception e) {
			LOG.error("Exception attempting to getContent for metaclass: " + metaClass + " namespace: " + namespace +
					" uri: " + uri);
			throw e;
		}
	}

	public boolean saveContent(String namespace, String metaClass, String uri, InputStream contentInputStream) throws WhereoilException {
		HttpPost post = new HttpPost(constructURL("data/" + namespace + "/" + metaClass  + "/" + uri + "/content"));
		try {
			// InputStreamEntity reads the caller's stream while sending and cannot be replayed.
			// That is why this call uses executeNonRetriableMethod instead of executeMethod.
			post.setEntity(new InputStreamEntity(contentInputStream));
			Response response = executeNonRetriableMethod(post, true);
			if (!response.success)
				throw new WhereoilException("DSR_RGS_02", response.errorMessage);
			// Gives true only when the body is exactly "true"; any other successful body gives
			// false.
			return "true".equals(response.responseContent);
		} catch (Exception e) {
			LOG.error("Exception attempting to saveContent for : " + metaClass + " namespace: " + namespace +
					" uri: " + uri);
			throw e;
		}
	}

	public void registerEntities(String namespace, MetaDomain... metaDomains) throws WhereoilException {
		registerEntities(namespace, false, metaDomains);
	}

	public void registerEntities(String namespace, boolean refresh, MetaDomain... metaDomains) throws WhereoilException {
		// A null or empty varargs array sends no request.
		if (metaDomains != null && metaDomains.length > 0)
			registerEntities(namespace, Arrays.asList(metaDomains), refresh);
	}

	public void registerEntities(String namespace, Collection<MetaDomain> metaDomains) throws WhereoilException {
		registerEntities(namespace, metaDomains, false);
	}

	public void registerEntities(String namespace, Collection<MetaDomain> metaDomains, boolean refresh) throws WhereoilException{
		// The refresh flag goes on after constructURL, as a raw query parameter.
		HttpPost post = new HttpPost(constructURL("data/" + namespace) + "?refresh=" + refresh);
		try {
			setContentBody(post, metaDomains);

			// Lower the backpressure delay again once it has not been raised for a minute
			if (delay.get() > 0 && lastDelayModification.get() != -1 &&
					((System.currentTimeMillis() - lastDelayModification.get()) > 60000L)) {
				// Example: delay 30 ms, last raised 70 s ago, so this call drops it to 20 ms.
				// Resetting the timestamp means a further minute must pass before it drops to 10
				// ms.
				delay.updateAndGet(d -> Math.max(d - DELAY_STEP, 0));
				lastDelayModification.set(System.currentTimeMillis());
			}

			try {
				// Every registration sleeps while delay is above zero. On interrupt the flag is
				// restored and the request goes ahead without waiting out the delay.
				Thread.sleep(delay.get());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			Response response = null;
			try {
				response = executeMethod(post);
			} catch (WhereoilException e) {
				// Only the error code DATA_18 triggers backpressure handling. The delay rises by
				// DELAY_STEP, say from 0 to 10 ms, then the same request is sent once more. A
				// second failure propagates unchanged.
				if("DATA_18".equals(e.getCode())) {
					delay.addAndGet(DELAY_STEP);
					lastDelayModification.set(System.currentTimeMillis());
					LOG.warn("Backpressure issue detected, adding delay to safe the server. Delay: " + delay + " ms");
					try {
						Thread.sleep(delay.get());
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
					}
					response = executeMethod(post);
				} else {
					throw e;
				}
			}
			// response is set here, because every path that does not set it throws first.
			if (!response.success)
				throw new WhereoilException("DSR_RGS_02", response.errorMessage);
		} catch (Exception e) {
			LOG.error("Exception attempting to register entities. Namespace: " + namespace + " metaDomains: " +
					JsonUtil.toJson(metaDomains));
			throw e;
		}
	}

	/**
	 * Same delete as deleteEntities, except deleteFiles is false.
	 */
	public void deleteMetadataEntities(String namespace, Query query, boolean refresh) throws WhereoilException {
		deleteWithQuery(namespace, query, false, refresh);
	}

	public void deleteEntities(String namespace, Query query, boolean refresh) throws WhereoilException {
		deleteWithQuery(namespace, query, true, refresh);
	}

	private void deleteWithQuery(String namespace, Query query, boolean deleteFiles, boolean refresh) throws WhereoilException {
		try {
			String json = JsonUtil.toJson(query);
			// The query is sent as a JSON body on a DELETE, with both flags as query parameters.
			DeleteMethod delete = new DeleteMethod(constructURL("data/" + namespace) + "?deleteFiles=" + deleteFiles + "&refresh=" + refresh, json);
			Response response = executeMethod(delete);

			if (!response.success) {
				throw new WhereoilException("DSR_DELETE_02", response.errorMessage);
			}
		} catch (Exception e) {
			LOG.error("Exception attempting to delete with query. Namespace: " + namespace + " deleteFiles: " +
					deleteFiles + " refresh: " + refresh + " query: " + JsonUtil.toJson(query));
			throw e;
		}
	}

	public void iterate(String namespace, SearchRequest sr, Consumer<MetaDomain> consumer) throws WhereoilException {
		// Defaults the iterator buffer to 500.
		iterate(namespace, sr, consumer, 500);
	}

	public void iterate(String namespace, SearchRequest sr, Consumer<MetaDomain> consumer, int bufferSize) throws WhereoilException {
		// try-with-resources closes the iterator even when the consumer or the iterator throws.
		try (DataServiceRemoteIterator it = new DataServiceRemoteIterator(this, sr, bufferSize, namespace)) {
			while(it.hasNext()) {
				try {
					consumer.accept(it.next());
				} catch (RuntimeException ex) {
					// A RuntimeException wrapping a WhereoilException, from the iterator or the
					// consumer, is unwrapped so callers get the checked exception. Other runtime
					// exceptions pass through.
					if(ex.getCause() instanceof WhereoilException)
						throw (WhereoilException)ex.getCause();
					throw ex;
				}
			}
		}
	}

	public Optional<MetaDomain> searchOne(String namespace, Query query) throws WhereoilException {
		SearchRequest sr = new SearchRequest(query);
		// Asks only for the first hit: offset 0, count 1.
		sr.setPagination(new Pagination(0, 1));
		return searchOne(namespace, sr);
	}

	public Optional<MetaDomain> searchOne(String namespace, SearchRequest searchRequest) throws WhereoilException {
		// Mutates the caller's request. An existing pagination keeps its offset, but its count is
		// forced to 1.
		if(searchRequest.getPagination() == null)
			searchRequest.setPagination(new Pagination(0, 1));
		else
			searchRequest.getPagination().setCount(1);
		DefaultQueryResults<MetaDomain> queryResults = this.search(namespace, searchRequest);
		// Empty unless exactly one entity came back. A response with more entities than asked for
		// also gives empty.
		return queryResults.getEntities().size() == 1 ? Optional.of(queryResults.getEntities().get(0)) : Optional.empty();
	}

	public DefaultQueryResults<MetaDomain> search(String namespace, SearchRequest searchRequest) throws WhereoilException {
		HttpPost postMethod = new HttpPost(constructURL("data/" + namespace + "/_search"));
		try {
			setContentBody(postMethod, searchRequest);
			Response response = executeMethod(postMethod);
			if (!response.success) {
				throw new WhereoilException("DSR_SEARCH_03", "Failed to execute search request:" + response.errorMessage);
			}

			try {
				DefaultQueryResults<MetaDomain> result = JsonUtil.toPojo(response.responseContent, new TypeReference<DefaultQueryResults<MetaDomain>>(){});
				// Results are post-processed by convert only for plain searches. Unique-terms and
				// grouped results come back as parsed.
				if(StringUtils.isBlank(searchRequest.getUniqueTermsPropName()) && searchRequest.getGroup() == null) {
					return convert(namespace, result);
				} else {
					return result;
				}
			} catch (Exception e) {
				// Errors from both parsing and convert end up as DSR_SEARCH_02.
				throw new WhereoilException("DSR_SEARCH_02", "Failed to parse response data", e);
			}
		} catch (Exception e) {
			LOG.error("Exception attempting to search. Namespace: " + namespace + " searchRequest: " + JsonUtil.toJson(searchRequest));
			throw e;
		}
	}

	public void patchEntities(String namespace, Collection<MetaDomain> metaDomains) throws WhereoilException {
		// Defaults refresh to true, unlike registerEntities, which defaults to false.
		patchEntities(namespace, metaDomains, true);
	}

	public void patchEntities(String namespace, Collection<MetaDomain> metaDomains, boolean refresh) throws WhereoilException {
		// Patch and upsert share one PUT. force=false leaves the force parameter off the URL.
		_patchEntities(namespace, metaDomains, refresh, false);
	}

	public void upsertEntities(String namespace, Collection<MetaDomain> metaDomains) throws WhereoilException {
		upsertEntities(namespace, metaDomains, true);
	}

	public void upsertEntities(String namespace, Collection<MetaDomain> metaDomains, boolean refresh) throws WhereoilException {
		_patchEntities(namespace, metaDomains, refresh, true);
	}

	private void _patchEntities(String namespace, Collection<MetaDomain> metaDomains, boolean refresh, boolean force) throws WhereoilException{
		String url = constructURL("data/" + namespace) + "?refresh=" + refresh;
		if(force)
			url = url + "&force=true";
		HttpPut put = new HttpPut(url);
		try {
			setContentBody(put, metaDomains);
			Response response = executeMethod(put);
			// This exception carries only the server message, with no DSR code.
			if (!response.success)
				throw new WhereoilException(response.errorMessage);
		} catch (Exception e) {
			LOG.error("Exception attempting to patch. Namespace: " + namespace + " refresh: " +
					refresh + " metaDomains: " + JsonUtil.toJson(metaDomains));
			throw e;
		}
	}

	/**
	 * Posts the search request to data/{namespace}/totalCount and parses one TotalCount from the
	 * body. Request failures give DSR_TOTAL_COUNT_03, parse failures DSR_TOTAL_COUNT_02.
	 */
	public TotalCount getTotalCount(String namespace, SearchRequest searchRequest) throws WhereoilException {
		HttpPost postMethod = new HttpPost(constructURL("data/" + namespace + "/totalCount"));
		try {
			setContentBody(postMethod, searchRequest);
			Response response = executeMethod(postMethod);
			if (!response.success) {
				throw new WhereoilException("DSR_TOTAL_COUNT_03", "Failed to execute search request:" + response.errorMessage);
			}

			try {
				return JsonUtil.toPojo(response.responseContent, TotalCount.class);
			} catch (Exception e) {
				throw new WhereoilException("DSR_TOTAL_COUNT_02", "Failed to parse response data", e);
			}
		} catch (Exception e) {
			LOG.error("Exception attempting to get totalCount. Namespace: " + namespace + " searchRequest: " + JsonUtil.toJson(searchRequest));
			throw e;
		}
	}

	public List<TotalCount> getGlobalCount(SearchRequest searchRequest, String... ns) throws WhereoilException {
		// Sends no permission parameter.
		return getGlobalCount(searchRequest, null, ns);
	}

	public List<TotalCount> getGlobalCount(SearchRequest searchRequest, Permission permission, String... ns) throws WhereoilException {
		try {
			// Example: ns {"a","b"} with a permission P gives "?ns=a&ns=b&permission=P". No
			// namespaces gives "?permission=P", and neither gives an empty string. Values are
			// appended as given, and permission uses its toString.
			String queryString = "";
			if(!ArrayUtils.isEmpty(ns))
				queryString = "?" + Arrays.stream(ns).map(n -> "ns=" + n).collect(Collectors.joining("&"));

			if(permission != null)
				queryString = queryString + (StringUtils.isBlank(queryString) ? ("?permission=" + permission) : ("&permission=" + permission));

			// The URL has no namespace segment, since the namespaces travel as repeated ns
			// parameters.
			HttpPost postMethod = new HttpPost(constructURL("data/totalCount") + queryString);
			setContentBody(postMethod, searchRequest);
			Response response = executeMethod(postMethod);
			if (!response.success) {
				throw new WhereoilException("DSR_TOTAL_COUNT_03", "Failed to execute search request:" + response.errorMessage);
			}

			try {
				// Returns the server's list of counts, parsed through a TypeReference.
				return JsonUtil.toPojo(response.responseContent, new TypeReference<List<TotalCount>>(){});
			} catch (Exception e) {
				throw new WhereoilException("DSR_TOTAL_COUNT_02", "Failed to parse response data", e);
			}
		} catch (Exception e) {
			// Unlike the other catch blocks, this log omits the search request and records the
			// permission and namespaces as JSON.
			LOG.error("Exception attempting to get globalCount. Permission: " + JsonUtil.toJson(permission) +
					" Namespaces: " + JsonUtil.toJson(ns));
			throw e;
		}
	}
}
