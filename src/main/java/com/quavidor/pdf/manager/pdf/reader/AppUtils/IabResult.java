package com.quavidor.pdf.manager.pdf.reader.AppUtils;

/**
 * Outcome of an in-app billing operation: a response code (0 is success; the store's codes are
 * 1..8, IabHelper's own are negative) and a message for logs.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        String desc = IabHelper.getResponseDesc(response);
        if (message == null || message.trim().length() == 0) {
            mMessage = desc;
        } else {
            mMessage = message + " (response: " + desc + ")";
        }
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
