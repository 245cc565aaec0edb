// Stand-in for the Facebook SDK 3 SessionState (a sign-in service, not rebuilt).
package com.facebook;

public enum SessionState {
    CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
