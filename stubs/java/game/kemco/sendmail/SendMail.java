// Stand-in for the publisher's inquiry-mail library (not served by any registry): composes a mail
// (mailto) whose text carries the app's id and the user's id.
package game.kemco.sendmail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SendMail {
	public static void otoiawase(Activity activity, String appId, String userId) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "お問い合わせ (" + appId + ")");
		intent.putExtra(Intent.EXTRA_TEXT, "appID: " + appId + "\nID: " + userId + "\n\n");
		activity.startActivity(Intent.createChooser(intent, "お問い合わせ"));
	}
}
