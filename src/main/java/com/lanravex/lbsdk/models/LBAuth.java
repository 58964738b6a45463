/*
 * Authentication data mapped from JSON by Gson; annotated fields take the snake_case keys, the
 * others their field names. GrantType's toString gives the wire text, so REFRESH prints as
 * "refresh_token".
 */
package com.lanravex.lbsdk.models;

import com.google.gson.annotations.SerializedName;

public class LBAuth {

    public String clientId;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("token_type")
    public String tokenType;

    @SerializedName("expires_in")
    public double expiresIn;

    public double accessTokenExpiryTs;

    @SerializedName("refresh_token")
    public String refreshToken;

    public String[] groups;

    public String deviceId;

    public enum GrantType {

        PASSWORD("password"),
        REFRESH("refresh_token");

        private final String text;

        GrantType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
