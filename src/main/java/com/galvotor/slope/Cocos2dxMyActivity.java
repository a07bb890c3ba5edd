/*
 * Hosts a Cocos2d-x game as its Android activity and exposes static entry points that reach the
 * live instance through `my`. These entry points cover in-app billing of coin packs and ad
 * removal, Fyber rewarded-video and interstitial ads, the Play Games leaderboard, sharing through
 * an installed app, dialogs, local notifications and analytics events. Most outcomes are not
 * returned to the caller; they are written as flags and counts into the "Cocos2dxPrefsFile"
 * SharedPreferences. For ads, a request ends in onAdAvailable or onAdNotAvailable, which cache an
 * Intent and set a loaded flag; playingVideoAd or launchInterstitial then starts it, and
 * onActivityResult turns the outcome into flags. For billing, setup triggers an inventory query
 * that caches local prices, consumes owned coin purchases and restores ad removal, while the
 * purchase listener credits coins. onCreate must run before any static method, because it sets
 * `my` and `sContext`.
 */
package com.galvotor.slope;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.LinearLayout;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.utils.FyberLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.galvotor.slope.InAppPurchaseStudy.util.IabHelper;
import com.galvotor.slope.InAppPurchaseStudy.util.IabResult;
import com.galvotor.slope.InAppPurchaseStudy.util.Inventory;
import com.galvotor.slope.InAppPurchaseStudy.util.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.cocos2dx.cpp.AnalyticsApplication;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Being abstract, it must be subclassed before it can be instantiated. The instance is itself the
 * callback target for the Google API client, the GameHelper, Fyber ad requests and virtual
 * currency queries.
 */
