/*
 * Puts two Guava loading caches in front of the remote schema lookups: one keyed by namespace name
 * and one keyed by class name. A namespace miss fetches the namespace through the superclass. A
 * class miss first looks for the class inside a namespace already in the namespace cache, and only
 * then fetches the class on its own. Both caches are built from one spec string,
 * "expireAfterWrite=10m" unless the three-argument constructor supplies another.
 */
package com.ralrono.rest.schema;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.rest.exception.WhereoilException;

import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * Caching wrapper for remote schema service. Supports Google's Guava caching configuration.
 *
 * @see com.google.common.cache.CacheBuilder documentation for configuration details.
 */
public class SchemaServiceCached extends SchemaServiceRemote {

    public static final String CACHE_DEFAULT_PARAMS = "expireAfterWrite=10m";

    private final Cache cache;

    public SchemaServiceCached(String serviceURL) {
        this(serviceURL, null, null, null);
    }

    public SchemaServiceCached(String serviceURL, String username, String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
        this.cache = new Cache();
    }

    /**
     * Uses the single-argument superclass constructor and then sets the application token. The
     * spec string goes to CacheBuilder.from, which throws IllegalArgumentException for a malformed
     * spec.
     */
    public SchemaServiceCached(String serviceURL, String applicationToken, String cacheInitParams) {
        super(serviceURL);
        super.setApplicationToken(applicationToken);
        this.cache = new Cache(cacheInitParams);
    }

    @Override
    public Namespace getNamespace(String namespace) throws WhereoilException {
        try {
            return cache.namespaceMap.get(namespace);
        } catch (ExecutionException e) {
            throw new WhereoilException("CACHE_1", e);
        }
    }

    @Override
    public MetaClass getMetaClass(String namespace, String metaclass) throws WhereoilException {
        try {
            return cache.metaclassMap.get(metaclass);
        } catch (ExecutionException e) {
            throw new WhereoilException("CACHE_2", e);
        }
    }

    private class Cache {
        private CacheLoader<String, Namespace> namespaceLoader = new CacheLoader<String, Namespace>() {
            @Override
            public Namespace load(String namespace) throws Exception {
                // Calls the inherited remote lookup directly. Calling this class's getNamespace
                // here would re-enter the cache from inside its own loader.
                return SchemaServiceCached.super.getNamespace(namespace);
            }
        };

        private CacheLoader<String, MetaClass> metaClassLoader = new CacheLoader<String, MetaClass>() {
            @Override
            public MetaClass load(String metaclass) throws Exception {
                return loadMetaClass(metaclass);
            }
        };

        private LoadingCache<String, Namespace> namespaceMap;
        private LoadingCache<String, MetaClass> metaclassMap;

        private MetaClass loadMetaClass(final String metaclass) throws Exception {
            String ns = extractNamespace(metaclass);
            // getIfPresent only looks and never loads, so a class lookup does not pull in the
            // whole namespace. For example, "geo:Well" searches a cached "geo" namespace for a
            // class named "geo:Well". If either is absent, that one class is fetched remotely.
            Namespace namespace = namespaceMap.getIfPresent(ns);
            if (namespace != null) {
                for (MetaClass m : namespace.getClasses()) {
                    if (StringUtils.equals(m.getName(), metaclass))
                        return m;
                }
            }

            return SchemaServiceCached.super.getMetaClass(ns, metaclass);
        }

        public String extractNamespace(String metaclass) {
            // Returns the text before the first ':', so "geo:Well" gives "geo". StringUtils.split
            // drops empty tokens, so ":Well" gives "Well", and a name without ':' is returned
            // whole.
            return StringUtils.split(metaclass, ":")[0];
        }

        public Cache(String initParams) {
            namespaceMap = CacheBuilder.from(initParams).build(namespaceLoader);
            metaclassMap = CacheBuilder.from(initParams).build(metaClassLoader);
        }

        public Cache() {
            this(CACHE_DEFAULT_PARAMS);
        }
    }
}
