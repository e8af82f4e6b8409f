package com.google.android.iab;

/**
 * Part of a small working replacement of the in-app billing helper library, which no registry
 * serves: a failed billing operation, carrying its result.
 */
public class IabException extends Exception
{
    private final IabResult mResult;

    public IabException(IabResult result)
    {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult()
    {
        return mResult;
    }
}
