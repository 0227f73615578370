/*
 * Posts a user's name and password to the 3.1 login endpoint and returns the ticket read from the
 * reply body. A reply that is not a success is turned into an AUTH_1 error before any parsing.
 */
package com.ralrono.rest.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote31;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;

/**
 * Logs in to the 3.1 API, whose reply is {"result":{"ticket":...}}.
 */
public class AuthenticationServiceRemote31 extends AbstractServiceRemote31 {

	public AuthenticationServiceRemote31(String serviceURL) {
		super(serviceURL);
	}

	public String login(String userName, String password) throws WhereoilException {
		Map<String, String> credentials = new LinkedHashMap<>();
		credentials.put("userName", userName);
		credentials.put("password", password);
		HttpPost post = new HttpPost(constructURL("security/auth/login"));
		setContentBody(post, credentials);
		Response response = executeMethod(post, true);
		// The reply body goes into the AUTH_1 message, so an error page is reported to the caller
		// and never parsed for a ticket.
		if (!response.isSuccess()) {
			throw new WhereoilException("AUTH_1", "Login failed: " + response.getResponseContent());
		}
		// If the parsed map has no "ticket" key, Map.get returns null and so does login; no
		// exception is raised.
		return JsonUtil.getObjectResponse(response.getResponseContent(), new TypeReference<Map<String, String>>() {}).get("ticket");
	}
}
