// Stand-in for the publisher's cloud-save service (a sign-in service, not rebuilt): nobody is ever
// signed in and every server call answers with an error. The preferences are serialized for real.
package jp.syronor.cloudsave;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CloudSave {
	public abstract class CloudSaveCallback {
		public abstract void onSaveComplete(String limitDate, CloudSaveError err);
	}

	public abstract class CloudLoginCallback {
		public abstract void onLogin(String syronorId, CloudSaveError err);
	}

	public abstract class CloudLoadCallback {
		public abstract void onLoadComplete(String version, String md5, byte[] data, CloudSaveError err);
	}

	public abstract class CloudCompleteCallback {
		public abstract void onComplete(CloudSaveError err);
	}

	private static final CloudSaveError OFFLINE = new CloudSaveError(-1, "no server");

	public CloudSave(Activity activity) {
	}

	public boolean checkLogin() {
		return false;
	}

	public WebView createWebview(Activity activity, CloudLoginCallback callback) {
		return new WebView(activity);
	}

	public void cloudSave(String version, byte[] data, CloudSaveCallback callback) {
		callback.onSaveComplete(null, OFFLINE);
	}

	public void cloudLoad(CloudLoadCallback callback) {
		callback.onLoadComplete(null, null, null, OFFLINE);
	}

	public void cloudLoadComplete(CloudCompleteCallback callback) {
		callback.onComplete(OFFLINE);
	}

	public static byte[] serializePrefs(SharedPreferences prefs) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new ObjectOutputStream(out).writeObject(new HashMap<String, Object>(prefs.getAll()));
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, ?> deserializePrefs(byte[] data) {
		try {
			return (Map<String, ?>) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Exception e) {
			return new HashMap<String, Object>();
		}
	}

	@SuppressWarnings("unchecked")
	public static void writeAllPrefs(SharedPreferences prefs, Map<String, ?> map) {
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, ?> e : map.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
			else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
			else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
			else if (v instanceof Float) editor.putFloat(e.getKey(), (Float) v);
			else if (v instanceof Set) editor.putStringSet(e.getKey(), (Set<String>) v);
			else editor.putString(e.getKey(), String.valueOf(v));
		}
		editor.commit();
	}
}
