/*
 * Each test either installs the store's billing service or leaves it out, then starts the app and
 * checks what InAppBillingManager passes to the engine in CALLS. NOT_OWNED is the IABInfo for
 * app_premium at StoreBillingService.PRICE, marked N as not owned.
 */
package slide.photoMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;
import com.android.vending.billing.StoreBuyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class BillingTest extends AppTestBase {
	static final String NOT_OWNED = "IABInfo(app_premium`" + StoreBillingService.PRICE + "`N)";

	@Test
	public void inventoryReachesEngineAndACancelledPurchaseGivesNoCallback() throws Exception {
		installStore();
		PhotoActivity photo = start(null).get();
		assertTrue(await(() -> CALLS.contains(NOT_OWNED)));

		InAppBillingManager.LaunchPurchase("app_premium");
		ShadowActivity.IntentSenderRequest request = shadowOf(photo).getLastIntentSenderRequest();
		// InAppBillingManager launches with request code 50. Sending the result back with this
		// code lets handleActivityResult claim it.
		assertEquals(50, request.requestCode);
		request.send();
		Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		StoreBuyActivity store = Robolectric.buildActivity(StoreBuyActivity.class, buy).setup().get();
		// The store's buy screen ends cancelled in this test.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
		shadowOf(photo).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		// No IABCallback is recorded for a cancelled purchase.
		assertFalse(CALLS.toString().contains("IABCallback"));

		InAppBillingManager.Destroy();
		// Destroy unbinds the single connection that setup bound.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void ownedItemWithoutAValidSignatureIsNotCounted() throws Exception {
		// The owned purchase's signature is not accepted by verifyPurchase, so queryPurchases
		// leaves it out and the engine still gets N.
		StoreBillingService.OWNED.put("{\"productId\":\"app_premium\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
		installStore();
		start(null);
		await(() -> CALLS.toString().contains("IABInfo"));
		assertTrue(CALLS.contains(NOT_OWNED));
	}

	@Test
	public void withoutTheStoreSetUpFailsAndNothingReachesEngine() throws Exception {
		// Without installStore the bind finds no service, so setup fails, the failure is logged
		// under iab, and no IAB call reaches the engine.
		start(null);
		assertTrue(await(() -> ShadowLog.getLogsForTag("iab").stream().anyMatch(log -> log.msg.startsWith("Problem connecting IAB"))));
		assertFalse(CALLS.toString().contains("IAB"));
	}
}
