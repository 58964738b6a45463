/*
 * Public string fields with no behaviour, holding names, phone, email and language.
 */
package com.lanravex.lbsdk.models;

@SuppressWarnings("unused")
public class LBProfile {

	public String firstname;
	public String lastname;
	public String phone;
	public String email;
	public String language;
}
