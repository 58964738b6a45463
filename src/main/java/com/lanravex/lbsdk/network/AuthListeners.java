/*
 * Holds a listener interface that receives an authenticated user together with an authentication
 * callback.
 */
package com.lanravex.lbsdk.network;

import com.lanravex.lbsdk.models.LBAuth;
import com.lanravex.lbsdk.models.LBUser;

public class AuthListeners {

	public interface UserAuthListener {
		public void onAuthenticated(RetryCallback<LBAuth> callback, LBUser user);
	}
}
