/*
 * Otto Bus subclass that moves every post onto the main Looper.
 */
package com.lanravex.lbsdk.network;

import android.os.Handler;
import android.os.Looper;

// Delivers every posted event on the main thread.
public class MainThreadBus extends com.squareup.otto.Bus {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void post(final Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.post(event);
		} else {
			// Posts from other threads are queued, so delivery happens after post returns, not
			// during it.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					MainThreadBus.super.post(event);
				}
			});
		}
	}
}
