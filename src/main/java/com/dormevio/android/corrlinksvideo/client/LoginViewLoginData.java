/*
 * Carries the same public login fields as LoginViewControllerLoginData: credentials, session
 * information, info HTML, location code, login Date and account details.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.Date;

public class LoginViewLoginData {
	public LoginCredentials loginCredentials;
	public NoLoginSessionInformation noSessionInformation;
	public LoginSessionInformation sessionInformation;
	public NoFutureSessionInformation noFutureSessionInformation;
	public FutureSessionInformation futureSessionInformation;
	public String infoHTML;
	public String validateLocationCode;
	public Date loginDate;
	public AccountDetails accountDetails;
}
