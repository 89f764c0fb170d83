/*
 * startSetup binds the billing service, and the connection callback then sets mService and reports
 * whether in-app items are supported. Every later call goes through mService, so it fails until
 * setup has connected. queryInventoryAsync and consumeAsync each run their service calls on a new
 * thread and post the listener call through mHandler to the main looper. launchPurchaseFlow opens
 * the store's buy screen and saves the request code and listener, which handleActivityResult later
 * uses to match and report the activity result. dispose unbinds the service and drops the service
 * and purchase listener.
 */
package slide.photoMaker.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Play Store's billing service (version 3 of its interface). Set-up
 * binds the service; queries and consumption run off the UI thread and report back on it. A
 * purchase counts only when its signature verifies with the app's public key.
 */
public class IabHelper
{
    /**
     * Codes from 0 up are the store's own responses; the negative codes are this class's codes for
     * failures that never got a store answer.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int API_VERSION = 3;
    /**
     * Every support check, query, purchase and consume uses this managed in-app item type, so
     * subscriptions never reach the service from here.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    
    /**
     * bindService delivers the connection callback on the main thread, so a successful or failed
     * setup is reported there. A bind that fails at once is reported on the caller's thread.
     */
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }
    
    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }
    
    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
    
    public interface OnConsumeFinishedListener
    {
        /**
         * Unlike the other listeners, this one takes the purchase before the result.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
    
    private Context mContext;
    private String mSignatureBase64;
    /**
     * This is null until onServiceConnected runs, and null again after a disconnect or dispose.
     * The calls that use it then throw, and their catch blocks turn that into an error code.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * This handler is tied to the main looper, so the async listeners run on the UI thread
     * whichever worker thread posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The value is -1 until a purchase is launched. handleActivityResult ignores every request
     * code that differs from this one.
     */
    private int mPurchaseRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    
    public IabHelper(Context context_, String base64PublicKey_)
    {
        // The application context is kept, so the binding and the package name do not depend on
        // the caller's activity staying alive.
        mContext = context_.getApplicationContext();
        mSignatureBase64 = base64PublicKey_;
    }
    
    public void startSetup(final OnIabSetupFinishedListener listener_)
    {
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // If the system reconnects the service later, onServiceConnected runs again, sets
                // the service and calls the setup listener once more.
                mService = null;
            }
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mService = IInAppBillingService.Stub.asInterface(service);
                // The response starts as billing unavailable, so a null interface is reported as a
                // failure and never as success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try
                {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (Exception e)
                {
                    // Any failure of the support check, remote or not, is reported with the
                    // remote-exception code.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an exact 0 counts as success. The code is passed on unchanged, and the
                // message is chosen from it.
                listener_.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing for in-app items not available."));
            }
        };
        
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the store app, because bindService rejects
        // implicit service intents on current Android.
        serviceIntent.setPackage("com.android.vending");
        // When the bind fails, the listener hears about it at once on the calling thread.
        // mServiceConn is cleared so that dispose does not unbind a connection that never bound.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            mServiceConn = null;
            listener_.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }
    
    public void dispose()
    {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // mPurchaseRequestCode is not reset here. A purchase result that arrives after dispose is
        // still claimed by handleActivityResult, but it reaches no listener.
        mPurchaseListener = null;
    }
    
    /**
     * The listener always gets the inventory, even on failure, and it then holds whatever was
     * added before the failing call.
     */
    public void queryInventoryAsync(final boolean querySkuDetails_, final List<String> skus_, final QueryInventoryFinishedListener listener_)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Inventory inventory = new Inventory();
                int response;
                try
                {
                    response = queryPurchases(inventory);
                    // SKU details are asked for only after the purchase pages were read
                    // successfully. Otherwise the purchase query's code is the one reported.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails_)
                        response = querySkuDetails(inventory, skus_);
                }
                catch (Exception e)
                {
                    Log.d("iab", "queryInventory " + e);
                    // Any exception, including a null mService before setup or a JSON parse error,
                    // becomes the bad-response code.
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener_.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }
    
    /**
     * The owned items are read page by page. Each call returns one page and a continuation token,
     * and the loop ends on a null or empty token. For example, the tokens "a" and then null give
     * two calls.
     */
    private int queryPurchases(Inventory inventory_) throws Exception
    {
        String continueToken = null;
        do
        {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists run in parallel, so entry i of one belongs to entry i
            // of the other. A purchase that fails verification is logged and left out, so the
            // inventory has no purchase for that SKU.
            for (int i = 0; i < purchaseDataList.size(); i++)
            {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                    inventory_.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                else
                    Log.d("iab", "Purchase signature verification failed; not added: " + purchaseDataList.get(i));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (continueToken != null && continueToken.length() >= 1);
        
        return BILLING_RESPONSE_RESULT_OK;
    }
    
    private int querySkuDetails(Inventory inventory_, List<String> skus_) throws Exception
    {
        Bundle query = new Bundle();
        // putStringArrayList takes only an ArrayList, so any List passed in is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus_));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        
        // Each JSON entry becomes a SkuDetails keyed by its SKU in the inventory. A parse error
        // propagates to queryInventoryAsync as a bad response.
        for (String json : details.getStringArrayList("DETAILS_LIST"))
            inventory_.addSkuDetails(new SkuDetails(json));
        
        return BILLING_RESPONSE_RESULT_OK;
    }
    
    public void launchPurchaseFlow(Activity activity_, String sku_, int requestCode_, OnIabPurchaseFinishedListener listener_)
    {
        try
        {
            // The last argument is the developer payload, and it is sent empty.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku_, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                // This failure is reported synchronously on the caller's thread, with no purchase.
                listener_.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These are saved before the intent is sent, because the result comes back later
            // through the activity's onActivityResult into handleActivityResult.
            mPurchaseRequestCode = requestCode_;
            mPurchaseListener = listener_;
            activity_.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode_, new Intent(), 0, 0, 0);
        }
        catch (Exception e)
        {
            Log.d("iab", "launchPurchaseFlow " + e);
            // A null mService or a missing BUY_INTENT throws here and is reported with the
            // remote-exception code.
            listener_.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
        }
    }
    
    /**
     * Takes the result of the purchase flow started by launchPurchaseFlow. Returns false when the
     * request code is not the purchase's, so the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode_, int resultCode_, Intent data_)
    {
        if (requestCode_ != mPurchaseRequestCode)
            return false;
        
        IabResult result;
        Purchase purchase = null;
        // A cancelled flow may return no intent, so each extra is read only when data_ exists.
        String purchaseData = data_ == null ? null : data_.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data_ == null ? null : data_.getStringExtra("INAPP_DATA_SIGNATURE");
        
        // Both the activity result and the store's code must be OK. getResponseCode treats a
        // missing bundle as 0, so RESULT_OK with null data passes this check and then fails
        // verification on null data with the verification-failed code.
        if (resultCode_ != Activity.RESULT_OK || getResponseCode(data_ == null ? null : data_.getExtras()) != BILLING_RESPONSE_RESULT_OK)
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled or failed.");
        else if (!verifyPurchase(purchaseData, signature))
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        else
        {
            try
            {
                // The data is parsed only after its signature verified. A verified string that is
                // not JSON gives a bad response.
                purchase = new Purchase(purchaseData, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            }
            catch (Exception e)
            {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        
        // Once the request code matches, the result is claimed and true is returned, even when no
        // listener is left to tell.
        if (mPurchaseListener != null)
            mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }
    
    public void consumeAsync(final Purchase purchase_, final OnConsumeFinishedListener listener_)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int response;
                try
                {
                    // The purchase's token tells the store which purchase to consume.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase_.getToken());
                }
                catch (Exception e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase_.getSku() : "Error consuming sku " + purchase_.getSku());
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener_.onConsumeFinished(purchase_, result);
                    }
                });
            }
        }).start();
    }
    
    /** The store sends the code as an int or a long; no code at all means success. */
    private static int getResponseCode(Bundle bundle_)
    {
        // The raw value is read so that both Integer and Long work through Number; for example, a
        // Long 0 gives 0. A value of any other type throws ClassCastException.
        Object code = bundle_ == null ? null : bundle_.get("RESPONSE_CODE");
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }
    
    /** True only when the signature is the app key's RSA signature (SHA1withRSA) of the data. */
    private boolean verifyPurchase(String purchaseData_, String signature_)
    {
        // Missing data or a missing signature fails at once, without the key being decoded.
        if (purchaseData_ == null || signature_ == null)
            return false;
        try
        {
            // The public key is decoded and parsed on each call. A key string that does not parse
            // throws, and that is caught below and gives false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // Verification runs over the UTF-8 bytes of the exact JSON string the store sent, so
            // that string is passed through unchanged and never rebuilt from the parsed object.
            sig.update(purchaseData_.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature_, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.d("iab", "verifyPurchase " + e);
            return false;
        }
    }
}
