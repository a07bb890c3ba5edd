/*
 * Drives Cocos2dxMyActivity through its static entry points and onActivityResult, then checks the
 * shared preferences, started intents, dialogs, alarms, notifications and analytics log that it
 * leaves behind. setUp binds a BillingStore that sells four coin products and remove-ads, and it
 * makes a fresh RSA pair. With that pair, signedHelper builds an IabHelper, and paid signs
 * purchase data and records it as owned in the store. Tests that need verified purchases swap this
 * helper into the activity's mHelper.
 */
package com.galvotor.slope;

import static com.galvotor.slope.Cocos2dxMyActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.galvotor.slope.InAppPurchaseStudy.util.IabHelper;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

/** Plays the engine's, the store's, the ad screens' and the share target's part. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxMyActivityTest {
	private static final String[] COINS = {PRODUCT_ID_COIN_1, PRODUCT_ID_COIN_2, PRODUCT_ID_COIN_3, PRODUCT_ID_COIN_4};

	private Application app;
	private BillingStore store;
	private KeyPair keys;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Dry run keeps hits off the network; the tests look for them in the log under the GAv4
		// tag instead.
		GoogleAnalytics.getInstance(app).setDryRun(true);
		// Every media source reports a 100 ms duration and no preparation delay, so sounds can
		// play without a registered data source.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
		store = new BillingStore(app);
		for (int i = 0; i < COINS.length; i++) {
			// Coin i costs 120 × (i + 1) yen: ¥120, ¥240, ¥360, ¥480.
			store.addProduct(COINS[i], "¥" + (i + 1) * 120);
		}
		store.addProduct(PRODUCT_ID_REMOVE_ADS, "¥360");
		// Action and package must equal the intent that IabHelper.startSetup binds, or Robolectric
		// will not hand it the store as the binder.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The public half goes to signedHelper and the private half signs in paid, both with
		// SHA1withRSA.
		keys = generator.generateKeyPair();
	}

	private static Cocos2dxMyActivity launch() {
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	private SharedPreferences prefs() {
		// The preference file the tests expect the activity to write to.
		return app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	private static void idle() {
		// Runs queued main-looper work, such as the service connection callback and dialog button
		// clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A helper that checks purchases against the test's own key pair, set up with the store. */
	private IabHelper signedHelper() {
		IabHelper helper = new IabHelper(app, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		// The assertion runs only when idle delivers onServiceConnected.
		helper.startSetup(result -> assertTrue(result.isSuccess()));
		idle();
		return helper;
	}

	/** The store's answer to a paid purchase of sku, signed with the test's key; the store now owns it. */
	private Intent paid(String sku, String token) throws Exception {
		// Carries exactly the two fields that Purchase parses; the signature covers the UTF-8
		// bytes, as verifyPurchase reads them.
		String data = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		String signed = Base64.getEncoder().encodeToString(signature.sign());
		// Once added, getPurchases lists the purchase and consumePurchase can remove it by its
		// token.
		store.addPurchase(data, signed);
		// The extras handleActivityResult reads from the store's answer.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signed);
	}

	private List<String> owned() {
		// Reads owned SKUs straight from the store, with no signature check, to see what was
		// consumed.
		return store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	private static long hits(String part) {
		return ShadowLog.getLogsForTag("GAv4").stream().filter(item -> item.msg.contains(part)).count();
	}

	/** Waits for the analytics hit that holds part: the tracker sends on its own thread. */
	private static void awaitHit(String part) throws InterruptedException {
		// Polls at most 250 times, 20 ms apart, which is about 5 seconds.
		for (int i = 0; i < 250 && hits(part) == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue("no analytics hit with " + part, hits(part) > 0);
	}

	private static IntentForResult started(Activity activity) {
		// Pops the next intent started for a result, or null when none is left.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	// Store prices and restore

	@Test
	public void launchStoresTheLocalizedPriceOfEachCoin() {
		launch();
		// With its own helper, launch queries SKU details, and the prices come from the store's
		// price table.
		assertEquals("¥120", prefs().getString(KEY_PRICE_LOCALE_ITEM_1, null));
		assertEquals("¥240", prefs().getString(KEY_PRICE_LOCALE_ITEM_2, null));
		assertEquals("¥360", prefs().getString(KEY_PRICE_LOCALE_ITEM_3, null));
		assertEquals("¥480", prefs().getString(KEY_PRICE_LOCALE_ITEM_4, null));
	}

	@Test
	public void ownedRemoveAdsIsRestoredOnceAndOwnedCoinsAreConsumedUnpaid() throws Exception {
		paid(PRODUCT_ID_REMOVE_ADS, "t1");
		paid(PRODUCT_ID_COIN_2, "t2");
		// Two launches each restore with a fresh helper, so the test checks that remove-ads is
		// restored only once and that coin 2 is consumed without paying.
		for (int i = 0; i < 2; i++) {
			IabHelper helper = signedHelper();
			ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
			((Cocos2dxMyActivity) controller.get()).mHelper = helper; // the activity's setup then queries the inventory through it
			idle();
		}
		assertTrue(prefs().getBoolean(KEY_IS_BUY_REMOVE_ADS, false));
		assertEquals(List.of(PRODUCT_ID_REMOVE_ADS), owned());
		assertNull(prefs().getString(KEY_COIN_COUNT, null));
		// A marker hit sent after both launches; waiting for it gives the earlier restore hits
		// time to reach the log before they are counted.
		sendEvent("test", "afterRestore", "afterRestore", 1);
		awaitHit("ea=afterRestore");
		assertEquals(1, hits("ea=restoreRemoveAds"));
	}

	// Purchase

	@Test
	public void coinPurchasePaysIsConsumedAndReported() throws Exception {
		Cocos2dxMyActivity activity = launch();
		activity.mHelper = signedHelper();
		requestPurchasing(PRODUCT_ID_COIN_1);
		IntentForResult buy = started(activity);
		assertEquals(RC_REQUEST, buy.requestCode);
		// The stub's buy intent names its product in the sku extra.
		assertEquals(PRODUCT_ID_COIN_1, buy.intent.getStringExtra("sku"));

		activity.onActivityResult(RC_REQUEST, Activity.RESULT_OK, paid(PRODUCT_ID_COIN_1, "t1"));
		// Coin 1 is worth 4000 coins, stored as a float string.
		assertEquals("4000.0", prefs().getString(KEY_COIN_COUNT, null));
		// The purchase was consumed, so the store owns nothing.
		assertTrue(owned().isEmpty());
		assertTrue(activity.mediaPlayer.isPlaying());
		awaitHit("ea=purchaseCoin1");
	}

	@Test
	public void purchaseThatFailsTheKeyCheckOrIsCancelledPaysNothing() throws Exception {
		// The activity's own helper cannot decode its placeholder key as RSA, so this paid
		// purchase fails verification.
		Cocos2dxMyActivity activity = launch(); // its own helper, with the app's placeholder key
		requestPurchasing(PRODUCT_ID_COIN_4);
		activity.onActivityResult(RC_REQUEST, Activity.RESULT_OK, paid(PRODUCT_ID_COIN_4, "t4"));

		activity.mHelper = signedHelper();
		requestPurchasing(PRODUCT_ID_COIN_4);
		// A cancelled flow under the signed helper pays nothing either.
		activity.onActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertNull(prefs().getString(KEY_COIN_COUNT, null));
	}

	// Rewarded video

	@Test
	public void finishedRewardedVideoEarnsTheCoinReward() {
		Cocos2dxMyActivity activity = launch();
		requestRewardedVideo();
		assertTrue(prefs().getBoolean(KEY_IS_LOADED_PLAY_MOVIE_AD, false));
		playingVideoAd();
		IntentForResult video = started(activity);
		assertEquals(FYBER_MOVIE_ADS_REQUEST_CODE, video.requestCode);
		assertEquals(AdFormat.REWARDED_VIDEO, AdFormat.fromIntent(video.intent));
		// The movie button stays disabled while the video plays.
		assertFalse(prefs().getBoolean(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true));

		// A finished engagement grants the coin reward and clears the loaded flag.
		activity.onActivityResult(FYBER_MOVIE_ADS_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
		assertTrue(prefs().getBoolean(KEY_IS_GET_COIN_MOVIE_AD, false));
		assertFalse(prefs().getBoolean(KEY_IS_LOADED_PLAY_MOVIE_AD, true));
		assertFalse(prefs().getBoolean(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true));
	}

	@Test
	public void abortedOrMissingVideoTurnsTheMovieButtonBackOn() {
		Cocos2dxMyActivity activity = launch();
		requestRewardedVideo();
		playingVideoAd();
		activity.onActivityResult(FYBER_MOVIE_ADS_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_ABORTED"));
		assertTrue(prefs().getBoolean(KEY_IS_ENABLE_BUTTON_MOVIE_AD, false));
		assertFalse(prefs().getBoolean(KEY_IS_GET_COIN_MOVIE_AD, false));

		// After onAdNotAvailable, the button is forced off and any intent started so far is
		// drained, so that the null check at the end sees only what playingVideoAd started.
		activity.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
		prefs().edit().putBoolean(KEY_IS_ENABLE_BUTTON_MOVIE_AD, false).commit();
		started(activity);
		playingVideoAd();
		assertNull(started(activity));
		assertTrue(prefs().getBoolean(KEY_IS_ENABLE_BUTTON_MOVIE_AD, false));
	}

	// Interstitial

	@Test
	public void interstitialIsShownOnce() {
		Cocos2dxMyActivity activity = launch();
		requestInterstitial();
		assertTrue(prefs().getBoolean(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false));
		launchInterstitial();
		IntentForResult ad = started(activity);
		assertEquals(FYBER_INTERSTITIAL_ADS_REQUEST_CODE, ad.requestCode);
		assertEquals(AdFormat.INTERSTITIAL, AdFormat.fromIntent(ad.intent));
		assertFalse(prefs().getBoolean(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, true));
		// A second launch starts nothing, because the first cleared the loaded flag.
		launchInterstitial();
		assertNull(started(activity));

		activity.onActivityResult(FYBER_INTERSTITIAL_ADS_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("AD_STATUS", InterstitialAdCloseReason.ReasonUserClosedAd));
		assertFalse(prefs().getBoolean(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, true));
	}

	// Leaderboards

	@Test
	public void gameServiceSignsInThenSubmitsTheBestScoreAndOpensTheLeaderboards() {
		Cocos2dxMyActivity activity = launch();
		prefs().edit().putString(KEY_HIGH_SCORE, "1234").commit();
		// The first call only opens the leaderboard request and submits no score.
		startGameService();
		assertEquals(REQUEST_LEADERBOARD, started(activity).requestCode);
		assertTrue(ShadowLog.getLogsForTag("Games").isEmpty());

		startGameService();
		// On the second call the score from KEY_HIGH_SCORE is submitted before the leaderboards
		// open.
		assertEquals("submitScore YOUR_LEADERBOARD_ID 1234", ShadowLog.getLogsForTag("Games").get(0).msg);
		assertEquals(REQUEST_LEADERBOARD, started(activity).requestCode);
	}

	// Analytics

	@Test
	public void sendEventHandsTheEventToTheTracker() throws InterruptedException {
		launch();
		sendEvent("category", "action", "label", 7);
		awaitHit("ea=action, ec=category, el=label, ev=7");
	}

	// Share

	@Test
	public void tweetWithoutTheShareAppOpensItsMarketPage() {
		Cocos2dxMyActivity activity = launch();
		// shareFromID is reset so that the check at the end shows a share without the app never
		// sets it.
		shareFromID = 0;
		tweet("text", "icon.png", false, 2);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.twitter.android"), market.getData());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, shareFromID);
	}

	@Test
	public void tweetSharesTheTextWithTheImage() throws Exception {
		Cocos2dxMyActivity activity = launch();
		PackageInfo shareApp = new PackageInfo();
		shareApp.packageName = "com.twitter.android";
		// Installing the share app lets tweet build the share intent instead of opening the market
		// page.
		shadowOf(app.getPackageManager()).installPackage(shareApp);
		// An asset path; the image is expected as a non-empty PNG file in EXTRA_STREAM.
		tweet("drawable", "images/icon.png", false, 3);
		IntentForResult share = started(activity);
		assertEquals(0, share.requestCode);
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals("com.twitter.android", share.intent.getPackage());
		assertEquals("drawable", share.intent.getStringExtra(Intent.EXTRA_TEXT));
		File png = new File(((Uri) share.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(png.getName().endsWith(".png") && png.length() > 0);

		File screenshot = new File(app.getCacheDir(), "screenshot.jpg");
		Files.write(screenshot.toPath(), new byte[] {1, 2, 3});
		// A file outside the assets is copied with its 3 bytes under the name screenshot.jpeg.
		tweet("screenshot", screenshot.getPath(), false, 3);
		Uri copy = started(activity).intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("screenshot.jpeg", copy.getLastPathSegment());
		assertEquals(3, new File(copy.getPath()).length());
		assertEquals(3, shareFromID);
	}

	@Test
	public void sharedDialogPaysTheBonusOnce() throws Exception {
		Cocos2dxMyActivity activity = launch();
		shareFromID = SHARE_TYPE_FACEBOOK;
		prefs().edit().putBoolean(KEY_IS_ALLOW_SHARE_BONUS, true).commit();
		// Two results with code 0 must pay the bonus once; a bonus of 100, for example, would be
		// stored as "100.0".
		activity.onActivityResult(0, Activity.RESULT_OK, null);
		activity.onActivityResult(0, Activity.RESULT_OK, null);
		assertEquals(String.valueOf((float) GET_SHARE_BONUS_COIN), prefs().getString(KEY_COIN_COUNT, null));
		assertTrue(prefs().getBoolean(KEY_IS_SHARED_VIA_DIALOG, false));
		assertEquals(app.getString(R.string.get_coin_bonus), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		awaitHit("el=shareViaDialogWithBonus_1");
	}

	// Dialogs

	@Test
	public void appDialogOkOpensTheAppsMarketPage() {
		Cocos2dxMyActivity activity = launch();
		showDialog("plain");
		assertEquals("plain", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		showAppDialog("try this", "com.example.other");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("try this", shadowOf(dialog).getMessage());
		// The app dialog starts nothing until its positive button is clicked.
		assertNull(shadowOf(activity).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("market://details?id=com.example.other"), shadowOf(activity).getNextStartedActivity().getData());
	}

	// Local notifications

	@Test
	public void localNotificationIsPostedAtItsTimeAndCanBeCancelled() throws Exception {
		launch();
		long before = System.currentTimeMillis();
		showLocalNotification("come back", 3600, 7);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// 3600 seconds is 3,600,000 ms, so the trigger must fall within that offset of the times
		// before and after the call.
		assertTrue(alarm.getTriggerAtMs() >= before + 3600_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3600_000);
		// Sending the alarm's intent, then idling, lets LocalNotificationReceiver post the
		// notification under id 7.
		alarm.operation.send();
		idle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(notifications).getNotification(7);
		assertEquals("come back", posted.extras.getString(Notification.EXTRA_TEXT));

		cancelLocalNotification(7);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
	}
}
