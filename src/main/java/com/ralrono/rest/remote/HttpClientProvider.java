/*
 * Hands out two shared, pooled Apache HttpClient instances configured from JVM system properties:
 * the one behind getInstance retries failed requests automatically, and the one behind
 * getNoRetryInstance does not. releaseHttpClient or close shuts a client down and nulls it. The
 * next getHttpClient call on the same instance then builds a fresh one under the instance lock.
 */
package com.ralrono.rest.remote;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientProvider implements Closeable {

	private static final Logger LOG = LoggerFactory.getLogger(HttpClientProvider.class);

	/**
	 * Both singletons are built during class initialization, so a failure in initHttpClient, such
	 * as a non-numeric http.proxyPort, surfaces when the class is first loaded.
	 */
	private static final HttpClientProvider INSTANCE = new HttpClientProvider();
	private static final HttpClientProvider NO_RETRY_INSTANCE = new HttpClientProvider();

	public static HttpClientProvider getInstance() { return INSTANCE; }
	public static HttpClientProvider getNoRetryInstance() { return NO_RETRY_INSTANCE; }

	/**
	 * Each instance builds both clients, but it only ever uses the one that matches its identity:
	 * the retrying client for INSTANCE and the other client for any other instance.
	 */
	private CloseableHttpClient httpClient = initHttpClient(true);

	private CloseableHttpClient noRetryHttpClient = initHttpClient(false);

	private CloseableHttpClient initHttpClient(boolean enableRetry) {
		final String host = System.getProperty("http.proxyHost");
		final String port = System.getProperty("http.proxyPort");
		final String userName = System.getProperty("http.proxyUser");
		final String password = System.getProperty("http.proxyPassword");
		String defaultMaxPerRoute = System.getProperty("http.defaultMaxPerRoute");

		final SystemDefaultCredentialsProvider systemDefaultCredentialsProvider = new SystemDefaultCredentialsProvider();
		// Proxy credentials are added only when host, port, user and password are all non-blank.
		if (StringUtils.isNotBlank(host) && StringUtils.isNotBlank(port)
				&& StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
			systemDefaultCredentialsProvider.setCredentials(new AuthScope(host, Integer.parseInt(port)),
					new UsernamePasswordCredentials(userName, password));
		}

		// A socket timeout of 0 lets a read wait without limit, while connecting and leasing a
		// pooled connection each give up after 30000 ms.
		final int defaultTimeout = 30000;
		final RequestConfig requestConfig = RequestConfig.custom()
				.setSocketTimeout(0)
				.setConnectTimeout(defaultTimeout)
				.setConnectionRequestTimeout(defaultTimeout)
				.build();

		PoolingHttpClientConnectionManager poolingHttpClientConnectionManager;

		SSLContext sslContext = null;
		// Only the exact string "true" enables this. Self-signed chains are then accepted, while
		// the host name is still checked below.
		boolean trustSelfSignedCerts = "true".equals(System.getProperty("trust.self.signed.certificates"));
		if(trustSelfSignedCerts) {
			try {
				SSLContextBuilder builder = SSLContexts.custom();
				builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
				sslContext = builder.build();
			} catch (Exception e) {
				LOG.error("Error creating SSL Context, continuing using plain connection socket factory for https", e);
			}
		}

		if(null != sslContext) {
			final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("https", sslsf)
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.build();
			// The nulls pick the library defaults for the remaining factories, and pooled
			// connections live at most 2 minutes.
			poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry, null, null, null, 2, TimeUnit.MINUTES);
		} else{
			poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(2, TimeUnit.MINUTES);
		}
		poolingHttpClientConnectionManager.setMaxTotal(30);
		// Only an all-digit value is used: "25" gives 25 per route within the total of 30, and
		// "-5" or "abc" fall back to 10. toInt turns digits beyond int range into 0.
		if (StringUtils.isNotBlank(defaultMaxPerRoute) && NumberUtils.isDigits(defaultMaxPerRoute)){
			poolingHttpClientConnectionManager.setDefaultMaxPerRoute(NumberUtils.toInt(defaultMaxPerRoute));
		} else{
			poolingHttpClientConnectionManager.setDefaultMaxPerRoute(10);
		}

		// The two builds differ only in disableAutomaticRetries.
		if (enableRetry) {
			return HttpClientBuilder.create()
                    .useSystemProperties()
                    .setDefaultRequestConfig(requestConfig)
                    .setConnectionManager(poolingHttpClientConnectionManager)
                    .setDefaultCredentialsProvider(systemDefaultCredentialsProvider)
                    .build();
		} else {
			return HttpClientBuilder.create()
                    .useSystemProperties()
                    .setDefaultRequestConfig(requestConfig)
                    .setConnectionManager(poolingHttpClientConnectionManager)
                    .setDefaultCredentialsProvider(systemDefaultCredentialsProvider)
                    .disableAutomaticRetries()
                    .build();
		}
	}

	/**
	 * A null field means the client was released. The lock keeps this check and rebuild from
	 * interleaving with releaseHttpClient on the same instance.
	 */
	public synchronized CloseableHttpClient getHttpClient() {
		boolean enableRetry = (this == INSTANCE);
		CloseableHttpClient hClient = enableRetry ? httpClient : noRetryHttpClient;
		if (hClient == null) {
			hClient = initHttpClient(enableRetry);
			if (enableRetry) {
				httpClient = hClient;
			} else {
				noRetryHttpClient = hClient;
			}
		}
		return hClient;
	}

	/**
	 * The request itself runs outside the lock. An IllegalStateException from the rebuilt client
	 * propagates, so there is at most one retry.
	 */
	public CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
		try {
			return getHttpClient().execute(request);
		} catch (IllegalStateException e) {
			// the client may already be shut down: recreate it and retry once
			releaseHttpClient();
			return getHttpClient().execute(request);
		}
	}

	/**
	 * Closing affects every caller sharing this client. closeQuietly swallows close errors and
	 * ignores a field that is already null.
	 */
	public synchronized void releaseHttpClient() {
		if (this == INSTANCE) {
			IOUtils.closeQuietly(httpClient);
			httpClient = null;
		} else {
			IOUtils.closeQuietly(noRetryHttpClient);
			noRetryHttpClient = null;
		}
	}

	@Override
	public void close() {
		releaseHttpClient();
	}
}
