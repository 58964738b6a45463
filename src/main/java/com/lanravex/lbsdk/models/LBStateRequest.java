/*
 * Carries a single int state, assigned through the constructor.
 */
package com.lanravex.lbsdk.models;

public class LBStateRequest {
    int state;

    public LBStateRequest(int state)
    {
        this.state = state;
    }
}
