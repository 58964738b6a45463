/*
 * Plain holder of two long times and a double quota.
 */
package com.lanravex.lbsdk.models;

public class LBRule {
    public long timeBefore;
    public double quota;
    public long timeAfter;
}
