// Stand-in for the publisher's in-app helper (not served by any registry): a UUID made once and
// kept in the preferences file named by the caller.
package syronor.sample.pac.inapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class savePreData {
	private final SharedPreferences prefs;

	public savePreData(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String resUuid() {
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}
}
