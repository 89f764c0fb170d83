package slide.photoMaker.util;

/**
 * The outcome of a billing operation: the store's response code (0 is success) or one of
 * IabHelper's own error codes, with a message.
 */
public class IabResult
{
    private int mResponse;
    private String mMessage;
    
    public IabResult(int response_, String message_)
    {
        mResponse = response_;
        mMessage = message_;
    }
    
    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
    
    public boolean isFailure()
    {
        return !isSuccess();
    }
    
    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
