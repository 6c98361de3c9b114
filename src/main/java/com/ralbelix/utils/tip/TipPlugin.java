/*
 * Exposes a singleton through static underscore methods, each of which forwards to getInstance().
 * init must run first: it stores the Unity activity and creates a Handler on the main looper.
 * Every UI method posts its work to that handler, so calling one before init throws a
 * NullPointerException. The methods with visible behavior are showAdLoading and hideAdLoading,
 * which reuse a single spinner dialog, and getUserID, which keeps a user id in the "data"
 * preferences.
 */
package com.ralbelix.utils.tip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class TipPlugin {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TipPlugin _instance;
    public Activity unityActivity;
    public static String TIP_OBJ = "TIPObj";

    /**
     * loaded picks whether showTip goes straight to onLoadOk; delayShowAfterAd makes onAdSkiped
     * call onLoadOk. Both start false.
     */
    private boolean loaded, delayShowAfterAd;
    private ProgressDialog progressBar;

    private Handler handler;

    public static TipPlugin getInstance() {
        if (_instance == null) _instance = new TipPlugin();
        return _instance;
    }


    public void initPlugin(Activity unityActivity) {
        this.unityActivity = unityActivity;
        // Bound to the main looper, so posted work runs on the UI thread whichever thread calls
        // in.
        handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {

        });
    }


    public void showTip(String gold, int tag) {

        if (!loaded) {
            handler.post(() -> {
            });
        } else {
            onLoadOk();
        }
    }

    public void giveCoin(int tag) {

    }

    public void onLoadOk() {
        handler.post(() -> {
        });

    }

    public void hideTip() {
        handler.post(() -> {

        });

    }

    public void onAdSkiped() {

        if (delayShowAfterAd) onLoadOk();
    }

    public void onAdSuccess(String info) {

        handler.post(() -> {
            try {
                // Bad JSON in info is caught and printed, so it cannot crash the main thread.
                JSONObject json = new JSONObject(info);

            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    public String getUserID(String dUserID) {
        // Returns the stored id if there is one, else dUserID, and writes the result back. The
        // first default sticks: a call with "a" returns "a", and a later call with "b" still
        // returns "a". commit writes synchronously on the caller's thread.
        SharedPreferences sharedPreferences = unityActivity.getSharedPreferences("data", Context.MODE_PRIVATE);
        String userID = sharedPreferences.getString("userID", dUserID);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userID", userID);
        editor.commit();
        return userID;
    }

    public void showAdLoading() {
        // Posted like the other methods, because dialogs must be shown from the main thread. The
        // dialog is built once and reused.
        handler.post(() -> {
            if (progressBar == null) {
                progressBar = new ProgressDialog(unityActivity, AlertDialog.THEME_HOLO_DARK);
                // 圆环
                progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressBar.setTitle("关卡结算中");
                progressBar.setMessage("请稍后...");

                progressBar.setCancelable(false);
                progressBar.setCanceledOnTouchOutside(false);
            }

            // The isShowing check makes repeated calls harmless while the dialog is up.
            if (!progressBar.isShowing()) {
                progressBar.show();
            }
        });
    }

    public void hideAdLoading() {
        handler.post(() -> {
            // If showAdLoading has never run there is no dialog to hide.
            if (progressBar == null) {
                return;
            }
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
        });
    }


    public void stopLoad() {
        handler.post(() -> {

        });

    }


    /**
     * Static entry points; each one goes through getInstance, so init has to be called before any
     * of the others.
     */
    public static void init(Activity unityActivity) {
        getInstance().initPlugin(unityActivity);
    }

    public static void _showTIP(String gold, int tag) {
        getInstance().showTip(gold, tag);
    }

    /**
     * The coin argument is passed on as giveCoin's tag.
     */
    public static void _giveCoin(int coin) {
        getInstance().giveCoin(coin);
    }

    public static void _onAdSuccess(String info) {
        getInstance().onAdSuccess(info);
    }

    public static void _showAdLoading() {
        getInstance().showAdLoading();
    }

    public static void _hideAdLoading() {
        getInstance().hideAdLoading();
    }

    public static String _getUserID(String defaultID) {
        return getInstance().getUserID(defaultID);

    }

    public static void _stopLoad() {
        getInstance().stopLoad();
    }
}
