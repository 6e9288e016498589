/*
 * The one activity that hosts the game. onCreate installs a crash-logging handler, goes
 * fullscreen, puts the ViewController in a FrameLayout, loads saved data and then initializes
 * billing through Koukoku. Static references to itself, its application context and a main-thread
 * Handler let other classes post UI work, show toasts and dialogs, and reach the package manager.
 * Lifecycle callbacks pass pause, focus and resume on to sound and video, and key presses become
 * controller calls. Purchase, review and web-link entry points hand off to Koukoku or open
 * dialogs.
 */
package syronor.togabito;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;

import syronor.togabito.object.SaveData;

/**
 * メイン画面はここから開始される。ここの意味がよくわからんかったら
 * アンドロイドのライフサイクルをググれ
 */
public class NovelGameActivity extends Activity {

    /**
     * Root view. addFrameView inserts at index 0, so added views sit behind the controller.
     */
    FrameLayout layout;
    ViewController controller;

    private ProgressDialog waitDialog;

    /**
     * Created in onCreate on the main thread, so runnables posted through it run there. post needs
     * onCreate to have run first.
     */
    public static Handler handler;

    /**
     * Set in onCreate and again in onResume, and set to null in onDestroy, so getActivity returns
     * null after destruction.
     */
    private static NovelGameActivity myInstance;

    private static Context context;

    public static int advHeight = 0;

    /**
     * While true, onKeyDown returns false at once, so neither the controller nor the default
     * Activity handling sees any key.
     */
    public static boolean hardkeyLock = false;

