/*
 * Plain holder of a creation time, channel id and client id.
 */
package com.lanravex.lbsdk.models;

public class LBSubscription {
    public double createdAt;
    public String channelId;
    public String clientId;
}
