// Stand-in for the games sample's sign-in helper: no Play services connection here; onStart signs
// in at once and onStop signs out.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public static final int CLIENT_GAMES = 0x01;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final Activity activity;
	private GameHelperListener listener;
	private boolean signedIn;

	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	/**
	 * Call setup first: until then listener is null here and this throws.
	 */
	public void onStart(Activity activity) {
		signedIn = true;
		listener.onSignInSucceeded();
	}

	public void onStop() {
		signedIn = false;
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	/**
	 * Always null in this stub, whereas the real helper returns its GoogleApiClient.
	 */
	public GoogleApiClient getApiClient() {
		return null;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	public void onConnectionFailed(ConnectionResult result) {
		signedIn = false;
		listener.onSignInFailed();
	}

	public Dialog makeSimpleDialog(String message) {
		return makeSimpleDialog(null, message);
	}

	public Dialog makeSimpleDialog(String title, String message) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).create();
	}
}