    public static final String PACKAGE_NAME_SYRONOR = "syronor.togabito.teikoku";
    public static final String PACKAGE_NAME_AUSP = "syronor.togabito.ausp";
    public static final String PACKAGE_NAME_GOOGLE = "syronor.togabito";
    public static final String PACKAGE_NAME_HTV = "syronor.togabito.htv";
    /**
     * Koukoku.checkPurchase compares the running package with PACKAGE_NAME_PAY to start activate
     * as true.
     */
    public static final String PACKAGE_NAME_PAY = "pay.syronor.togabito";

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //catchしててもErrorで落ちた時に例外処理（記録してから元のハンドラに渡す）
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Passes the throwable on to the previous default handler after logging it, so the normal
        // crash behavior still takes place. Throwables without a message are passed on without
        // being logged.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                if(e.getMessage() != null) {
                    NLog.e("Uncaught Exception", e.getMessage());
                }
                if(previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });

        myInstance = this;
        context = getApplicationContext();

        // requestWindowFeature has to come before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Creates the resource and sound singletons with the application context before
        // ViewController is built.
        Resource.getInstance(getApplicationContext());
        SoundResource.getInstance(getApplicationContext());
		/* 音量キーで音量を操作可にする */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        handler = new Handler();
        layout = new FrameLayout(this);
        this.controller = new ViewController(this);
        layout.addView(controller);
        setContentView(layout);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 商品セーブ情報をロード
        SaveData.init(this);
        // Loaded before Koukoku.Initialize registers the billing callback, whose checkPurchase
        // overwrites these flags and saves them.
        SaveData.loadCommon();
        SoundResource.setVolume(-1f);
        Koukoku.Initialize(this, controller);

    }

    /**
     * 購入リクエストの結果を整理
     * @param results
     */
    private void onPurchaseResult(int version, String[] results, String rawResource, String[] mp3Resource) {
        showToast("お買い上げいただきありがとうございました");
        HashSet<String> set = new HashSet<String>(Arrays.asList(results));
        SaveData.dlResponse = rawResource;
        SaveData.saveCommon();
        Koukoku.Initialize(this, controller);
        controller.onPurchaseStateChanged();
        if (waitDialog != null)
            waitDialog.dismiss();
    }

    @Override
    protected void onPause() {
        // Sound is suspended and the video view removed before the framework pause runs.
        SoundResource.onSuspend();
        controller.removeVideoView();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        controller.onWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Sound follows window focus, so a dialog or the notification shade over the activity
        // silences it too.
        if (hasFocus) {
            SoundResource.onResume();
        } else {
            SoundResource.onSuspend();
        }
    }

    @Override
    protected void onResume() {
        myInstance = this;
        super.onResume();
        if (waitDialog != null)
            waitDialog.dismiss();
        // Resumes sound only when the window has focus; otherwise the later onWindowFocusChanged
        // resumes it.
        if (hasWindowFocus())
            SoundResource.onResume();
        controller.resumeVideo();
        Activete.activeteCheck(this);
    }

    @Override
    protected void onDestroy() {
        NLog.d("novel", "end");
        controller.onPause();
        myInstance = null;
        // Drops cached resources after the controller has been paused.
        Resource.clearChache();
        super.onDestroy();
    }

    public static void post(Runnable run) {
        handler.post(run);
    }

    public void addFrameView(View view) {
        layout.addView(view, 0);
    }

    public void removeFrameView(View view) {
        layout.removeView(view);
    }

    /**
     * Posting through the handler makes this callable from any thread. Before onCreate it does
     * nothing, and myInstance is read only when the runnable runs.
     */
    public static void showToast(final String message) {
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(myInstance, message, Toast.LENGTH_SHORT).show();
                    ;
                }
            });
        }
    }

    /**
     * The builder is created on the caller's thread with myInstance, and only create and show are
     * posted. Nothing appears while handler is null.
     */
    public static void showDialog(final String message) {
        AlertDialog.Builder ab = new AlertDialog.Builder(myInstance);
        ab.setMessage(message);
        ab.setTitle("");
        ab.setPositiveButton("OK", null);
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    ab.create().show();
                }
            });
        }
    }

    /*
    * (非 Javadoc)
    *
    * @see android.app.Activity#onLowMemory()
    */
    @Override
    public void onLowMemory() {
        // デバッグ版は警告出す
        if (Koukoku.isDebug(getApplicationContext()))
            showToast("メモリ不足です！");

        Resource.clearChache();
        super.onLowMemory();
    }

    /**
     * Each mapped key goes to the controller, when there is one, and returns false; only unmapped
     * keys reach super.onKeyDown. An exception from a controller handler is logged and the key is
     * reported as unhandled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (hardkeyLock)
            return false;
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (controller != null)
                    controller.onBackKey();
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (controller != null)
                    controller.onMenuKey();
                return false;
            }
            // 十字キー処理
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (controller != null)
                    controller.onCenterKey();
                return false;
            }
            // 十字キー処理
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (controller != null)
                    controller.onCenterKey();
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (controller != null)
                    controller.onArrowKey(IArrowKeyListener.Direction.UPKEY);
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (controller != null)
                    controller.onArrowKey(IArrowKeyListener.Direction.DOWNKEY);
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (controller != null)
                    controller.onArrowKey(IArrowKeyListener.Direction.LEFTKEY);
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (controller != null)
                    controller.onArrowKey(IArrowKeyListener.Direction.RIGHTKEY);
                return false;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
        	NLog.printStackTrace(e);
        	return false;
        }
    }

    public void purchase(String id) {
        // Passes the item ID straight on; Koukoku must already be initialized.
        Koukoku.startBilling(id);
    }

    public void showSyronorAd() {
        Koukoku.showSyronorAd();
    }

    public void removeSyronorAd() {
        Koukoku.removeSyronorAd();
    }

    public void webDialog() {
        Koukoku.webDialog(this);
    }

    /**
     * Returns without a dialog when the package name contains any of three markers. Otherwise it
     * shows a prompt whose positive button calls goReview, with show posted to the UI thread.
     */
    public void reviewDialog() {
        if (getPackageName().indexOf("teikoku") >= 0)
            return;
        if (getPackageName().indexOf("ausp") >= 0)
            return;
        if (getPackageName().indexOf("sugotoku") >= 0)
            return;
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("レビューを書く").setCancelable(true)
        .setMessage("『トガビトノセンリツ』１周目クリアおめでとうございます！\n" +
        		"今の感想をマーケットのレビューに書いてみませんか？\n" +
                "あなたのご意見・ご感想は、\nアプリを盛り上げ、今後の作品制作に\n大いに役立てられます！\n\n※オプション内の「レビュー」ボタンから、\nいつでもレビューを投稿・更新できます。\n２周目クリア時のご意見もお待ちしています！")
                .setPositiveButton("レビューを書く", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        goReview();
                    }
                }).setNegativeButton("今は書かない", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                return;
            }
        });
        runOnUiThread(new Runnable() {
            public void run() {
                ad.show();
            }
        });
    }

    public void goReview() {
        // Builds a market: URI from this package name, so each build opens its own store listing.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the wait dialog for every result, whatever the request code.
        if (waitDialog != null)
            waitDialog.dismiss();
        if (0 == requestCode && data != null) {
            String responseCode = data.getStringExtra("RESPONS");
            responseCode.equals("RESULT");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static NovelGameActivity getActivity() {
        return myInstance;
    }
    
    public static Context getContext() {
    	return context;
    }
    
    /**
     * Reads the versionName of this package through getActivity, so it needs a live activity.
     */
    public static String getVersionString() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
        } catch(Exception e) {
        	NLog.printStackTrace(e);
        }
        return packageInfo.versionName;
    }

    /**
     * Returns the appID entry from the application's manifest meta-data, which Koukoku.otoiawase
     * passes to the mail helper.
     */
    public String getAppIdString() {
        ApplicationInfo info = null;
        try {
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch(PackageManager.NameNotFoundException e) {
        	NLog.printStackTrace(e);
        }
        return info.metaData.getString("appID");
    }
}
