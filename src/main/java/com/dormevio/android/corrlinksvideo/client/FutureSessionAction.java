/*
 * Lists the actions a future session allows, each with the int code stored in
 * FutureSession.actions.
 */
package com.dormevio.android.corrlinksvideo.client;

public enum FutureSessionAction {

    Accept(1),
    Reject(2),
    Cancel(3);

    private final int value;

    FutureSessionAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
