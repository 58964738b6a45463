/*
 * Defers a Retrofit call until LBClient authentication succeeds, then enqueues it with the
 * caller's callback; if authentication fails, that callback's onFailure gets the failure directly.
 */
package com.lanravex.lbsdk.network;

import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.models.LBAuth;

import retrofit2.Call;

public class AuthGate {

	public static void enqueueWhenAuthenticated(final Call call, final RetryCallback callback) {
		LBClient.getInstance().authenticate(new RetryCallback<LBAuth>() {
			@Override
			public void onSuccess(LBAuth response) {
				 call.enqueue(callback);
			}
			
			@Override
			public void onFailure(Call call, Throwable t) {
				callback.onFailure(call, t);
			}
		});
	}
}
