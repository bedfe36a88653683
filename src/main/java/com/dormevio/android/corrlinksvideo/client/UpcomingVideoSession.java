/*
 * Holds the timing, token and text of an upcoming video session in public fields. dummy() builds
 * one of two fixed test sessions, whose description includes the current UTC time.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UpcomingVideoSession {

    public UpcomingVideoSession() {
    }

    UpcomingVideoSession(Integer canJoinSessionInSecs, Integer sessionEndsInSecs, String token, String sessionDescription, String locationCode, Integer visitId, String description) {

        this.canJoinSessionInSecs = canJoinSessionInSecs;
        this.sessionEndsInSecs = sessionEndsInSecs;
        this.token = token;
        this.sessionDescription = sessionDescription;
        this.locationCode = locationCode;
        this.visitId = visitId;
        this.description = description;
    }

    public Integer canJoinSessionInSecs;
    public Integer sessionEndsInSecs;
    public String token;
    public String sessionDescription;
    public String locationCode;
    public Integer visitId;
    public String description;

    /**
     * Builds test session 1 or 2 and rejects any other number. It ignores this instance's fields.
     */
    UpcomingVideoSession dummy(Integer sessionNumber)
    {
        if(sessionNumber <= 0 || sessionNumber >= 3) throw new AssertionError("Test session number must be 1 or 2");
        int canJoinSessionInSecs = 0;
        int sessionEndsInSecs = 0;
        String token = "Token" + sessionNumber;

        List<String> testData = Arrays.asList("Test Data " + sessionNumber, "Test Data2");
        DateTime theDate = new DateTime(DateTimeZone.UTC);

        // Session 1 takes index 0, "Test Data 1"; session 2 takes index 1, "Test Data2".
        String testDataItem = testData.get((sessionNumber - 1) % testData.size());

        // For example, session 1 gives "TOKEN1 " followed by the current UTC time and " Test Data
        // 1".
        String sessionDescription = (token.toUpperCase() + " " + theDate + " " + testDataItem) ;
        String locationCode = "QQQ";
        Integer visitId = 0;
        String description = "";
        if( sessionNumber != 1 ) {
            canJoinSessionInSecs = 60 * 2 + 30; // 2:30 from now.
            sessionEndsInSecs = 60 * 5;         // Ends in 5 min
        }
        else{
            canJoinSessionInSecs = 5;           // 5 seconds from now.
            sessionEndsInSecs = 60 * 30;        // 30 min from now.
        }

        return new UpcomingVideoSession(canJoinSessionInSecs, sessionEndsInSecs, token, sessionDescription, locationCode, visitId, description);
    }
}
