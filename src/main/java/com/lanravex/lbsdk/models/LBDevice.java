/*
 * Device registration fields with defaults: type "android" and pullDelay 5 * 1000 = 5000.
 */
package com.lanravex.lbsdk.models;

public class LBDevice {

    public String clientId;

    public String deviceId;

    public String pushId;

    public String inboxId;

    public String type = "android";
    public String lang;
    public String phone;

    public int pullDelay = 5 * 1000;

}
