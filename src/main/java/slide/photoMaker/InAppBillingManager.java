/*
 * Wraps an IabHelper for in-app purchases and relays the results to native code. Init stores the
 * activity and creates the helper; once setup succeeds, it queries inventory for m_skus, and the
 * inventory listener sends a price summary to native IABInfo. LaunchPurchase starts a purchase
 * flow whose result the host activity must pass through handleActivityResult. Purchased hnt_ SKUs
 * are consumed first, and other SKUs and finished consumptions are reported through
 * IABCallbackSafe. All state is static, so one activity is served at a time until Destroy.
 */
package slide.photoMaker;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import slide.photoMaker.util.IabHelper;
import slide.photoMaker.util.IabResult;
import slide.photoMaker.util.Inventory;
import slide.photoMaker.util.Purchase;
import slide.photoMaker.util.SkuDetails;

public class InAppBillingManager
{
    // The helper object
    private static IabHelper mHelper;
    /**
     * SKUs queried for inventory; Init fills it with the single entry app_premium.
     */
    private static ArrayList<String> m_skus;
    /**
     * Activity handed to the purchase flow; its onActivityResult must call handleActivityResult
     * for purchases to complete.
     */
    private static Activity m_activity;
    
    private static String base64EncodedPublicKey = "";
    
    public static void Init(Activity activity_)
    {
        Log.d("iab", "*** IABSTART ***");
        m_activity = activity_;
        // The public key is assembled from several parts
        base64EncodedPublicKey += "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlmESewsSDO+EW0uxN19yuD92oR4BCUCMfDoe";
        base64EncodedPublicKey += "G1XEFyNAtmbq9Lm7jFORglRYfTpmkV4yIhW7I8xIIEjzvmYDNTAPm9uaHygPKNAWa5VOcgarv+efQCWR07CvAsh7FWOf";
        base64EncodedPublicKey += "2m4SJUXsx55vDO1q5aOxKZ4i0gBRCr63MoN0n38AN3gcZd0yg9ClUYivTSDdPhL0WxbBd9zDuNXoWlj1SfNGmF/uiFZ3GnKF7NJdoTeVhTxq8yrddPz21Ox3FAvSWoU24Ql6i9BVb0jCVFNOUaSfCz0NdzgbpIsRcz5nexJHsPVCj4CZBzI0c0jXCHtzvPm0jERK054iN0G8ZX2IBzlDvQIDAQAB";
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(m_activity, base64EncodedPublicKey);
        
        m_skus = new ArrayList<String>();
        m_skus.add("app_premium");
        
        // Setup is asynchronous, so the inventory query is chained inside the callback and starts
        // only after a successful connection. On failure nothing further happens, and no info
        // reaches the native side.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess())
                    Log.d("iab", "Problem connecting IAB: " + result);
                else
                {
                    Log.d("iab", "Connected IAB");
                    Log.d("iab", "Querying inventory.");
                    // Passing true asks for SKU details as well as purchases; the inventory
                    // listener needs those details for prices.
                    mHelper.queryInventoryAsync(true, m_skus, mGotInventoryListener);
                }
            }
        });
    }
    
    public static void Destroy()
    {
        Log.d("iab", "*** IABSTOP ***");
        try
        {
            // The null check lets Destroy run before Init or twice. Errors from dispose are
            // ignored, and afterwards handleActivityResult returns false.
            if (mHelper != null)
                mHelper.dispose();
            mHelper = null;
        }
        catch (Exception e) { }
    }
    
    public static void LaunchPurchase(String sku_)
    {
        try
        {
            Log.d("iab", "LaunchPurchase: " + sku_);
            SlideUtil.AnalyticsRecordEvent("Buy_" + sku_);
            // Request code 50 tags the purchase intent whose result returns through
            // handleActivityResult. Errors, including a null helper before Init, are logged rather
            // than thrown.
            mHelper.launchPurchaseFlow(m_activity, sku_, 50, mPurchaseFinishedListener);
        }
        catch (Exception e)
        {
            SlideUtil.LogException("iab", "LaunchPurchase", e);
        }
    }
    
    public static boolean handleActivityResult(int requestCode_, int resultCode_, Intent data_)
    {
        // Returning false before Init or after Destroy tells the caller the result was not handled
        // here.
        if (mHelper == null)
            return false;
        else
        {
            Log.d("iab", "onActivityResult(" + requestCode_ + "," + resultCode_ + "," + data_);
            return mHelper.handleActivityResult(requestCode_, resultCode_, data_);
        }
    }

    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            try
            {
                Log.d("iab", "Query inventory finished.");

                // Is it a failure?
                if (result.isFailure())
                    Log.d("iab", "Failed to query inventory: " + result);
                else
                {
                    Log.d("iab", "Query inventory was successful.");
                    String iabInfo = "";
                    for (String sku : m_skus)
                        if (inventory.hasDetails(sku))
                        {
                            SkuDetails skuDetails = inventory.getSkuDetails(sku);
                            // Each SKU with details adds sku`price`owned~; an unowned app_premium
                            // priced $1.99 gives app_premium`$1.99`N~. SKUs without details are
                            // skipped.
                            iabInfo += sku + "`" + skuDetails.getPrice() + "`" + (inventory.hasPurchase(sku) ? "Y" : "N") + "~";
                            
                            // Owned hnt_ SKUs are consumed, and the callback reaches native code
                            // through mConsumeFinishedListener once consumption succeeds.
                            if (sku.startsWith("hnt_") && inventory.hasPurchase(sku))
                            {
                                Log.d("iab", "EXTRA CONSUME " + sku);
                                mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                            }
                        }
                    
                    iabInfo = SlideUtil.TextRemoveChars(iabInfo, 1);
                    final String iabInfoFinal = iabInfo;
                    Log.d("iab", "send " + iabInfoFinal);

                    IABInfo(iabInfoFinal);
                }
            }
            catch (Exception e) { SlideUtil.LogException("iab", "onQueryInventoryFinished", e); }
        }
    };
    
    public static native void IABCallback(String data);
    public static native void IABInfo(String data);
    
    /**
     * The native callback is queued onto the GL view's thread with queueEvent rather than called
     * on the billing callback's thread. With no GL view, the notification is dropped.
     */
    static void IABCallbackSafe(String data_)
    {
        final String data2 = data_;
        if (SlideUtil.mGLView != null)
            SlideUtil.mGLView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    IABCallback(data2);
                }
            });
    }
    
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // A missing purchase or SKU ends handling without logging or a callback.
            if (purchase != null && purchase.getSku() != null)
            {
                String sku = purchase.getSku();
                Log.d("iab", "Purchase finished: " + result + ", purchase: " + sku);

                if (result.isSuccess())
                {
                    Log.d("iab", "Purchase successful.");

                    // hnt_ SKUs reach native code only after consumption succeeds; other SKUs are
                    // reported at once.
                    if (sku.startsWith("hnt_"))
                    {
                        // immediately consume
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                    else
                        IABCallbackSafe(sku);
                }
                else
                    Log.d("iab", "Purchase failed.");
            }
        }
    };

    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d("iab", "Consumption finished. Purchase: " + purchase.getSku() + ", result: " + result.isSuccess());

            // A failed consumption is only logged, so the native side hears nothing of that
            // purchase.
            if (result.isSuccess())
                IABCallbackSafe(purchase.getSku());
        }
    };
}
