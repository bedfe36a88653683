/*
 * Holds the sections of a login response and can fill itself with sample data. testModeData
 * replaces both session fields with dummy upcoming and future sessions and nulls their matching
 * no-session fields. It then sets nextSessionInSecs from the earliest visitDate among the future
 * sessions.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class LoginResult {
	public NoLoginSessionInformation noSessionInformation;
	public LoginSessionInformation sessionInformation;
	public String description;
	public NoFutureSessionInformation noFutureSessionInformation;
	public FutureSessionInformation futureSessionInformation;
	public String infoHtml;
	public ApplicationConfiguration applicationConfiguration;
	public String validateLocationCode;
	public AccountDetails accountDetails;

	public void testModeData()
	{
	    UpcomingVideoSession upcomingSession = new UpcomingVideoSession();
	    FutureSession futureSession = new FutureSession();

	    noSessionInformation = null;
	    sessionInformation = new LoginSessionInformation(Arrays.asList(upcomingSession.dummy(1),
																		upcomingSession.dummy(2)));

	    noFutureSessionInformation = null;
	    futureSessionInformation = new FutureSessionInformation(Arrays.asList(futureSession.dummy(1),
																			        futureSession.dummy(2),
																					futureSession.dummy(3),
																					futureSession.dummy(4)), "This is a disclaimer message");

		if (futureSessionInformation.futureSessions != null)
		{
			DateTime now = DateTime.now();
			List<DateTime> times = new ArrayList<>();
			for (FutureSession session : futureSessionInformation.futureSessions)
			{
				if (session.visitDate != null)
					times.add(session.visitDate);
			}

			// Natural DateTime order is chronological, so the earliest visit ends up at index 0.
			Collections.sort(times);

			System.out.print(times);

			// Seconds from now to the earliest visit: a visit 90000 ms ahead gives 90, and a past
			// visit gives a negative number. If no session has a visitDate, the list is empty and
			// get(0) throws IndexOutOfBoundsException.
			futureSessionInformation.nextSessionInSecs = (int) ((times.get(0).getMillis() - now.getMillis()) / 1000);
		}

	}

}
