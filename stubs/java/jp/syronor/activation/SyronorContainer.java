// Stand-in for the publisher's licence service (not served by any registry). It never authorizes:
// authorize() refuses and tells the user so.
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class SyronorContainer {
	public enum Market {
		Android
	}

	private static SyronorContainer instance;
	private Activity activity;

	public static SyronorContainer getInstance() {
		if (instance == null)
			instance = new SyronorContainer();
		return instance;
	}

	public void init(Activity activity, Market market) {
		this.activity = activity;
	}

	public boolean isAuthorized() {
		return false;
	}

	public void authorize() {
		new AlertDialog.Builder(activity).setMessage("ライセンスを確認できませんでした。")
				.setPositiveButton("OK", null).show();
	}

	/** No account is signed in, so there is no id. */
	public static String getSyronorID(Context context) {
		return "";
	}
}
