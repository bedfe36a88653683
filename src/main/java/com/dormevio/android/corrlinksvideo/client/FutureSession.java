/*
 * Holds one scheduled or pending visit: its date, id, inmate details, allowed action codes and
 * messages. dummy() builds fixed sample sessions numbered 1 to 4 relative to the current time.
 */
package com.dormevio.android.corrlinksvideo.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class FutureSession {

    public DateTime visitDate;
    public Integer visitId;
    public String inmateNumber;
    public String inmateName;
    /**
     * Holds FutureSessionAction values as ints, as produced by getValue().
     */
    public List<Integer> actions;
    public String acceptConfirmationMessage;
    public String statusMessage;

    public FutureSession(DateTime visitDate,
                         Integer visitId,
                         String inmateNumber,
                         String inmateName,
                         List<Integer> actions,
                         String acceptConfirmationMessage,
                         String statusMessage) {
        this.visitDate = visitDate;
        this.visitId = visitId;
        this.inmateNumber = inmateNumber;
        this.inmateName = inmateName;
        this.actions = actions;
        this.acceptConfirmationMessage = acceptConfirmationMessage;
        this.statusMessage = statusMessage;
    }
    public FutureSession() {

    }

    /**
     * Rejects any number outside 1 to 4 with an AssertionError. Example: 3 gives a visit five days
     * from now with status "Pending" and actions [1, 2]. Session 1 has an empty action list,
     * session 2 allows only Cancel, and session 4 adds a conflict confirmation message. The id is
     * the given number, and the inmate number and name are fixed.
     */
    public FutureSession dummy(Integer testSession) {
        if (testSession <= 0 || testSession >= 5) {
            throw new AssertionError("Test session number must be 1 to 4");
        }
        String status;
        List<Integer> actions = new ArrayList<>();
        String acceptConfirmationMessage = null;
        DateTime now = DateTime.now();
        DateTime visitDate = new DateTime();
        switch (testSession) {
            case 1:
                visitDate = now.plusMinutes(5);
                status = "Scheduled (Not Cancelable)";
                break;
            case 2:
                visitDate = now.plusHours(2);
                status = "Scheduled";
                actions = Arrays.asList(FutureSessionAction.Cancel.getValue());
                break;
            case 3:
                visitDate = now.plusDays(5);
                status = "Pending";
                actions = Arrays.asList(FutureSessionAction.Accept.getValue(), FutureSessionAction.Reject.getValue());
                break;
            case 4:
                visitDate = now.plusDays(10);
                status = "Pending (Conflict)";
                actions = Arrays.asList(FutureSessionAction.Accept.getValue(), FutureSessionAction.Reject.getValue());
                acceptConfirmationMessage = "This visit conflicts with another one!";
                break;
            default:
                status = "unknown";
                visitDate = now.plusDays(testSession * 10);
        }
        return new FutureSession(visitDate, testSession, "11111111", "Testerson, John", actions, acceptConfirmationMessage, status);
    }
}
