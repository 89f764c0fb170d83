/*
 * IabHelper fills this inventory through the package-private add methods while querying, and
 * callers read it by SKU afterwards. Each map keeps one entry per SKU, and a later add with the
 * same SKU replaces the earlier one.
 */
package slide.photoMaker.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The item details and the verified purchases that one inventory query found, by SKU.
 */
public class Inventory
{
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * This map holds only purchases whose signature verified, so hasPurchase is false for an owned
     * item that failed verification.
     */
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    
    public boolean hasDetails(String sku_)
    {
        return mSkuMap.containsKey(sku_);
    }
    
    public SkuDetails getSkuDetails(String sku_)
    {
        return mSkuMap.get(sku_);
    }
    
    public boolean hasPurchase(String sku_)
    {
        return mPurchaseMap.containsKey(sku_);
    }
    
    public Purchase getPurchase(String sku_)
    {
        return mPurchaseMap.get(sku_);
    }
    
    void addSkuDetails(SkuDetails details_)
    {
        mSkuMap.put(details_.getSku(), details_);
    }
    
    void addPurchase(Purchase purchase_)
    {
        mPurchaseMap.put(purchase_.getSku(), purchase_);
    }
}
