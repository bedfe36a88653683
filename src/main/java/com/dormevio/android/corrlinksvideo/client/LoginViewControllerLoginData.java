/*
 * Mutable holder collecting the credentials, session and future-session information, info HTML,
 * location code, login Date and account details of one login.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.Date;

public class LoginViewControllerLoginData {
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
