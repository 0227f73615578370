/*
 * Reads every result of a data-service search as a Java Stream or a Reactor Flux. The blocking
 * paths scroll pages of 1000 through the injected DataServiceRemote, one request per slice when
 * sliced. The reactive paths talk HTTP directly: relogin trades credentials for a ticket,
 * getNamespace loads the schema, and doSearch posts the scroll search page after page. Each
 * entity's properties are coerced to the datatypes its metaclass declares before it is emitted.
 * The two static caches are shared by all callers and threads, and the metaclass cache is filled
 * as a side effect of loading a namespace.
 */
package com.ralrono.rest.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.Scroll;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.ksearch.ralrono.schema.VocabularyKmeta;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.utils.json.JsonUtil;
import com.ralrono.util.KDateUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class DataUtils {
    private static final Logger LOG = LoggerFactory.getLogger(DataUtils.class);
    /**
     * Keyed by the namespace string the caller asked for; an entry is dropped ten minutes after
     * its last read or write.
     */
    private static final Cache<String, Namespace> nsCache = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();
    /**
     * Keyed as "namespaceName/className", so the same class name in two namespaces gives two
     * entries.
     */
    private static final Cache<String, MetaClass> mcCache = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();

    private DataUtils() {
    }

    /**
     * Wraps the query in a SearchRequest and reads it by scrolling, without slicing.
     */
    public static Stream<MetaDomain> stream(String namespace, Query query, DataServiceRemote dataService) {
        return stream(namespace, new SearchRequest(query), dataService);
    }

    /**
     * Replaces the scroll settings of the caller's request with a plain scroll and pages through
     * the results 1000 at a time. The stream is sequential.
     */
    public static Stream<MetaDomain> stream(String namespace, SearchRequest sr, DataServiceRemote dataService) {
        try (DataServiceRemoteIterator it
                     = new DataServiceRemoteIterator(dataService,
                sr.setScrollObj(new Scroll().setScroll(true)),
                1000,
                namespace)) {
            // The lambda hands out the same iterator on every call, so the results can be walked
            // only once.
            Iterable<MetaDomain> iterable = () -> it;
            return StreamSupport.stream(iterable.spliterator(), false);
        }
    }

    /**
     * Uses four slices.
     */
    @Deprecated
    public static Stream<MetaDomain> parallelStream(String namespace, SearchRequest sr, DataServiceRemote dataService) {
        return parallelStream(namespace, sr, dataService, 4);
    }

    /**
     * Uses four slices.
     */
    @Deprecated
    public static Stream<MetaDomain> parallelStream(String namespace, Query query, DataServiceRemote dataService) {
        return parallelStream(namespace, new SearchRequest(query), dataService, 4);
    }

    /**
     * Builds one request clone per slice and streams them together; results from different slices
     * come out interleaved in no fixed order.
     */
    @Deprecated
    public static Stream<MetaDomain> parallelStream(String namespace, SearchRequest sr, DataServiceRemote dataService, int numThreads) {
        // One clone per slice, so slices do not share scroll state. Exhausted slices are removed
        // by the search tasks while a round iterates the list, hence the copy-on-write list.
        final List<SearchRequest> searchRequests =
                IntStream.range(0, numThreads).mapToObj(i -> sr.clone()).collect(Collectors.toCollection(CopyOnWriteArrayList::new));

        // Itr gives each clone its slice number and a page size of 1000.
        Itr it = new Itr(dataService,
                searchRequests,
                namespace,
                1000
        );
        Iterable<MetaDomain> iterable = () -> it;

        return StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * Buffers entities fetched from all live slices. When the buffer is empty, hasNext fetches one
     * more page for each slice in parallel. Slices whose page comes back empty are dropped, and
     * iteration ends when none remain.
     */
    private static class Itr implements Iterator<MetaDomain> {
        private final DataServiceRemote dataService;
        private final List<SearchRequest> searchRequests;
        private final Queue<MetaDomain> resources = new ConcurrentLinkedQueue<>();
        private final String namespace;

        /**
         * Mutates the given requests in place, and the list itself is later shrunk by hasNext, so
         * the caller must not reuse it.
         */
        private Itr(DataServiceRemote dataService, List<SearchRequest> searchRequests, String namespace, int pageSize) {
            this.dataService = dataService;
            this.searchRequests = searchRequests;
            this.namespace = namespace;
            // The slice count is the list size at construction. With 4 requests, request i gets
            // slice i of 4, for slices 0 to 3.
            final int numThreads = searchRequests.size();

            for (int i = 0; i < numThreads; i++) {
                searchRequests.get(i)
                        .setScrollObj(new Scroll().setScroll(true).setSlice(i).setSliceCount(numThreads))
                        .getPagination().setCount(pageSize);
            }
        }

        @Override
        public boolean hasNext() {
            // A non-empty buffer is served first; a new round of requests is sent only once every
            // buffered entity has been taken.
            if (!resources.isEmpty()) {
                return true;
            }

            final List<CompletableFuture<Void>> futures = new ArrayList<>();

            // The copy-on-write list lets tasks remove their own request while this loop is still
            // walking a snapshot of it.
            for (SearchRequest searchRequest : searchRequests) {
                // Runs on the common fork-join pool, since no executor is passed.
                CompletableFuture<Void> f = CompletableFuture.runAsync(() -> {
                    try {
                        final DefaultQueryResults<MetaDomain> qr = dataService.search(namespace, searchRequest);
                        final List<MetaDomain> entities = qr.getEntities();
                        // An empty page means this slice is exhausted, so it takes no part in
                        // later rounds.
                        if (entities.isEmpty()) {
                            searchRequests.remove(searchRequest);
                        } else {
                            // Stores the returned scroll id so the next round continues this slice
                            // where it stopped.
                            searchRequest.getScrollObj().setScrollId(qr.getScrollId());
                        }
                        // Adding an empty list is harmless, so this runs for both branches.
                        resources.addAll(entities);
                    } catch (WhereoilException ex) {
                        // Wrapped because the lambda cannot throw checked exceptions; join then
                        // surfaces it as a CompletionException from hasNext.
                        throw new RuntimeException("An error occurred while iterating", ex);
                    }
                });
                futures.add(f);
            }

            // Blocks until every slice of this round has answered. With no slices left, allOf of
            // nothing completes at once and false follows.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            // False only when every request in the round returned nothing.
            return !resources.isEmpty();
        }

        @Override
        public MetaDomain next() {
            // Relies on hasNext having been called first; on an empty buffer poll yields null
            // rather than throwing.
            return resources.poll();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Logs in with username and password and emits the ticket string that authenticates later
     * requests.
     */
    private static Mono<String> relogin(@Nonnull String wrsUrl,
                                        String token,
                                        String username,
                                        String password,
                                        OkHttpClient httpClient) {

        // Posts a JSON body with the keys "userName" and "password" to the login endpoint under
        // the normalized base URL.
        Request request = new Request.Builder()
                .url(HttpUrl.parse(normalize(wrsUrl)).resolve("security/auth/login.json"))
                .addHeader("ralrono.security.token", token)
                .post(RequestBody.create(MediaType.parse("application/json"), JsonUtil.toJson(ImmutableMap.of("userName", username, "password", password))))
                .build();

        // Mono.create runs this lambda on each subscription, so every subscriber sends its own
        // login request.
        return Mono.create(sink -> httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sink.error(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The reply is read as a flat map of strings; any parse failure is reported to
                    // the sink by the catch below.
                    Map<String, String> map = JsonUtil.toPojo(response.body().string(), new TypeReference<Map<String, String>>() {
                    });
                    // A response without a "ticket" field is a failed login and ends the Mono with
                    // an error, so no subscriber waits for a ticket that never comes.
                    if (map.get("ticket") == null)
                        throw new WhereoilException("DSR_LOGIN_01", "Login failed: " + map);
                    sink.success(map.get("ticket"));
                } catch (Exception e) {
                    sink.error(e);
                }
            }
        }));
    }

    /**
     * Emits the namespace schema, from the cache when present. Otherwise it loads the schema over
     * HTTP with the token and ticket headers.
     */
    private static Mono<Namespace> getNamespace(String namespace,
                                        String wrsUrl,
                                        String token,
                                        String ticket,
                                        OkHttpClient httpClient) {

        // A cache hit answers without any HTTP call and without checking the ticket.
        Namespace ns = nsCache.getIfPresent(namespace);

        if (ns != null) {
            return Mono.just(ns);
        }

        // The request is built and sent only when the Mono is subscribed to.
        return Mono.create(sink -> {
            Request request = new Request.Builder()
                    .url(HttpUrl.parse(normalize(wrsUrl)).resolve("schema/nsp/" + namespace + ".json"))
                    .addHeader("ralrono.security.token", token)
                    .addHeader("ticket", ticket)
                    .get()
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sink.error(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        Namespace ns = JsonUtil.toPojo(response.body().string(), Namespace.class);
                        // Both caches are filled before the namespace is emitted, so a later
                        // getMetaClass finds its classes.
                        nsCache.put(namespace, ns);
                        // Fills the metaclass cache as well, keyed by namespace and class name.
                        ns.getClasses().forEach(mc -> mcCache.put(ns.getName() + "/" + mc.getName(), mc));
                        sink.success(ns);
                    } catch (Exception e) {
                        sink.error(e);
                    }
                }
            });
        });
    }

    /**
     * Resolves a class by name within a namespace, using the cache first.
     */
    private static Mono<MetaClass> getMetaClass(String metaclass, Namespace namespace) {

        // Cached entries can expire after ten minutes without access, so a miss does not mean the
        // class is unknown.
        MetaClass metaClass = mcCache.getIfPresent(namespace.getName() + "/" + metaclass);

        if (metaClass != null) {
            return Mono.just(metaClass);
        }

        namespace.getClasses().forEach(mc -> mcCache.put(namespace.getName() + "/" + mc.getName(), mc));
        // Empty when the namespace has no class of that name. In doSearch an empty result calls no
        // subscriber, so such an entity is silently not emitted.
        return Mono.justOrEmpty(mcCache.getIfPresent(namespace.getName() + "/" + metaclass));
    }

    /**
     * Fetches one page of a scroll search, emits its converted entities, and then enqueues the
     * request for the next page from inside the callback. Pages of one request are therefore
     * fetched one after another, never overlapping. An error with code AUTH_3 triggers a fresh
     * login and a retry of the same page with the new ticket.
     */
    private static void doSearch(FluxSink<MetaDomain> sink,
                                 Namespace namespace,
                                 SearchRequest sr,
                                 String wrsUrl,
                                 String token,
                                 String ticket,
                                 String username,
                                 String password,
                                 OkHttpClient httpClient) {

        // Set again on every page, so each request is a scroll request asking for 1000 entities.
        sr.getScrollObj().setScroll(true);
        sr.getPagination().setCount(1000);

        // The search request, with its current scroll id, is sent as the JSON body.
        Request request = new Request.Builder()
                .url(HttpUrl.parse(normalize(wrsUrl)).resolve("data/" + namespace.getName() + "/_search.json"))
                .addHeader("ralrono.security.token", token)
                .addHeader("ticket", ticket)
                .post(RequestBody.create(MediaType.parse("application/json"), JsonUtil.toJson(sr)))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sink.error(e);
                sink.complete();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // the body can only be read once, keep it for the error handling below
                String body = null;
                try {
                    // Read into a local first so the error branch can still parse the body after
                    // deserialization fails.
                    body = response.body().string();
                    DefaultQueryResults<MetaDomain> res = JsonUtil.toPojo(body, new TypeReference<DefaultQueryResults<MetaDomain>>() {
                    });
                    // The next recursive call sends this id, which moves the scroll forward by one
                    // page.
                    sr.getScrollObj().setScrollId(res.getScrollId());

                    // Each entity is converted against the metaclass named by its own type, so one
                    // page may mix classes.
                    res.getEntities().forEach(d -> getMetaClass(d.getType(), namespace).subscribe(mc -> {
                        try {
                            sink.next(convert(d, mc));
                        } catch (WhereoilException e) {
                            sink.error(e);
                            sink.complete();
                        }
                    }));

                    // A page reporting length zero ends the flux; any other length asks for
                    // another page.
                    if (res.getLength() > 0) {
                        doSearch(sink, namespace, sr, wrsUrl, token, ticket, username, password, httpClient);
                    } else {
                        sink.complete();
                    }
                } catch (Exception e) {
                    try {
                        // The body is tried as an error object. If the body is null or not in that
                        // shape, the inner catch reports the original exception instead.
                        WhereoilException whereoilException = JsonUtil.toPojo(body, WhereoilException.class);
                        if ("AUTH_3".equals(whereoilException.getCode())) {
                            // The new ticket is used only by this chain of requests; other slices
                            // keep their own.
                            relogin(wrsUrl, token, username, password, httpClient)
                                    .subscribe(newTicket -> {
                                        doSearch(sink, namespace, sr, wrsUrl, token, newTicket, username, password, httpClient);
                                    }, sink::error);
                        } else {
                            sink.error(e);
                            sink.complete();
                        }
                    } catch (Exception e1) {
                        sink.error(e);
                        sink.complete();
                    }
                }
            }
        });
    }

    /**
     * Same paging loop as the overload above, but without credentials. Any failure, including an
     * expired ticket, ends the flux with an error.
     */
    private static void doSearch(FluxSink<MetaDomain> sink,
                                 Namespace namespace,
                                 SearchRequest sr,
                                 String wrsUrl,
                                 String token,
                                 String ticket,
                                 OkHttpClient httpClient) {

        sr.getScrollObj().setScroll(true);
        sr.getPagination().setCount(1000);

        Request request = new Request.Builder()
                .url(HttpUrl.parse(normalize(wrsUrl)).resolve("data/" + namespace.getName() + "/_search.json"))
                .addHeader("ralrono.security.token", token)
                .addHeader("ticket", ticket)
                .post(RequestBody.create(MediaType.parse("application/json"), JsonUtil.toJson(sr)))
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sink.error(e);
                sink.complete();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any deserialization or conversion failure lands in the catch below and ends
                    // the flux.
                    DefaultQueryResults<MetaDomain> res = JsonUtil.toPojo(response.body().string(), new TypeReference<DefaultQueryResults<MetaDomain>>() {
                    });
                    sr.getScrollObj().setScrollId(res.getScrollId());

                    res.getEntities().forEach(d -> getMetaClass(d.getType(), namespace).subscribe(mc -> {
                        try {
                            sink.next(convert(d, mc));
                        } catch (WhereoilException e) {
                            sink.error(e);
                            sink.complete();
                        }
                    }));

                    // A page of length zero ends the flux; otherwise the next page is requested
                    // with the updated scroll id.
                    if (res.getLength() > 0) {
                        doSearch(sink, namespace, sr, wrsUrl, token, ticket, httpClient);
                    } else {
                        sink.complete();
                    }
                } catch (Exception e) {
                    sink.error(e);
                    sink.complete();
                }
            }
        });
    }

    /**
     * Coerces each property of the entity in place and returns the same object.
     */
    private static MetaDomain convert(MetaDomain domain, MetaClass metaclass) throws WhereoilException {
        // Iterates over a copy of the key names, so setting properties during the loop does not
        // touch the key set being walked.
        for (String propName : new HashSet<>(domain.getProperties().keySet())) {
            MetaProperty mp = metaclass.getMetaProperty(propName);
            // A property the metaclass does not declare is kept unchanged. Highlight properties
            // ending in ".hlgt" are skipped without a warning.
            if (mp == null) {
                if (propName.endsWith(".hlgt") == false) {
                    LOG.warn("Unknown property " + propName + " from metaClass " + domain.getType());
                }
                continue;
            }
            Object originalValue = domain.getProperty(propName);
            // A conversion failure aborts the whole entity by propagating WhereoilException.
            domain.setProperty(propName, convertProperty(mp, originalValue));
        }
        return domain;
    }

    /**
     * Coerces one value to the datatype of the property; null stays null. The type checks run in
     * order: int, long, boolean, date, double, multi-string, then everything else. The first match
     * wins.
     */
    private static Object convertProperty(MetaProperty metaProperty, Object value) throws WhereoilException {
        if (value != null) {
            try {
                if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_int)) {
                    if (value instanceof Number) {
                        // Numbers are truncated, so 3.9 becomes 3. A string such as "42" is parsed
                        // to 42, a blank string becomes null, and "abc" throws
                        // NumberFormatException, which the outer catch turns into DMC_CONVERT_02.
                        value = ((Number) value).intValue();
                    } else {
                        String s = value.toString();
                        if (StringUtils.isNotBlank(s)) {
                            value = new Integer(s);
                        } else {
                            value = null;
                        }
                    }
                } else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_long)) {
                    if (value instanceof Number) {
                        value = ((Number) value).longValue();
                    } else {
                        String s = value.toString();
                        if (StringUtils.isNotBlank(s)) {
                            value = new Long(s);
                        } else {
                            value = null;
                        }
                    }
                } else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_boolean)) {
                    if (value instanceof Boolean) {
                        // already a Boolean
                    } else {
                        String s = value.toString();
                        if (StringUtils.isNotBlank(s)) {
                            // Accepts only "true" or "false" exactly. Any other text, such as
                            // "TRUE" or "yes", throws IllegalArgumentException, which ends up as
                            // DMC_CONVERT_02.
                            value = BooleanUtils.toBoolean(s, "true", "false");
                        } else {
                            value = null;
                        }
                    }
                } else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_date) || metaProperty.isType(VocabularyKmeta.datatypes.xsd_dateTime)) {
                    if (value instanceof Date) {
                        // already a Date
                    } else {
                        String s = value.toString();
                        if (StringUtils.isNotBlank(s)) {
                            try {
                                // Date and dateTime share one parser; a Date value is kept as it
                                // is.
                                value = KDateUtil.parseDate(s);
                            } catch (ParseException e) {
                                LOG.error("Can't format value '" + s + "' as date for property " + metaProperty.getName());
                                throw new WhereoilException("DMC_CONVERT_DATE_01", e);
                            }
                        } else {
                            value = null;
                        }
                    }
                } else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_double) || metaProperty.isType(VocabularyKmeta.datatypes.xsd_float)) {
                    if (value instanceof Number) {
                        value = ((Number) value).doubleValue();
                    } else {
                        String s = value.toString();
                        if (StringUtils.isNotBlank(s)) {
                            try {
                                // Both double and float properties end up as Double. Parse
                                // failures get the dedicated code DMC_CONVERT_DOUBLE_01 here,
                                // before the outer catch is reached.
                                value = new Double(s);
                            } catch (Exception e) {
                                LOG.error("Can't format value '" + s + "' as double for property " + metaProperty.getName());
                                throw new WhereoilException("DMC_CONVERT_DOUBLE_01", e);
                            }
                        } else {
                            value = null;
                        }
                    }
                } else {
                    // Multi-valued strings end as a String array or null. A list [1, 2] becomes
                    // {"1", "2"}, and an empty list becomes null.
                    if (metaProperty.isType(VocabularyKmeta.datatypes.kmd_string_multiple)) {
                        if (value instanceof List) {
                            List<Object> list = (List<Object>) value;
                            if (!list.isEmpty()) {
                                value = list.stream().map(Object::toString).toArray(String[]::new);
                            } else {
                                value = null;
                            }
                        }
                        if (value == null || value instanceof String[]) {
                            // nothing to convert
                        } else {
                            String s = value.toString();
                            if (StringUtils.isNotBlank(s)) {
                                // Splits a single string on commas. Adjacent commas produce no
                                // empty token, so "a,,b" gives {"a", "b"}. Spaces are kept, so "a,
                                // b" gives {"a", " b"}.
                                value = StringUtils.split(value.toString(), ",");
                            } else {
                                value = null;
                            }
                        }
                    } else {
                        if (value instanceof String) {
                            // already a String
                        } else if (value instanceof List) { // lists are joined into a comma-separated string
                            List<Object> list = (List<Object>) value;
                            if (list.isEmpty()) {
                                value = null;
                            } else {
                                // A list [1, 2] becomes "1,2". A null element makes the joiner
                                // throw NullPointerException, which becomes DMC_CONVERT_02.
                                value = Joiner.on(",").join(list);
                            }
                        } else {
                            // everything else is converted as string
                            value = value.toString();
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Unchecked failures from parsing or casting are rethrown with the property
                // attached. Exceptions already typed as WhereoilException pass through unchanged.
                throw new WhereoilException("DMC_CONVERT_02", "Error converting property " + metaProperty, e);
            }
        }
        return value;
    }

    /**
     * Logs in, loads the namespace, then scrolls through the whole result as one sequential chain
     * of pages. Expired tickets are renewed on the way.
     */
    @Deprecated
    public static Flux<MetaDomain> flux(String namespace,
                                        SearchRequest sr,
                                        String wrsUrl,
                                        String token,
                                        String username,
                                        String password,
                                        OkHttpClient httpClient) {
        // Mutates the caller's request; doSearch sets the same values again on every page.
        sr.getScrollObj().setScroll(true);
        sr.getPagination().setCount(1000);
        // Login comes first because fetching the namespace needs the ticket; the ticket and
        // namespace are passed on together as a pair.
        return relogin(wrsUrl, token, username, password, httpClient)
                .flatMap(ticket -> getNamespace(namespace, wrsUrl, token, ticket, httpClient).map(ns -> ImmutablePair.of(ticket, ns)))
                .flatMapMany(pair -> Flux.create(sink -> {
                    doSearch(sink, pair.getRight(), sr, wrsUrl, token, pair.getLeft(), username, password, httpClient);
                }));
    }

    /**
     * Logs in once, then runs numThreads independent scroll slices concurrently and merges their
     * entities. Entities from different slices come out in no fixed order.
     */
    @Deprecated
    public static Flux<MetaDomain> parallelFlux(String namespace,
                                        SearchRequest sr,
                                        String wrsUrl,
                                        String token,
                                        String username,
                                        String password,
                                        int numThreads,
                                        OkHttpClient httpClient) {
        // The page size is set before cloning so every clone inherits it.
        sr.getPagination().setCount(1000);
        return relogin(wrsUrl, token, username, password, httpClient)
                .flatMap(ticket -> getNamespace(namespace, wrsUrl, token, ticket, httpClient).map(ns -> ImmutablePair.of(ticket, ns)))
                .flatMapMany(pair -> Flux.range(0, numThreads)
                        .map(i -> sr.clone().setScrollObj(new Scroll().setScroll(true).setSlice(i).setSliceCount(numThreads)))
                        .parallel(numThreads)
                        .runOn(Schedulers.parallel())
                        .flatMap(searchRequest -> Flux.<MetaDomain>create(sink ->
                                doSearch(sink, pair.getRight(), searchRequest, wrsUrl, token, pair.getLeft(), username, password, httpClient)))
                        .sequential());
    }

    /**
     * Like the overload above, but it uses the given ticket and never logs in again. An expired
     * ticket ends each slice with an error.
     */
    @Deprecated
    public static Flux<MetaDomain> parallelFlux(String namespace,
                                        SearchRequest sr,
                                        String wrsUrl,
                                        String token,
                                        String ticket,
                                        int numThreads,
                                        OkHttpClient httpClient) {
        sr.getPagination().setCount(1000);
        // The namespace is resolved once, and all slices convert their entities against it.
        return getNamespace(namespace, wrsUrl, token, ticket, httpClient).flatMapMany(ns -> Flux.range(0, numThreads)
                        .map(i -> sr.clone().setScrollObj(new Scroll().setScroll(true).setSlice(i).setSliceCount(numThreads)))
                        .parallel(numThreads)
                        .runOn(Schedulers.parallel())
                        .flatMap(searchRequest -> Flux.<MetaDomain>create(sink -> doSearch(sink, ns, searchRequest, wrsUrl, token, ticket, httpClient)))
                        .sequential());
    }

    /**
     * Appends a trailing slash when missing, so relative paths resolve under the base instead of
     * replacing its last segment. For example, a base ending in "/wrs" resolves to
     * "/wrs/security/auth/login.json", whereas without the slash "wrs" would be dropped.
     */
    @Nonnull
    private static String normalize(@Nonnull String wrsUrl) {
        return wrsUrl.endsWith("/") ? wrsUrl : wrsUrl + "/";
    }
}
