package com.lanravex.lbsdk.models;

import java.util.HashMap;

public class LBTranslation {

    public String name;
    /**
     * Translated strings keyed by string. The Parcelable wrapper keeps a null map distinct from an
     * empty one.
     */
    public HashMap<String, String> translations;

}
