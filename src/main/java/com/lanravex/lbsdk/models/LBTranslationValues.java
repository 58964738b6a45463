/*
 * Holds one text in two locales, en_US and fr_FR.
 */
package com.lanravex.lbsdk.models;

public class LBTranslationValues{

    public String en_US;
    public String fr_FR;

}
