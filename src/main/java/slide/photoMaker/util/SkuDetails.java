package slide.photoMaker.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them in JSON: its SKU and its formatted price.
 */
public class SkuDetails
{
    private String mSku;
    private String mPrice;
    
    public SkuDetails(String jsonSkuDetails_) throws JSONException
    {
        JSONObject o = new JSONObject(jsonSkuDetails_);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }
    
    public String getSku()
    {
        return mSku;
    }
    
    public String getPrice()
    {
        return mPrice;
    }
}
