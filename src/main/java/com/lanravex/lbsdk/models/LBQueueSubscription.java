/*
 * Holds subscription types and a group size; the only constructor sets both, keeping the caller's
 * list object itself rather than a copy.
 */
package com.lanravex.lbsdk.models;

import java.util.ArrayList;
import java.util.List;

public class LBQueueSubscription {
    public enum Type {
        FIRST_TIME,
        ABSOLUTE,
        RELATIVE,
    }

    public List<Type> types = new ArrayList<>();
    public int groupSize = 1;

    public LBQueueSubscription(List<Type> types, int groupSize) {
        this.types = types;
        this.groupSize = groupSize;
    }
}
