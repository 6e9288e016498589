/*
 * Registers the shared preferences file TOGABITO with Android backup under the helper key "prefs".
 */
package syronor.togabito;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyPrefsBackupAgent extends BackupAgentHelper {
	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "TOGABITO");
		addHelper("prefs", helper);
	}

}
