/*
 * Carries a single minVersion number.
 */
package com.lanravex.lbsdk.models;

public class LBVersion {

    public int minVersion;

}
