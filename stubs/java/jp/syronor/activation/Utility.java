// Stand-in for a helper of the publisher's licence library (not served by any registry).
package jp.syronor.activation;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Utility {
	public static boolean isDebug(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
