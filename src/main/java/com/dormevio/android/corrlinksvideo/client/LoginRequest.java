package com.dormevio.android.corrlinksvideo.client;

/**
 * Body sent to the server at login.
 */
public class LoginRequest {
	public String emailAddress;     //Logging in with this Email
	public String password;         //Password for this client
	public String version;          //Version of this client
	public String machineName;      //Machine name or null
	public AccountDetails optionalAccountDetails;
	public Boolean connectedMobileNetwork;      //Whether having a mobile network connection

	/**
	 * The password is left out of this text.
	 */
	@Override
	public String toString() {
		return "LoginRequest{" +
				"emailAddress='" + emailAddress + '\'' +
				", version='" + version + '\'' +
				", machineName='" + machineName + '\'' +
				", optionalAccountDetails=" + optionalAccountDetails +
				", connectedMobileNetwork=" + connectedMobileNetwork +
				'}';
	}
}
