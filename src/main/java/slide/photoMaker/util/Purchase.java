package slide.photoMaker.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and the signature of that data.
 */
public class Purchase
{
    private String mSku;
    private String mToken;
    
    public Purchase(String jsonPurchaseInfo_, String signature_) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo_);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }
    
    public String getSku()
    {
        return mSku;
    }
    
    /** The token that consuming the purchase hands to the store. */
    public String getToken()
    {
        return mToken;
    }
}
