/*
 * Queue status holder; defaults are closed, not full and a timeLimitFrequency of 300000.
 */
package com.lanravex.lbsdk.models;

public class LBQueueInfos {
    public boolean opened = false;
    public boolean full = false;
    public double timeLimitFrequency = 5 * 60 * 1000;

    public LBConfig config;
    public LBAvailability firstAvailability;
    public String queueId;
}
