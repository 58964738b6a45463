/*
 * Rebuilds each request passing through the chain so it carries one fixed User-Agent string, then
 * continues the chain with that copy.
 */
package com.lanravex.lbsdk.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that sends every request with the given User-Agent header.
 */
public class UserAgentInterceptor implements Interceptor {

	private final String userAgent;

	public UserAgentInterceptor(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		// header replaces any User-Agent already set instead of adding a second one.
		Request request = chain.request().newBuilder()
				.header("User-Agent", userAgent)
				.build();
		return chain.proceed(request);
	}
}
