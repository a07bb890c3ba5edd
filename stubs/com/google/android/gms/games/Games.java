// Stand-in for Google Play games services' leaderboards: no Play services here; a submitted score
// is logged under the tag "Games" and the leaderboard screen is an intent that nothing answers.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class Games {
	public static class Leaderboards {
		public static void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
			Log.i("Games", "submitScore " + leaderboardId + " " + score);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}
}
