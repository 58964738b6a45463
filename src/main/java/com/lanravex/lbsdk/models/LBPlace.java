/*
 * Public fields only, with no behaviour; LBPlace$$Parcelable copies each of them to and from a
 * Parcel.
 */
package com.lanravex.lbsdk.models;

@SuppressWarnings("unused")
public class LBPlace {

    public String zip;
	public String country;
	public String companyId;
	public String address;
	public String city;
	public String language;
	public String phone;
	public String[] authorizedGroups;
	public boolean visibilityWithoutGps;
	public String placeId;
	public String name;
	public String distancePosToPlace;
}
