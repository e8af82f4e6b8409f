package com.google.android.iab;

/**
 * Part of a small working replacement of the in-app billing helper library, which no registry
 * serves: the outcome of a billing operation, a response code (0 is success) and its message.
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public boolean isSuccess()
    {
        return mResponse == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
