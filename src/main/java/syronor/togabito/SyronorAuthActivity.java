/*
 * On each resume, installs a logging default exception handler, initialises the shared container
 * and either starts authorization or opens the next activity. The activity finishes itself in
 * onPause and when the back key is pressed.
 */
package syronor.togabito;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import jp.syronor.activation.SyronorContainer;

public class SyronorAuthActivity extends Activity {
	private SyronorContainer kContainer;
	@Override
	public void onResume() {
		super.onResume();
		
		// The current default is captured so the new handler logs the message and then delegates
		// to it; each resume wraps whatever default is in place.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e("Uncaught Exception", String.valueOf(ex.getMessage()));
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
		
		kContainer = SyronorContainer.getInstance();
		kContainer.init(this, SyronorContainer.Market.Android);

		getPreferences(MODE_PRIVATE);
		
		if(!kContainer.isAuthorized()){
			Log.d("SyronorAuthActivity", "認証開始します");
			kContainer.authorize();
		}else{
			Intent it;
			// Package names containing "htv" open NovelGameActivity directly; all others open
			// DownloadActivity.
			if (getPackageName().contains("htv")) {
				it = new Intent(this, NovelGameActivity.class);
			} else {
				it = new Intent(this, DownloadActivity.class);
			}
			startActivity(it);
		}
	}
		
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean ret = true;
		// Back finishes the activity on ACTION_DOWN; other keys use normal dispatch.
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			switch (e.getAction()) {
			case KeyEvent.ACTION_DOWN:
				finish();
				ret = false;
				break;
			case KeyEvent.ACTION_UP:
				break;
			default:
			}
		} else {
			ret = super.dispatchKeyEvent(e);
		}
		return ret;
	}
	
	@Override
	protected void onPause() {
		finish();
		super.onPause();
	}
}
