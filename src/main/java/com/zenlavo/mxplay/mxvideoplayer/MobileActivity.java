/*
 * Plays a video handed over by another app through a view or send intent, in landscape, inside an
 * MxTvPlayerWidget. After playback starts, onCreate schedules a repeating check on the main-thread
 * Handler that calls isNetworkAvailable. When the check finds no connection, it restarts the video
 * and shows a red snackbar; the next successful check shows a green one. setSnackBar and the check
 * share the isSnackShown flag, and onPause and onResume stop and restart the loop. Key and back
 * events are passed to the player first.
 */
package com.zenlavo.mxplay.mxvideoplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.zenlavo.mxplay.R;

import hb.xvideoplayer.MxTvPlayerWidget;
import hb.xvideoplayer.MxVideoPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MobileActivity extends AppCompatActivity {
    /**
     * Created only when onCreate accepts a video intent, so it stays null for any other launch;
     * onResume relies on that null to skip restarting.
     */
    Runnable connectionCheck;
    Intent intent;
    /**
     * Built with no looper argument during activity construction, so it runs its callbacks on the
     * main thread, as does the network probe.
     */
    Handler connectionCheckHandler = new Handler();
    private static final String TAG = "MobileActivity";
    MxTvPlayerWidget videoPlayerWidget;
    ConstraintLayout main_constrain;
    Snackbar snackbar;
    /**
     * True from the first snackbar until one second after a "back" snackbar is shown; it decides
     * whether going online needs announcing.
     */
    private boolean isSnackShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_mobile);
        // The repeating check does blocking HTTP I/O on the main thread, and permitting everything
        // keeps StrictMode from flagging that network access.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        main_constrain = findViewById(R.id.main_constrain);

        videoPlayerWidget = findViewById(R.id.mpw_video_player);
        intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.e(TAG, "onCreate: action " + action);
        Log.e(TAG, "onCreate: type " + type);
        try {
            // A send intent with a null type gets past this test, throws at type.contains below
            // and ends in the catch, which shows the toast.
            if (Intent.ACTION_SEND.equals(action) || (Intent.ACTION_VIEW.equals(action) && (type != null && !type.equals("")))) {
                if (type.contains("*/*") || type.startsWith("video/")) {
                    playFromIntent(intent);
                    // Every 5 seconds check the connection; replay the video while offline
                    connectionCheckHandler.postDelayed(connectionCheck = new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "run: checking internet");

                            try {
                                Log.e(TAG, "run: is 1:");
                                boolean online = isNetworkAvailable();
                                Log.e(TAG, "run: is:" + online);
                                if (!online) {
                                    playFromIntent(intent);
                                    setSnackBar(main_constrain, "No Internet Connection", false);
                                } else {
                                    Log.e(TAG, "run: net comback");
                                    // The "back" message is shown only after an offline message
                                    // has set isSnackShown, so a steady connection shows nothing.
                                    if (isSnackShown) {
                                        setSnackBar(main_constrain, "We are back now!!!", true);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "run: catch" + e);
                            }
                            // The runnable posts itself again, so the first run comes one second
                            // after onCreate and later runs every five seconds until
                            // removeCallbacks stops it.
                            connectionCheckHandler.postDelayed(connectionCheck, 5000);
                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Something Went Wrong !!!", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "onCreate: catch:" + e.getMessage());
        }
    }

    /**
     * Each offline pass makes a new indefinite snackbar, and the field keeps only the newest; a
     * "back" bar is dismissed after one second and the player is then told through
     * startdirectonnetgone.
     */
    public void setSnackBar(View view, String msg, boolean isBack) {
        /**
         * this function is set a snakbar
         */

        snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE);
        View snackbarView = snackbar.getView();
        // Red marks the offline message and green the recovery message.
        snackbarView.setBackgroundColor(!isBack ? Color.RED : Color.parseColor("#4CAF50"));
        isSnackShown = true;
        if (!isBack) {
            snackbar.show();
        } else {
            snackbar.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    videoPlayerWidget.startdirectonnetgone();
                    // Clearing the flag means later online checks stay silent until another
                    // offline message sets it again.
                    isSnackShown = false;
                }
            }, 1000);
        }

    }

    /**
     * plays the video from the intent's data uri, or from the stream extra of a send intent
     */
    private void playFromIntent(Intent intent) {
        // The data URI wins when both are present; send intents usually carry the video in
        // EXTRA_STREAM instead.
        Uri uri = intent.getData() != null ? intent.getData() : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            String videoUrl = String.valueOf(uri);
            Log.e(TAG, "playFromIntent: 3");
            Log.e(TAG, "playFromIntent: videoUrl:" + videoUrl);
            if (videoUrl != null) {
                if (!videoUrl.equals("")) {
                    Log.e(TAG, "playFromIntent: 4");
                    // The current playback is released before autoStartPlay, so each offline
                    // replay starts the URL again from a fresh player state.
                    videoPlayerWidget.release();
                    videoPlayerWidget.autoStartPlay(videoUrl, "");
                }
            }
        }

    }

    public boolean isNetworkAvailable() {
        /**
         * this function used to check network is connected or not
         */

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing or unconnected active network returns false at once, without trying the HTTP
        // probe.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        (new URL(PreferenceManager.getDefaultSharedPreferences(this)
                                .getString("probe_url", "http://clients3.google.com/generate_204"))
                                .openConnection());
                connection.setRequestProperty("User-Agent", "Android");
                connection.setRequestProperty("Connection", "close");
                // With 1.5 s for connecting and 1.5 s for reading, one failing probe can hold the
                // main thread for about three seconds.
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                connection.connect();
                // Only an HTTP 204 with an empty body counts as online, so a 200 page from the
                // network gives false; the probe URL can be changed through the "probe_url"
                // preference.
                boolean reachable = (connection.getResponseCode() == 204 &&
                        connection.getContentLength() == 0);
                connection.disconnect();
                if (reachable) {
                    Log.e(TAG, "isNetworkAvailable: yes");
                    return true;
                } else {
                    Log.e(TAG, "isNetworkAvailable: no");
                    return false;
                }
            } catch (IOException e) {
                // After an IOException the method reaches the final return and reports offline.
                Log.e(TAG, "Error checking internet connection" + e.getMessage());
            }
        } else {
            Log.d(TAG, "No network available!");
            return false;
        }
        return false;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to the widget, and its return value decides whether the event counts as
        // handled.
        return videoPlayerWidget.requestKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return videoPlayerWidget.requestKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /**
         * release all videos and stop the connection check when the activity pauses
         */
        MxVideoPlayer.releaseAllVideos();
        // Removing the callback stops the loop, so no probes or replays run while the activity is
        // not visible.
        connectionCheckHandler.removeCallbacks(connectionCheck);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection check that onPause stopped starts again.
        if (connectionCheck != null) {
            // Removing any pending post first prevents two copies of the loop from running.
            connectionCheckHandler.removeCallbacks(connectionCheck);
            connectionCheckHandler.postDelayed(connectionCheck, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        // When MxVideoPlayer.backPress returns true the press stops here; otherwise the default
        // back handling finishes the activity.
        if (MxVideoPlayer.backPress())
            return;
        super.onBackPressed();
    }

}
