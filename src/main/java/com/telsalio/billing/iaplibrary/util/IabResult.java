/*
 * Pairs a response code with a message that has the code's name appended, so messages end like
 * "(response: Item Already Owned)". Only code 0 counts as success.
 */
package com.telsalio.billing.iaplibrary.util;

/**
 * The outcome of an in-app billing operation: a response code (Play's, or one of IabHelper's
 * own) and a message that names the response in words.
 */
public class IabResult {
  private static final String[] PLAY_RESPONSES = {"OK", "User Canceled", "Service Unavailable",
      "Billing Unavailable", "Item Unavailable", "Developer Error", "Error", "Item Already Owned",
      "Item Not Owned"};
  private static final String[] HELPER_RESPONSES = {"Remote Exception", "Bad Response",
      "Signature Verification Failed", "Send Intent Failed", "User Cancelled",
      "Unknown Purchase Response", "Not Set Up Or Busy"};

  int mResponse;
  String mMessage;

  public IabResult(int response, String message) {
    mResponse = response;
    mMessage = message + " (response: " + describe(response) + ")";
  }

  /**
   * Codes 0 to 8 index PLAY_RESPONSES. Helper codes count down from -1001, so -1003 gives index 2,
   * "Signature Verification Failed". Anything else, such as 9 or -1000, becomes "Unknown" plus the
   * number.
   */
  static String describe(int response) {
    if (response >= 0 && response < PLAY_RESPONSES.length) return PLAY_RESPONSES[response];
    int helper = IabHelper.IABHELPER_REMOTE_EXCEPTION - response;
    if (helper >= 0 && helper < HELPER_RESPONSES.length) return HELPER_RESPONSES[helper];
    return "Unknown " + response;
  }

  public String getMessage() { return mMessage; }

  public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

  public boolean isFailure() { return !isSuccess(); }

  public String toString() { return "IabResult: " + getMessage(); }
}
