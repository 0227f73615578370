package com.ralrono.rest.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Logs in to WRS with the application token and a user's credentials, and checks a ticket.
 */
public class AuthenticationServiceRemote extends AbstractServiceRemote {

	public AuthenticationServiceRemote(String serviceURL) {
		super(serviceURL);
	}

	/**
	 * Returns the ticket of the user.
	 */
	public String login(String userName, String password) throws WhereoilException {
		return loginAs(userName, password, null);
	}

	/**
	 * Returns a ticket of the user acting as another user (pretendAs), when that is given.
	 */
	public String loginAs(String userName, String password, String pretendAs) throws WhereoilException {
		Map<String, String> credentials = new LinkedHashMap<>();
		credentials.put("userName", userName);
		credentials.put("password", password);
		if (pretendAs != null) {
			credentials.put("pretendAs", pretendAs);
		}
		HttpPost post = new HttpPost(constructURL("security/auth/login"));
		setContentBody(post, credentials);
		Response response = executeNonRetriableMethod(post, true);
		return JsonUtil.toPojo(response.getResponseContent(), new TypeReference<Map<String, String>>() {}).get("ticket");
	}

	/**
	 * Succeeds while the ticket of TicketContextHolder is valid; an expired one fails with AUTH_3.
	 */
	public void validateTicket() throws WhereoilException {
		executeMethod(new HttpGet(constructURL("security/auth/validate")), true, true);
	}
}
