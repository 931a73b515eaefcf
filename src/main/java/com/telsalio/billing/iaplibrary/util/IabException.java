package com.telsalio.billing.iaplibrary.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 *
 */
public class IabException extends Exception {
  IabResult mResult;

  public IabException(IabResult r){
    // No underlying cause is recorded.
    this(r, null);
  }

  public IabException(int response, String message) {
    this(new IabResult(response, message));
  }

  public IabException(IabResult r, Exception cause){
    // The message always comes from the result, so r must not be null. The cause may be null.
    super(r.getMessage(), cause);
    mResult = r;
  }

  public IabException(int response, String message, Exception cause){
    this(new IabResult(response, message), cause);
  }

  /** Returns the IabResult (result) of the failure that lead to this exception. */
  public IabResult getResult(){ return mResult; }

}
