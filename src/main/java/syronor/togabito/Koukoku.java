/*
 * Singleton that connects the game to the billing library. Initialize stores the controller and
 * activity, creates the billing client and registers itself as the callback, and only then can
 * startBilling and startRestore send requests. Every billing callback runs checkPurchase, which
 * rebuilds the unlock flags in SaveData from the entitled item set, saves them, and notifies the
 * controller when state is set. The ad hooks are empty or return false, and the other static
 * helpers open consent, contact and web-link screens.
 */
package syronor.togabito;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import game.kemco.billing.KemcoBilling;
import game.kemco.eula2.ConsentActivity;
import game.kemco.sendmail.SendMail;

import java.util.HashSet;

import syronor.togabito.object.SaveData;

public class Koukoku implements KemcoBilling.SyronorBillingCallback {

	private ViewController controller;
	private Activity activity;

	public static final String ITEM_ACTIVATE = "kemcoit00360000";
	public static final String ITEM_EXTRA1 = "kemcoit00360001";
	public static final String ITEM_EXTRA2 = "kemcoit00360002";
	public static final String ITEM_EXTRA3 = "kemcoit00360003";
	public static final String ITEM_EXTRA4 = "kemcoit00360004";
	public static final String ITEM_EXTRA5 = "kemcoit00360005";

	private KemcoBilling billing;
	private static Koukoku instance;

	private Koukoku() {
	}

	/**
	 * Reuses the existing singleton but replaces the controller, activity and billing client on
	 * every call. A second call, as onPurchaseResult makes, therefore builds a fresh billing
	 * client and registers the callback again.
	 */
	public static Koukoku Initialize(NovelGameActivity activity, ViewController controller) {
		if (instance == null) {
			instance = new Koukoku();
		}
		getInstance().controller = controller;
		getInstance().activity = activity;
		getInstance().billing = new KemcoBilling(activity, 0,
				0, false, false);
		KemcoBilling.setCallback(getInstance());
		return instance;
	}

	public static Koukoku getInstance() {
		if (instance == null) {
			instance = new Koukoku();
		}
		return instance;
	}

	/** 課金処理を実行（"check" の場合はリストア） **/
	public static void startBilling(final String item) {
		// Requires Initialize first, because billing is only created there. A non-restore value
		// goes out as a one-element purchase request.
		if (item == "check") {
			Koukoku.getInstance().billing.requestRestore();
		} else {
			Koukoku.getInstance().billing.requestBilling(new String[] { item });
		}
	}

	/** 起動時のリストア処理を実行 **/
	public static void startRestore() {
		Koukoku.getInstance().billing.requestRestoreAppStart();
	}

	public static void showSyronorAd() {
	}

	public static boolean removeSyronorAd() {
		return false;
	}

	public boolean isSyronorAd() {
		return false;
	}

	public static void prapori() {
		ConsentActivity.showchoiceDialogView(NovelGameActivity.getActivity());
	}

	public static void showPrivacy(Activity c) {
	}

	public static void otoiawase() {
		SendMail.otoiawase(
				NovelGameActivity.getActivity(),
				NovelGameActivity.getActivity().getAppIdString(),
				null);
	}

	@Override
	public void onBillingSuccess(String itemId) {
		checkPurchase();
	}

	@Override
	public void onBillingFailed(String itemId) {
		checkPurchase();
	}

	@Override
	public void onBillingStart() {
		checkPurchase();
	}

	@Override
	public void onClose() {
		checkPurchase();
	}

	/**
	 * Recomputes every flag from scratch. activate starts true only for the paid package name, the
	 * episodes start false, and each entitled item turns its flag on. The flags are saved on each
	 * call, but the controller is told only when state ends true.
	 */
	private void checkPurchase() {
		HashSet<String> set = KemcoBilling.getEntitledItem(NovelGameActivity.getContext());
		boolean state = false;
		SaveData.activate = false;
		if (NovelGameActivity.getActivity().getPackageName().equals(NovelGameActivity.PACKAGE_NAME_PAY)) {
			SaveData.activate = true;
		}
		SaveData.episode01 = false;
		SaveData.episode02 = false;
		SaveData.episode03 = false;
		SaveData.episode04 = false;
		SaveData.episode05 = false;
		// 自動復元
		if (set.contains(ITEM_ACTIVATE)) {
			// On a non-paid package an entitled ITEM_ACTIVATE gives state = !false = true; on the
			// paid package activate is already true, so state stays false.
			state = !SaveData.activate;
			SaveData.activate = true;
		}
		if (set.contains(ITEM_EXTRA1)) {
			// The episode flags were cleared just above, so this test passes whenever the item is
			// entitled, and any entitled extra sets state.
			if (SaveData.episode01 == false)
				state = true;
			SaveData.episode01 = true;
		}
		if (set.contains(ITEM_EXTRA2)) {
			if (SaveData.episode02 == false)
				state = true;
			SaveData.episode02 = true;
		}
		if (set.contains(ITEM_EXTRA3)) {
			if (SaveData.episode03 == false)
				state = true;
			SaveData.episode03 = true;
		}
		if (set.contains(ITEM_EXTRA4)) {
			if (SaveData.episode04 == false)
				state = true;
			SaveData.episode04 = true;
		}
		if (set.contains(ITEM_EXTRA5)) {
			if (SaveData.episode05 == false)
				state = true;
			SaveData.episode05 = true;
		}
		// Runs on every path, so flags for items that are no longer entitled are written back as
		// false.
		SaveData.saveCommon();
		if (state)
			getInstance().controller.onPurchaseStateChanged();
	}

	/**
	 * Builds a cancelable confirm dialog whose positive button opens the online page in a browser
	 * as a new task. Only show() is posted with runOnUiThread, so the dialog appears on the UI
	 * thread whichever thread calls this.
	 */
	public static void webDialog(final Activity act) {
		AlertDialog.Builder ad = new AlertDialog.Builder(act);
		ad.setTitle("お知らせページへ").setCancelable(true)
				.setMessage("ブラウザを起動し、『トガビトノセンリツ』のオンラインページに移動します。『移動する』ボタンをタップして、更なる『トガビト』のオンラインコンテンツをお楽しみください！")
				.setPositiveButton("移動する", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						Uri uri = Uri
								.parse("http://game.example/link/togabito.php?t=sp ");
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						act.startActivity(i);
						return;
					}
				}).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						return;
					}
				});
		// Replaces the earlier message rather than appending to it, which is why the base text is
		// repeated.
		if (act.getPackageName().contains("ausp")) {
			ad.setMessage("ブラウザを起動し、『トガビトノセンリツ』のオンラインページに移動します。『移動する』ボタンをタップして、更なる『トガビト』のオンラインコンテンツをお楽しみください！\n(※移動先はauスマートパスとは異なるサービスになります。)");
		}
		act.runOnUiThread(new Runnable() {
			public void run() {
				ad.show();
			}
		});
	}

	public static boolean isDebug(Context ctx) {
		return false;
	}
}
