/*
 * Minimum, maximum and offset values, shown by LBAvailability's toString.
 */
package com.lanravex.lbsdk.models;

public class LBDuration {

    public double min;
    public double max;

    public double offset;
}
