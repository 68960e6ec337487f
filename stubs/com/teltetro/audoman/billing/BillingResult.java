// Stand-in for the app store's billing result: a response code and its message.
package com.teltetro.audoman.billing;

public class BillingResult {

    static final int OK = 0, USER_CANCELED = 1;
    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
