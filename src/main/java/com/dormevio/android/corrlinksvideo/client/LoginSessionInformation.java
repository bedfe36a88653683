package com.dormevio.android.corrlinksvideo.client;

import java.util.List;

/**
 * Wraps the upcoming sessions list.
 */
public class LoginSessionInformation {
	public final List<UpcomingVideoSession> upcomingVideoSessions;
	public String description;

	/**
	 * Creates a new instance of a LoginSessionInformation object.
	 * @param sessions A list of up-coming video sessions.
	 */
	public LoginSessionInformation(List<UpcomingVideoSession> sessions) { upcomingVideoSessions = sessions; }

}
