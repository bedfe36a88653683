/*
 * Immutable pair of email address and password, both final and set once by the constructor.
 */
package com.dormevio.android.corrlinksvideo.client;

public class LoginCredentials {
	public final String emailAddress;
	public final String password;

	public LoginCredentials(String emailAddress, String password) {
		this.emailAddress = emailAddress;
		this.password = password;
	}
}
