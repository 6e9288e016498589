// Stand-in for the publisher's consent (EULA) library (not served by any registry): a plain
// consent question with yes and no.
package game.kemco.eula2;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentActivity {
	public static void showchoiceDialogView(Activity activity) {
		new AlertDialog.Builder(activity).setMessage("利用規約に同意しますか？")
				.setPositiveButton("はい", null).setNegativeButton("いいえ", null).show();
	}
}
