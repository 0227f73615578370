package com.ralrono.rest.token;

/**
 * Holds one application token per thread, used by the remote services that have no token of their
 * own.
 */
public class TokenContextHolder {

    private static final ThreadLocal<String> TOKEN = new ThreadLocal<String>();

    public static void setToken(String token) {
        TOKEN.set(token);
    }

    public static String getToken() {
        return TOKEN.get();
    }

}
