/*
 * Base Retrofit callback that passes a 200 response with a body to onSuccess. Any other response
 * is logged and, when a Call was supplied, a clone is re-enqueued with this same callback.
 * Subclasses implement onSuccess and may override onFailure, which does nothing here.
 */
package com.lanravex.lbsdk.network;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetryCallback<T> implements Callback<T> {

	private Call<T> call;
	private int retryCount = 0;
	
	public RetryCallback() {
		
	}
	
	public RetryCallback(Call<T> call) {
		this.call = call;
	}

    @Override
    public void onFailure(Call<T> call, Throwable t) {
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        // A 200 with no body, or any other status code, takes the error branch.
        if( response.body() != null && response.code() == 200) {
            onSuccess(response.body());
        } else {
            Log.e("LBSDK", "An error was caught on request response from " + response.raw().toString());
            try {
                // retry runs only after the error body is read; if building this log line throws,
                // the exception is logged and no retry happens.
                Log.e("LBSDK", "Body error from request (" + response.raw().toString() + "): " + response.errorBody().string());
            	retry();
            } catch (Exception e) {
            		Log.e("LBSDK", "An exception was caught on retrying request (" + response.raw().toString() + "): " + e.toString());
            	}
        }
    }

    // Re-sends a clone of the original call, at most three times; does nothing without a call.
    private void retry() {
    	if (this.call != null && retryCount++ < 3) {
    		this.call.clone().enqueue(this);
    	}
    }
    	
    public abstract void onSuccess(T response);
}
