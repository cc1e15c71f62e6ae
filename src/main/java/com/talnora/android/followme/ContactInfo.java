/*
 * Carries one address book entry's name, e-mail, phone, company and title between the provider and
 * the app. loadContact fills it and saveContact reads it. company and title are package-visible
 * fields that ContactAbstractor sets directly; they have getters but no setters, so code outside
 * the package can read them but not set them.
 */
package com.talnora.android.followme;

/**
 * One address book contact as read or written by ContactAbstractor.
 */
public class ContactInfo {
	private String displayName;
	private String emailAddress;
	private String phoneNumber;
	String company;
	String title;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCompany() {
		return company;
	}

	public String getTitle() {
		return title;
	}
}
