/*
 * User account data: credentials, type, profile and creation time.
 */
package com.lanravex.lbsdk.models;

public class LBUser {

    public String clientId;
    public String username;
    public String password;
    public String type;
    public LBProfile profile;
    public long createdAt;

}