public abstract class Cocos2dxMyActivity extends Cocos2dxActivity
	implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	GameHelper.GameHelperListener, RequestCallback, VirtualCurrencyCallback	{
	
	// InAppBilling
    IabHelper mHelper;
    
	// 広告の広告ユニットID
    public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	
	/**
	 * MC doubles as the fallback value that getRequestCode returns for any ad format it does not
	 * map.
	 */
	static final int MC = -1;
	static final int WC = -2;

	private static final String LOG_TAG = "interstitial";
	
	// startActivityForResultに使う定数
	static final int RC_REQUEST = 10000;
	/**
	 * Used when starting the leaderboard screen. Its result reaches GameHelper through
	 * onActivityResult.
	 */
	static final int REQUEST_LEADERBOARD = 5000;
	
	/**
	 * These three codes are only returned by getRequestCode. The activity starts ads with the two
	 * FYBER_* codes below, and those are the only ad codes onActivityResult matches.
	 */
	static final int OFFER_WALL_REQUEST_CODE = 1;
	static final int REWARDED_VIDEO_REQUEST_CODE = 2;
	static final int INTERSTITIAL_REQUEST_CODE = 3;
	static final int FYBER_MOVIE_ADS_REQUEST_CODE = 1234;
	static final int FYBER_INTERSTITIAL_ADS_REQUEST_CODE = 5678;
	
	/**
	 * Filled by onAdAvailable and set back to null by onAdNotAvailable, and for interstitials also
	 * by launchInterstitial. A null value means no ad of that format is ready to start.
	 */
	public static Intent intentInterstitial = null;
	public static Intent intentVideo = null;
	
	/**
	 * Points at the most recently created instance. Every static entry point dereferences it, so
	 * calling any of them before onCreate throws a NullPointerException.
	 */
	static Cocos2dxMyActivity my;
	
    /**
     * Application context set in onCreate, used by static helpers for resources, the package
     * manager and preferences.
     */
    private static Context sContext;
    
    // SharedPreferencesのキー
    public static final String KEY_PRICE_LOCALE_ITEM_1 = "key_price_locale_item_1";
    /**
     * The four price keys hold the store-formatted local price string of the matching coin
     * product, cached by the inventory listener.
     */
    public static final String KEY_PRICE_LOCALE_ITEM_2 = "key_price_locale_item_2";
    public static final String KEY_PRICE_LOCALE_ITEM_3 = "key_price_locale_item_3";
    public static final String KEY_PRICE_LOCALE_ITEM_4 = "key_price_locale_item_4";
    /**
     * Set to true either by a completed remove-ads purchase or by restoring it from the inventory.
     */
    public static final String KEY_IS_BUY_REMOVE_ADS = "key_is_buy_remove_ads";
    /**
     * The coin count is stored as the String form of a float, for example "4000.0", and
     * setSharedPreferencesPlusCount parses it back that way.
     */
    public static final String KEY_COIN_COUNT = "key_coin_count";
    public static final String KEY_IS_ALLOW_SHARE_BONUS = "is_allow_share_bonus_key";
    public static final String KEY_IS_GET_COIN_MOVIE_AD = "key_is_get_coin_movie_ad";
    public static final String KEY_IS_ENABLE_BUTTON_MOVIE_AD = "key_is_enable_button_movie_ad";
    /**
     * Stored as a String and parsed with Long.parseLong by updateBestScore, so it must hold an
     * integer.
     */
    public static final String KEY_HIGH_SCORE = "key_high_score";
    /**
     * Set true when an interstitial Intent arrives, and false once it is launched, closed or
     * unavailable.
     */
    public static final String KEY_IS_LOADED_SHOW_INTERSTISIAL_AD = "key_is_loaded_show_interstisial_ad";
    /**
     * Set true only in onAdAvailable for rewarded video; every failure, abort, finish or
     * missing-ad path clears it.
     */
    public static final String KEY_IS_LOADED_PLAY_MOVIE_AD = "key_is_loaded_play_movie_ad";
    public static final String KEY_PLAY_MOVIE_AD_TIME = "key_play_movie_ad_time";
    public static final String KEY_DIALOG_SHARE_TEXT_TEST_ID = "dialog_share_text_test_id";
    public static final String KEY_IS_SHARED_VIA_DIALOG = "key_is_shared_via_dialog";
    
    // InAppBilling IDs
    public static final String PRODUCT_ID_REMOVE_ADS = "com.galvotor.slope.removeads";
    /**
     * The trailing numbers are the coin amounts credited, matching BUY_COIN_1 to BUY_COIN_4 in
     * order.
     */
    public static final String PRODUCT_ID_COIN_1 = "com.galvotor.slope.coin1";// 4000
    public static final String PRODUCT_ID_COIN_2 = "com.galvotor.slope.coin3";// 15000
    public static final String PRODUCT_ID_COIN_3 = "com.galvotor.slope.coin5";// 30000
    public static final String PRODUCT_ID_COIN_4 = "com.galvotor.slope.coin10";// 75000
    
    // 付与するコイン数
    public static final int BUY_COIN_1 = 4000;
    public static final int BUY_COIN_2 = 15000;
    public static final int BUY_COIN_3 = 30000;
    public static final int BUY_COIN_4 = 75000;
    /**
     * Credited at most once per grant of KEY_IS_ALLOW_SHARE_BONUS, because onActivityResult clears
     * that flag when it pays out.
     */
    public static final int GET_SHARE_BONUS_COIN = 4000;
	
    // BGM & BSE
    MediaPlayer mediaPlayer;
    
    // Share
    public static int shareFromID = 0;
    /**
     * onActivityResult compares shareFromID against SHARE_TYPE_FACEBOOK by name and against the
     * literals 2, 3 and 4 for the other sources.
     */
    public static final int SHARE_TYPE_TWITTER = 0x0000;
    public static final int SHARE_TYPE_FACEBOOK = 0x0001;
    public static final int SHARE_TYPE_LINE = 0x0002;
    /**
     * Both fields are overwritten on every tweet call.
     */
    boolean isGetIncentive = false;
    String imagePath = null;
    
    // ランキング用
	protected static GameHelper mGameHelper;
    /**
     * Not read anywhere here; onCreate builds GameHelper with GameHelper.CLIENT_GAMES directly.
     */
    protected int mRequestedClients = CLIENT_GAMES;
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_PLUS = 0x02;
	public static final int CLIENT_ALL = 11;
	protected boolean mDebugLog = false;
	
	// Ad
	public static LinearLayout linearLayout;
	public static LinearLayout linearLayout2;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// super must run first so the Cocos2d-x view exists. The two static references are set
		// next, because callbacks started below can call static helpers that use them.
		super.onCreate(savedInstanceState);
		sContext = getApplicationContext();

		my = this;

		// InAppの検証に使う公開鍵
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // IabHelper verifies purchase signatures with this public key.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Setup is asynchronous, so the listener may run after onDestroy has set mHelper to null;
        // hence the null check inside it.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (mHelper == null || result.isFailure()) {
                	return;
                }
                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                ArrayList<String> additionalSkuList = new ArrayList<String>();
                additionalSkuList.add(PRODUCT_ID_COIN_1);
                additionalSkuList.add(PRODUCT_ID_COIN_2);
                additionalSkuList.add(PRODUCT_ID_COIN_3);
                additionalSkuList.add(PRODUCT_ID_COIN_4);
                
                // Passing true asks for SKU details as well as purchases. Without the four extra
                // SKUs, their prices could not be cached.
                mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
            }
        });
        
        // Clears any loaded-video flag left over from an earlier session, since no video Intent
        // exists yet in this process.
        my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
        
        // 購入時の効果音
		mediaPlayer = MediaPlayer.create( getApplicationContext(), R.raw.purchased_coin );

		// ランキング用
		mGameHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
	    // Registers this activity as the GameHelperListener, so sign-in results arrive at
	    // onSignInSucceeded or onSignInFailed.
	    mGameHelper.setup(this);
	}

	/**
	 * Runs Fyber start on every ad request. It returns false only when Fyber rejects the app id or
	 * token with an IllegalArgumentException, which the callers treat as a reason to skip the
	 * request.
	 */
	static boolean callFyberSDK()
	{
		String appId = "YOUR_FYBER_APP_ID";
		boolean success = true;
		try
		{
			Fyber.with(appId, my).withSecurityToken("YOUR_FYBER_SECURITY_TOKEN").start();
		}
		catch(IllegalArgumentException e)
		{
			Log.d("Fyber", e.getLocalizedMessage());
			success = false;
		}
		return success;
	}

	/**
	 * The request is built on the UI thread. Its outcome returns asynchronously through
	 * onAdAvailable, onAdNotAvailable or onRequestError, with currency results in onSuccess or
	 * onError.
	 */
	public static void requestRewardedVideo()
	{
		Log.d("Fyber", "requestRewardedVideo()");
		if(callFyberSDK() == false)
			return;

		try {
			my.runOnUiThread(new Runnable() {
				public void run() {
					// Attaching a currency requester with notifications off asks Fyber to check
					// the reward without showing its own message.
					RewardedVideoRequester.create(my)
					.withVirtualCurrencyRequester(my.getVirtualCurrencyRequester())
					.notifyUserOnCompletion(false)
					.request(my);
				}
			});
		} catch (ExceptionInInitializerError e) {
			Log.e("Fyber", "RewardedVideoRequesterError");
			e.getCause().printStackTrace();
		} catch (Exception e) {}
	}

	public static void playingVideoAd()
	{
		// A non-null Intent exists only after onAdAvailable reported a rewarded video.
		if(intentVideo != null)
		{
			// The movie button is disabled while the video plays. An abort, an error, an unknown
			// status or a result that is not OK in onActivityResult turns it back on.
			my.startActivityForResult(intentVideo, FYBER_MOVIE_ADS_REQUEST_CODE);
			my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, false);
		}else
		{
			// With nothing to play, both flags are reset so the movie button is usable again.
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
			my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);
		}
	}
	/**
	 * Only logs; the loaded and button flags keep whatever values they had.
	 */
	@Override
	/*Fyber*/
	public void onRequestError(RequestError requestError) {
		Log.e("Fyber", "onRequestError");
		Log.e("Fyber", "request error: " + requestError.getDescription());
	}

	/**
	 * Only logs. Coins for a video are signalled through KEY_IS_GET_COIN_MOVIE_AD in
	 * onActivityResult instead.
	 */
	@Override
	/*VirtualCurrency*/
	public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
		Log.d("Fyber", "onSuccess");
	}

	@Override
	/*VirtualCurrency*/
	public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
		Log.e("Fyber", "onError");
		/// Error message (String):
		Log.d("", "Virtual Currency Server error received - " + virtualCurrencyErrorResponse.getErrorMessage());
		my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
		my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);
	}

	/**
	 * Each call builds a new requester with reward notifications turned off.
	 */
	private VirtualCurrencyRequester getVirtualCurrencyRequester() {
		return VirtualCurrencyRequester.create(this).notifyUserOnReward(false);
	}

	@Override
	/*AvailableCallback*/
	public void onAdAvailable(Intent intent) {
		// The switch covers only rewarded video and interstitial; any other format is ignored and
		// nothing is cached.
		AdFormat adFormat = AdFormat.fromIntent(intent);

		switch (adFormat)
		{
			case REWARDED_VIDEO:
				my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, true);
				intentVideo = intent;
				Log.d("Fyber", "onAdAvailable rewardedVideo");
				break;
			case INTERSTITIAL:
				my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, true);
				intentInterstitial = intent;
				Log.d("Fyber", "onAdAvailable intentInterstitial");
				break;
		}
	}

	@Override
	/*AvailableCallback*/
	public void onAdNotAvailable(AdFormat adFormat) {
		Log.e("Fyber", "onAdNotAvailable");
		Log.e("Fyber", "No ads available for the ad format: " + adFormat);
		switch (adFormat) {
			case REWARDED_VIDEO:
				// The cached Intent is dropped as well, so playingVideoAd falls into its no-video
				// branch.
				my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
				intentVideo = null;
				break;
			case INTERSTITIAL:
				my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
				intentInterstitial = null;
				break;
		}
	}

	/*AvailableCallback*/
	public int getRequestCode(AdFormat adFormat) {
		// Starts at MC, so any other format returns -1. For example, REWARDED_VIDEO maps to 2 and
		// OFFER_WALL maps to 1.
		int requestCode = MC;
		switch (adFormat) {
			case OFFER_WALL:
				requestCode = OFFER_WALL_REQUEST_CODE;
				break;
			case REWARDED_VIDEO:
				requestCode = REWARDED_VIDEO_REQUEST_CODE;
				break;
			case INTERSTITIAL:
				requestCode = INTERSTITIAL_REQUEST_CODE;
				break;
		}
		return requestCode;
	}

	/*Interstitial*/
	public static void requestInterstitial()
	{
		// Mirrors requestRewardedVideo but without a currency requester; the result arrives in
		// onAdAvailable with the INTERSTITIAL format.
		Log.d("Fyber", "requestInterstitial()");
		if(callFyberSDK() == false)
			return;

		try {
			my.runOnUiThread(new Runnable() {
				public void run() {
					InterstitialRequester.create(my).request(my);
				}
			});
		} catch (Exception e) {}
	}

	/*Interstitial*/
	public static void launchInterstitial()
	{
		Log.d("Fyber", "launchInterstitial()");
		// A launched interstitial Intent is cleared, so each one starts only once and a new
		// request is needed for the next.
		if(intentInterstitial != null)
		{
			my.startActivityForResult(intentInterstitial, FYBER_INTERSTITIAL_ADS_REQUEST_CODE);

			my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
			intentInterstitial = null;
		}else
		{
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
		}
	}

	public static void updateBestScore(){
		// Submits nothing unless GameHelper exists and reports a signed-in player.
		if(mGameHelper != null && mGameHelper.isSignedIn())
		{
			my.runOnUiThread(new Runnable() {
				public void run() {
					// A missing key reads as "0", so a fresh install submits a score of 0. A
					// stored "1520" submits 1520.
					long bestScore =  Long.parseLong(sContext.getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE).getString(KEY_HIGH_SCORE, "0"));
					Games.Leaderboards.submitScore(mGameHelper.getApiClient(),sContext.getString(R.string.lb_id),bestScore);
				}
			});
		}
	}

	public static void startGameService(){
		if(mGameHelper != null)
		{
			// When signed in, it pushes the stored score and then opens all leaderboards at once.
			// Otherwise onStart begins sign-in, and onSignInSucceeded opens the leaderboards
			// later.
			if( mGameHelper.isSignedIn() ) {
				updateBestScore();
				my.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGameHelper.getApiClient()), REQUEST_LEADERBOARD);
			}else{
				mGameHelper.onStart(my);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// onStart does not start GameHelper, which only starts through startGameService; this stop
		// is still passed on to it.
		if(mGameHelper != null)
		{
			mGameHelper.onStop();
		}
	}

	/**
	 * Connection events are handled inside GameHelper, so these two callbacks do nothing here.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if(mGameHelper != null)
		{
			// Passes the failure to GameHelper, which decides whether to retry or report the
			// sign-in error.
			mGameHelper.onConnectionFailed(connectionResult);
		}
	}
	protected void showAlert(String message) {
		// Both overloads show nothing when GameHelper is null.
		if(mGameHelper != null)
			mGameHelper.makeSimpleDialog(message).show();
	}

	protected void showAlert(String title, String message) {
		if(mGameHelper != null)
			mGameHelper.makeSimpleDialog(title, message).show();
	}


	/**
	 * A failed sign-in is silent; the leaderboard simply does not open.
	 */
	public void onSignInFailed() {
	}
	@Override
	public void onSignInSucceeded() {
		// Reached after sign-in that startGameService started, so the leaderboard the player asked
		// for opens right away.
		my.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGameHelper.getApiClient()), REQUEST_LEADERBOARD);//リーダーボード表示
	}


	/**
	 * The cast requires the application object to be an AnalyticsApplication, or a
	 * ClassCastException is thrown.
	 */
	public static void sendEvent(String category, String action, String label, int value)
	{
		// 解析用のインスタンスの取得
		Tracker t = ((AnalyticsApplication) Cocos2dxActivity.getContext().getApplicationContext()).getTracker();

		// タグとキーの指定、イベントの送信
		t.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
	}

	protected void requestBilling(String productID)
	{
		try{
			if (mHelper != null)
			{
				// Clearing the helper's busy flag first lets a purchase start even if an earlier
				// async operation never reported completion.
				mHelper.flagEndAsync();
			}
			if(!mHelper.isAsyncInProgress()){
				mHelper.launchPurchaseFlow(this, productID, RC_REQUEST,
						mPurchaseFinishedListener);
			}
		} catch(IllegalStateException e){
			// IabHelper throws IllegalStateException when an operation is already running;
			// clearing the flag here lets the next call go through.
			mHelper.flagEndAsync();
		}
	}

	/**
	 * Static bridge for the game side. It runs on the single stored instance.
	 */
	public static void requestPurchasing(String productID) {
		my.requestBilling(productID);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// InAppBilling
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	// InAppBiliing
	// Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Works through three steps in order: it caches prices, consumes owned coin purchases, and
		// restores remove-ads. It stops if the helper was disposed or the query failed.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			SharedPreferences prefPrice = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editorPrice = prefPrice.edit();
			// 現地通貨の価格情報を保存
			if (inventory != null) {
				if (inventory.getSkuDetails(PRODUCT_ID_COIN_1) != null) {
					editorPrice.putString(KEY_PRICE_LOCALE_ITEM_1, inventory.getSkuDetails(PRODUCT_ID_COIN_1).getPrice());
				}
				if (inventory.getSkuDetails(PRODUCT_ID_COIN_2) != null) {
					editorPrice.putString(KEY_PRICE_LOCALE_ITEM_2, inventory.getSkuDetails(PRODUCT_ID_COIN_2).getPrice());
				}
				if (inventory.getSkuDetails(PRODUCT_ID_COIN_3) != null) {
					editorPrice.putString(KEY_PRICE_LOCALE_ITEM_3, inventory.getSkuDetails(PRODUCT_ID_COIN_3).getPrice());
				}
				if (inventory.getSkuDetails(PRODUCT_ID_COIN_4) != null) {
					editorPrice.putString(KEY_PRICE_LOCALE_ITEM_4, inventory.getSkuDetails(PRODUCT_ID_COIN_4).getPrice());
				}
				editorPrice.commit();
			}

			// Coin purchases still owned at startup are consumed so they can be bought again. No
			// coins are added in this path; crediting happens only in the purchase listener.
			if (inventory.getPurchase(PRODUCT_ID_COIN_1) != null) {
				mHelper.consumeAsync(inventory.getPurchase(PRODUCT_ID_COIN_1),
						mConsumeFinishedListener);
			}
			if (inventory.getPurchase(PRODUCT_ID_COIN_2) != null) {
				mHelper.consumeAsync(inventory.getPurchase(PRODUCT_ID_COIN_2),
						mConsumeFinishedListener);
			}
			if (inventory.getPurchase(PRODUCT_ID_COIN_3) != null) {
				mHelper.consumeAsync(inventory.getPurchase(PRODUCT_ID_COIN_3),
						mConsumeFinishedListener);
			}
			if (inventory.getPurchase(PRODUCT_ID_COIN_4) != null) {
				mHelper.consumeAsync(inventory.getPurchase(PRODUCT_ID_COIN_4),
						mConsumeFinishedListener);
			}

			SharedPreferences pref = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
			// Remove-ads is never consumed, so it stays in the inventory. The check against the
			// stored flag means the restore event is sent only when the flag was not already true.
			if (inventory.hasPurchase(PRODUCT_ID_REMOVE_ADS) && !pref.getBoolean(KEY_IS_BUY_REMOVE_ADS, false)) {
				setSharedPreferencesIsBool(KEY_IS_BUY_REMOVE_ADS, true);// RemoveAdsを復元
				sendEvent("restore", "restoreRemoveAds", "restoreRemoveAds", 1);
			}
		}
	};

	// Callback for when a purchase is finished
	// InAppBilling
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Only successful purchases get past the early returns. The SKU then picks one branch, and
		// an unknown SKU does nothing.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null) {
				return;
			}

			if (result.isFailure()) {
				return;
			}

			// 購入ロジック
			if (purchase.getSku().equals(PRODUCT_ID_COIN_1)) {
				// Coins are written before consumeAsync is started, so the credit does not wait
				// for consumption to finish.
				setSharedPreferencesPlusCount(KEY_COIN_COUNT, BUY_COIN_1);
				mHelper.consumeAsync(purchase,mConsumeFinishedListener);
				mediaPlayer.start();
				sendEvent("purchase", "purchaseCoin1", "purchaseCoin1", 1);
			} else if (purchase.getSku().equals(PRODUCT_ID_COIN_2)) {
				setSharedPreferencesPlusCount(KEY_COIN_COUNT, BUY_COIN_2);
				mHelper.consumeAsync(purchase,mConsumeFinishedListener);
				mediaPlayer.start();
				sendEvent("purchase", "purchaseCoin2", "purchaseCoin2", 1);
			} else if (purchase.getSku().equals(PRODUCT_ID_COIN_3)) {
				setSharedPreferencesPlusCount(KEY_COIN_COUNT, BUY_COIN_3);
				mHelper.consumeAsync(purchase,mConsumeFinishedListener);
				mediaPlayer.start();
				sendEvent("purchase", "purchaseCoin3", "purchaseCoin3", 1);
			} else if (purchase.getSku().equals(PRODUCT_ID_COIN_4)) {
				setSharedPreferencesPlusCount(KEY_COIN_COUNT, BUY_COIN_4);
				mHelper.consumeAsync(purchase,mConsumeFinishedListener);
				mediaPlayer.start();
				sendEvent("purchase", "purchaseCoin4", "purchaseCoin4", 1);
			} else if (purchase.getSku().equals(PRODUCT_ID_REMOVE_ADS)) {
				// Remove-ads is not consumed, which keeps it ownable and lets the inventory query
				// restore it later.
				setSharedPreferencesIsBool(KEY_IS_BUY_REMOVE_ADS, true);// RemoveAdsを購入
				mediaPlayer.start();
				sendEvent("purchase", "purchaseRemoveAds", "purchaseRemoveAds", 1);
			}
		}
	};

	/* コンシューマブルな場合、この処理をいれないと、2度と再購入できなくなる */
	// InAppBilling
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Consumption results are ignored. The coins were already credited when the purchase
			// finished.
			if (mHelper == null) return;
		}
	};

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Asks for 5-6-5 RGB colour bits, no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	// Twitterのインストールを確認してシェアする
	public static void tweet(String text, String image, boolean from, int fromID) {
		// These are stored even when the target app is missing, in which case isInstalledApp opens
		// its store page and nothing is shared.
		my.isGetIncentive = from;
		my.imagePath = image;
		if (isInstalledApp(sContext.getString(R.string.app_url_twitter))){
			shareFromID = fromID;
			Uri uriSharePhoto = null;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,text);

			// For example "/data/files/screenshot.png" trims to "screenshot", which selects the
			// file-copy path. Any other name is looked up as a drawable resource.
			String imageName = trimImageName(image);
			if (imageName != null) {
				if( "screenshot".equals(imageName) )
				{
					uriSharePhoto = saveShareImageScreenshot(image);
				}
				else
				{
					uriSharePhoto = saveShareImage(imageName);
				}
				if(uriSharePhoto != null)
				{
					intent.putExtra(Intent.EXTRA_STREAM, uriSharePhoto);
				}
			}
			intent.setPackage(sContext.getString(R.string.app_url_twitter));
			// Request code 0 is what onActivityResult uses to recognise a finished share, together
			// with shareFromID.
			my.startActivityForResult(intent, 0);
			if(uriSharePhoto != null)
			{
				File file = new File(sContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/slope/" + uriSharePhoto);
				file.delete();
			}
		}
	}

	public static void showDialog(final String text) {
		// Dialogs must be built on the UI thread, because this may be called from the game thread.
		my.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Cocos2dxActivity.getContext())
				.setMessage(text)
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
			}
		});
	}

	public static void showAppDialog(final String text, final String appUrl)
	{
		my.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Cocos2dxActivity.getContext())
				.setMessage(text)
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {
							// Pressing OK sends the player to the store page for appUrl.
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// 應用的下載地址
								openMarket(appUrl);
							}
						}).show();
			}
		});
	}
	
	static void openMarket(String appUrl){
		// 應用的下載地址
		Uri uri = Uri.parse("market://details?id="+appUrl);
		Intent intent=new Intent(Intent.ACTION_VIEW,uri);
		my.startActivity(intent);
	}
	
	// 未インストールならマーケットを開いてfalseを返す
	private static boolean isInstalledApp(String appUrl){
		// getApplicationInfo throws NameNotFoundException for a package that is not installed. As
		// a side effect, that case also opens the store.
		PackageManager packageManager = sContext.getPackageManager();
		try {
			packageManager.getApplicationInfo(appUrl, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			openMarket(appUrl);
			return false;
		}
		return true;
	}
	
	private static byte[] readFileToByte(String filePath) throws Exception{  
		// One byte is read per call, and the loop ends when read returns -1 at the end of the
		// file.
		byte b[] = new byte[1]; //每次读取1个字节的缓冲区
		FileInputStream fis = new FileInputStream(filePath);  
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		while(fis.read(b) > 0){  
			baos.write(b);  
		}  
		baos.close();  
		fis.close();  
		return baos.toByteArray();  
	}
	
	/**
	 * Copies the file at imageFileName into the public Pictures directory as "screenshot.jpeg",
	 * replacing any earlier copy. It returns a file Uri, or null when reading or writing fails.
	 */
	private static Uri saveShareImageScreenshot(String imageFileName) {
		byte[] data = null;
		try {
			data = readFileToByte(imageFileName);
		} catch (Exception e1) {
			return null;
		}
		File savePath = Environment.getExternalStoragePublicDirectory (     
				Environment.DIRECTORY_PICTURES); 
		File saveFile = new File(savePath, "screenshot.jpeg");  
		if(!savePath.exists()){  
			savePath.mkdir();  
		}  
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFile);
			fos.write(data);  
			fos.close();
		} catch (Exception e) {
			try { if (fos != null) fos.close(); } catch (Exception e2) {}
			return null;
		}
		return Uri.fromFile(saveFile);
	}
	
	/**
	 * Strips everything up to the last "/" and from the last ".". For example "a/b/icon.v2.png"
	 * becomes "icon.v2", while a name with neither character is returned unchanged.
	 */
	private static String trimImageName(String image) {
		int point = image.lastIndexOf("/");
		if(point != -1){
			image = image.substring(point+1);
		}
		point = image.lastIndexOf(".");
		if(point != -1){
			image = image.substring(0,point);
		}
		return image;
	}
	
	private static Uri saveShareImage(String imageName) {
		Uri uriSharePhoto = null;
		if (imageName != null) {
			// getIdentifier returns 0 when no drawable has that name, and decoding then yields a
			// null Bitmap, so the method returns null.
			int resID = sContext.getResources().getIdentifier(
					imageName, "drawable", sContext.getPackageName());
			Bitmap bmp = BitmapFactory.decodeResource(sContext.getResources(),
					resID);
			if (bmp != null) {
				try {
					// 保存するフォルダ
					File mediaStorageDir = new File( 
							sContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
							"slope");

					// ないなら作る
					boolean check = (!mediaStorageDir.exists());
					// The non-short-circuit & still calls mkdirs when the folder exists. check
					// ends true only when the folder was missing and could not be created.
					check = check & (! mediaStorageDir.mkdirs());

					if (check)
						return null;

					// 画像の名前
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMddHH_mmss_SSS");
					// Uses the year, month-day-hour, minute-second and millisecond, so two saves
					// in the same millisecond would share a name.
					imageName = sdf.format(new Date()) + ".png";

					// 保存する
					FileOutputStream fos = new FileOutputStream(new File(mediaStorageDir, imageName));
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (FileNotFoundException e) {
					return null;
				} catch (IOException e) {
					return null;
				}

				// Built from the same folder and generated name that were just written.
				uriSharePhoto = Uri.parse("file://" 
						+ sContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) 
						+ "/slope/" 
						+ imageName);
			}
		}
		return uriSharePhoto;
	}

	// ローカル通知を設定する
	public static void showLocalNotification(String message, int sec, int id)
	{
		// The id is both the PendingIntent request code and the "notification_id" extra.
		// Scheduling again with the same id replaces the earlier alarm.
		PendingIntent sender = getPendingIntent(message, id);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// For example, sec = 3600 fires one hour from now. RTC_WAKEUP fires even if the device is
		// asleep.
		calendar.add(Calendar.SECOND, sec);//秒

		AlarmManager am = (AlarmManager)my.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}	

	// ローカル通知を削除する
	public static void cancelLocalNotification(int id)
	{
		// PendingIntent matching ignores extras, so a null message still finds the alarm scheduled
		// under the same id.
		PendingIntent sender = getPendingIntent(null, id);

		AlarmManager am = (AlarmManager)my.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}	

	private static PendingIntent getPendingIntent(String message, int id)
	{
		Intent i = new Intent(my.getApplicationContext(), LocalNotificationReceiver.class);
		i.putExtra("notification_id", id);
		i.putExtra("message", message);

		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this id but replaces its extras
		// with the new message.
		return PendingIntent.getBroadcast(my, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void setSharedPreferencesPlusCount(String key, int plusCount) {
		SharedPreferences pref = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		// A stored "100" or "100.0" parses to 100.0; adding 4000 stores "4100.0". A non-numeric
		// value throws NumberFormatException, and a float holds whole numbers exactly only up to
		// 16,777,216.
		float currentCount = 	Float.parseFloat(pref.getString(key, "0"));
		currentCount += plusCount;

		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, String.valueOf(currentCount));
		editor.commit();
	}

	/**
	 * commit writes synchronously, so the value is on disk before the method returns.
	 */
	public void setSharedPreferencesIsBool(String key, boolean isFlg) {
		SharedPreferences pref = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, isFlg);
		editor.commit();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
  		// Every result reaches GameHelper first, including billing, ad and share results, so it
  		// can finish a pending sign-in.
  		if (mGameHelper != null)
  		{
  			mGameHelper.onActivityResult(requestCode, resultCode, data);
  		}
		
		// InAppBilling
        if (requestCode == RC_REQUEST && mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            	super.onActivityResult(requestCode, resultCode, data);
            }
        }

        // The interstitial flag ends false for both OK and non-OK results; an OK result
        // additionally logs the close reason and any error message.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == FYBER_INTERSTITIAL_ADS_REQUEST_CODE)) {
        	InterstitialAdCloseReason adStatus = (InterstitialAdCloseReason) data.getSerializableExtra("AD_STATUS");
        	Log.d("Fyber", "Interstitial closed with status - " + adStatus);
        	if (adStatus.equals(InterstitialAdCloseReason.ReasonError)) {
        		String error = data.getStringExtra("ERROR_MESSAGE");
        		Log.e("Fyber", "Interstitial closed and error - " + error);
        	}
        	my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
        } else if ((resultCode != Activity.RESULT_OK) && (requestCode == FYBER_INTERSTITIAL_ADS_REQUEST_CODE)) {
        	Log.d("Fyber", "Interstitial closed and error - ");
        	my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == FYBER_MOVIE_ADS_REQUEST_CODE)) {
            // "CLOSE_FINISHED" is the only status that grants coins, through
            // KEY_IS_GET_COIN_MOVIE_AD. Every other status, and any non-OK result, re-enables the
            // movie button instead.
            String engagementStatus = data.getStringExtra("ENGAGEMENT_STATUS");
            switch (engagementStatus) {
                case "CLOSE_FINISHED":
                    FyberLogger.i("Fyber", "The video has finished after completing. The user will be rewarded.");
                    Log.d("Fyber", "REQUEST_STATUS_PARAMETER_FINISHED_VALUE");
                    // The movie button flag is left unchanged here, so it stays disabled after a
                    // rewarded video that finished.
                    my.setSharedPreferencesIsBool(KEY_IS_GET_COIN_MOVIE_AD, true);
                	my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
            		break;
    
                case "CLOSE_ABORTED":
                    FyberLogger.i("Fyber", "The video has finished before completing. The user might have aborted it, either explicitly (by tapping the close button) or implicitly (by switching to another app) or it was interrupted by an asynchronous event like an incoming phone call.");
                    Log.e("Fyber", "REQUEST_STATUS_PARAMETER_ABORTED_VALUE");
                	my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
                	my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);
                    break;
    
                case "ERROR":
                    FyberLogger.i("Fyber", "The video was interrupted or failed to play due to an error.");
                    Log.e("Fyber", "REQUEST_STATUS_PARAMETER_ERROR");
                	my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
                	my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);
                    break;
    
                default:
                	my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
                	my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);
    				break;
            }        	
        } else if ((resultCode != Activity.RESULT_OK) && (requestCode == FYBER_MOVIE_ADS_REQUEST_CODE)) {
        	my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
        	my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);
        } else if (intentVideo == null) {
        	my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
        }
        
       	// Request code 0 comes only from tweet. Which analytics event is sent depends on
       	// shareFromID, which tweet set.
       	if(resultCode == Activity.RESULT_OK && requestCode == 0){
            SharedPreferences pref = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
 	       	// With no stored test id, the default 1 gives the label "shareViaDialog_1".
 	       	int dialogShareTextTestID = pref.getInt(KEY_DIALOG_SHARE_TEXT_TEST_ID, 1);
 	       	String GAPath = "shareViaDialog_"+dialogShareTextTestID;

        	if(shareFromID == SHARE_TYPE_FACEBOOK){
    			sendEvent("share", "shareViaDialog", "shareViaDialog", 1);
 	       		
 	       		// The bonus is paid once: the allow flag is cleared in the same step that adds
 	       		// 4000 coins, so a later share only sends the event.
 	       		if(pref.getBoolean(KEY_IS_ALLOW_SHARE_BONUS, false)){
 		            MediaPlayer coinPlayer = MediaPlayer.create( getApplicationContext(), R.raw.coin );
 		            // The player releases itself when playback ends, because no field keeps a
 		            // reference to it.
 		            coinPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
 		            	public void onCompletion(MediaPlayer mp) {
 		            		mp.release();
 		            	}
 		            });
 		            coinPlayer.start();
    				setSharedPreferencesIsBool(KEY_IS_ALLOW_SHARE_BONUS, false);
    				setSharedPreferencesPlusCount(KEY_COIN_COUNT, GET_SHARE_BONUS_COIN);
    			showDialog(sContext.getString(R.string.get_coin_bonus));
    			GAPath = "shareViaDialogWithBonus_"+dialogShareTextTestID;
    			sendEvent("share", "shareViaDialog", GAPath, 1);
 	       		}else{
 	    			sendEvent("share", "shareViaDialog", GAPath, 1);
 	       		}
				// Marks that a dialog share completed, whether or not a bonus was paid.
				setSharedPreferencesIsBool( KEY_IS_SHARED_VIA_DIALOG, true );
        	}else if(shareFromID == 2){
    			sendEvent("share", "doShareViaGameOver", "doShareViaGameOver", 1);
        	}else if(shareFromID == 3){
    			sendEvent("share", "doShareViaSetting", "doShareViaSetting", 1);
        	}else if(shareFromID == 4){
    			sendEvent("share", "doShareViaGet", "doShareViaGet", 1);
        	}
		}
	}

}
