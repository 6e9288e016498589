/*
 * Holds the novel game's play state in static fields and stores it in the private "TOGABITO"
 * SharedPreferences file. Shared data (options, unlock flags, read-chapter and global flags from
 * FlagManager, the download list) is written by saveCommon and read back by loadCommon. Per-slot
 * data (script position, local flags, screen strings, bust and face images) is written by saveSlot
 * and read by loadSlot under keys prefixed "SLOT_<n>_". Lists are flattened into a count key plus
 * indexed entry keys. init must store the activity before getInstance or any preference access,
 * since every one of them goes through that context.
 */
package syronor.togabito.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

import syronor.togabito.NLog;
import syronor.togabito.NovelGameActivity;

public class SaveData {
	// スロット用変数
	public static volatile String bgm;
	public static volatile String bgColor;
	public static volatile String mesColor;
	public static volatile String mesWin;
	public static volatile String mesType;
	public static volatile String mesName;
	public static volatile String imgBack;
	/**
	 * Fixed four-entry arrays whose elements are replaced rather than the arrays; every loop over
	 * them uses the bound 4, and the constructor, defSlot and loadSlot all reset them to empty
	 * strings.
	 */
	public static final String[] imgBust = new String[4];
	public static final String[] imgFace = new String[4];
	public static volatile String flagMesAuto;
	public static volatile String scriptName;

	// ↑保存対象
	public static volatile int index;
	// オート、テキストスピードなどのオプションは全セーブデータで共通

	// 共通データ例
	public static volatile int messageSpeed;// テキストスピード
	public static volatile int autoSpeed;// オートスピード
	public static volatile int bgmVolume;// BGM音量
	public static volatile int seVolume;// SE音量
	public static volatile int opacity;// 不透明度
	public static volatile boolean opening;// オープニング
	public static volatile boolean vibration;// 振動
	public static volatile boolean buttonHide;// ボタン非表示オプション
	public static volatile boolean buttonArrange;// ボタン左右入れ替えオプション
	public static volatile boolean feedDisabled;// おたより非表示オプション

	// 追加
	public static volatile int slot;

	// 保存用のキー名
	private static final String ACTIVATE = "ACTIVATE";// その章がアクティベートされたか

	/**
	 * Key names for the shared data; none carries the "SLOT_" prefix, so clear is the only method
	 * here that erases them.
	 */
	private static final String AUTO_SPEED = "AUTO_SPEED";
	private static final String BGM_VOLUME = "BGM_VOLUME";
	private static final String BUTTON_ARRANGE = "BUTTON_ARRANGE";
	private static final String BUTTON_HIDE = "BUTTON_HIDE";
	private static final String EPISODE_01 = "EPISODE_01";// その章がアクティベートされたか
	private static final String EPISODE_02 = "EPISODE_02";// その章がアクティベートされたか
	private static final String EPISODE_03 = "EPISODE_03";// その章がアクティベートされたか
	private static final String EPISODE_04 = "EPISODE_04";// その章がアクティベートされたか
	private static final String EPISODE_05 = "EPISODE_05";// その章がアクティベートされたか
	private static final String FEED_DISABLED = "FEED_DISABLED";
	private static final String FIRST_CHECK = "FIRST_CHECK";
	private static final String MESSAGE_SPEED = "MESSAGE_SPEED";
	private static final String OPACITY = "OPACITY";
	private static final String OPENING = "OPENING";
	private static final String SE_VOLUME = "SE_VOLUME";
	private static final String VIBRATION = "VIBRATION";

	/**
	 * Unlock flags filled by loadCommon and written by saveCommon; isAllExtraActivated and
	 * loadSlotActiveteCheck read them directly, so loadCommon should have run before those are
	 * used.
	 */
	public static boolean firstCheck;
	public static boolean activate;// 本編のアクティベート
	public static boolean episode01;
	public static boolean episode02;
	public static boolean episode03;
	public static boolean episode04;
	public static boolean episode05;
	/**
	 * Stored under "DL_RES" and loaded as an empty string when that key is absent.
	 */
	public static String dlResponse;// ダウンロードリスト

	private static volatile SaveData instance;

	/**
	 * Set only by init; every preference read and write in this class uses it.
	 */
	private static NovelGameActivity context;

	public static void init(final NovelGameActivity activity) {
		context = activity;
	}

	/**
	 * Throws a NullPointerException carrying a message when init has not run, otherwise creates
	 * the instance on first call and returns it afterwards.
	 */
	public static SaveData getInstance() {
		if (context == null) {
			throw new NullPointerException("はじめにinitメソッドを呼んでください");
		}

		if (instance != null) {
			return instance;
		}

		instance = new SaveData();

		return instance;
	}

	/**
	 * True only when the main story flag and all five episode flags are set.
	 */
	public static boolean isAllExtraActivated() {
		return activate && episode01 && episode02 && episode03 && episode04 && episode05;
	}

	/**
	 * Creating an instance blanks the shared static image arrays, wiping any bust or face names
	 * already set.
	 */
	public SaveData() {
		for (int i = 0; i < 4; i++) {
			imgBust[i] = "";
			imgFace[i] = "";
		}
	}

	/**
	 * Rebuilds the read-chapter marks: CHAPTER_NUM chapters, each with its name under
	 * CHAPTER_NAME_<i> and a count of read entries; each entry is passed to FlagManager.read. It
	 * only marks entries as read and never clears one.
	 */
	public static void loadCommon() {
		SharedPreferences sp = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
		int chapterNum = sp.getInt("CHAPTER_NUM", 0);
		for (int i = 0; i < chapterNum; i++) {
			String name = sp.getString("CHAPTER_NAME_" + i, "");
			// "_ALREADY_" + "COUNT" builds the same key saveCommon writes as "_ALREADY_COUNT". For
			// chapter "chapter_01" with read entries 3 and 7, the keys are
			// CHAPTER_NAME_chapter_01_ALREADY_0 = 3, _ALREADY_1 = 7 and _ALREADY_COUNT = 2.
			int alreadyCount = sp.getInt("CHAPTER_NAME_" + name + "_ALREADY_" + "COUNT", 0);
			for (int j = 0; j < alreadyCount; j++) {
				int num = sp.getInt("CHAPTER_NAME_" + name + "_ALREADY_" + j, 0);
				FlagManager.read(name, num);
			}
		}

		// Global flags are stored as parallel GLOBAL_KEY_<i> and GLOBAL_VALUE_<i> pairs, with
		// GLOBAL_NUM as their count.
		int globalNum = sp.getInt("GLOBAL_NUM", 0);
		for (int i = 0; i < globalNum; i++) {
			int key = sp.getInt("GLOBAL_KEY_" + i, 0);
			boolean value = sp.getBoolean("GLOBAL_VALUE_" + i, false);
			FlagManager.set(FlagManager.FlagType.GLOBAL, key, value);
		}

		// Defaults when keys are absent, as on first launch or after clear: both speeds 2, volumes
		// and opacity 4, opening and vibration on, all other switches and unlocks off.
		messageSpeed = sp.getInt(MESSAGE_SPEED, 2);
		autoSpeed = sp.getInt(AUTO_SPEED, 2);
		bgmVolume = sp.getInt(BGM_VOLUME, 4);
		seVolume = sp.getInt(SE_VOLUME, 4);
		opacity = sp.getInt(OPACITY, 4);
		opening = sp.getBoolean(OPENING, true);
		vibration = sp.getBoolean(VIBRATION, true);
		buttonHide = sp.getBoolean(BUTTON_HIDE, false);
		buttonArrange = sp.getBoolean(BUTTON_ARRANGE, false);
		feedDisabled = sp.getBoolean(FEED_DISABLED, false);
		activate = sp.getBoolean(ACTIVATE, false);
		episode01 = sp.getBoolean(EPISODE_01, false);
		episode02 = sp.getBoolean(EPISODE_02, false);
		episode03 = sp.getBoolean(EPISODE_03, false);
		episode04 = sp.getBoolean(EPISODE_04, false);
		episode05 = sp.getBoolean(EPISODE_05, false);
		firstCheck = sp.getBoolean(FIRST_CHECK, false);
		dlResponse = sp.getString("DL_RES", "");// ダウンロードリスト

		NLog.d("SaveData", "ロードしました");
	}

	/**
	 * Writes the same layout loadCommon reads, then commits the whole batch at once.
	 */
	public static void saveCommon() {
		SharedPreferences sp = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		int chapterNum = 0;
		// Chapter indexes follow the map's iteration order, so a chapter's number can change
		// between saves; loadCommon only needs the names and counts to agree within one save.
		for (String category : FlagManager.getInstance().readChapter.keySet()) {
			editor.putString("CHAPTER_NAME_" + chapterNum, category);

			HashMap<Integer, Boolean> map = FlagManager.getInstance().readChapter.get(category);
			int i = 0;
			for (Integer key : map.keySet()) {
				boolean read = map.get(key);
				// Only entries marked true are written, so the count is the number of read
				// entries, not the map size. For {3:true, 5:false, 7:true} it writes _ALREADY_0 =
				// 3, _ALREADY_1 = 7 and COUNT 2.
				if (read) {
					editor.putInt("CHAPTER_NAME_" + category + "_ALREADY_" + i, key);
					i++;
				}
			}

			editor.putInt("CHAPTER_NAME_" + category + "_ALREADY_COUNT", i);
			chapterNum++;
		}
		editor.putInt("CHAPTER_NUM", chapterNum);

		int i = 0;
		// Each global key is written with its value from FlagManager.get, and i ends as the count
		// stored in GLOBAL_NUM.
		for (Integer key : FlagManager.getInstance().globalFlag.keySet()) {
			editor.putInt("GLOBAL_KEY_" + i, key);
			boolean value = FlagManager.get(FlagManager.FlagType.GLOBAL, key);
			editor.putBoolean("GLOBAL_VALUE_" + i, value);
			i++;
		}
		editor.putInt("GLOBAL_NUM", i);

		editor.putInt(MESSAGE_SPEED, messageSpeed);
		editor.putInt(AUTO_SPEED, autoSpeed);
		editor.putInt(BGM_VOLUME, bgmVolume);
		editor.putInt(SE_VOLUME, seVolume);
		editor.putInt(OPACITY, opacity);
		editor.putBoolean(OPENING, opening);
		editor.putBoolean(VIBRATION, vibration);
		editor.putBoolean(BUTTON_HIDE, buttonHide);
		editor.putBoolean(BUTTON_ARRANGE, buttonArrange);
		editor.putBoolean(FEED_DISABLED, feedDisabled);
		editor.putBoolean(ACTIVATE, activate);
		editor.putBoolean(EPISODE_01, episode01);
		editor.putBoolean(EPISODE_02, episode02);
		editor.putBoolean(EPISODE_03, episode03);
		editor.putBoolean(EPISODE_04, episode04);
		editor.putBoolean(EPISODE_05, episode05);
		editor.putBoolean(FIRST_CHECK, firstCheck);
		editor.putString("DL_RES", dlResponse);// ダウンロードリスト

		// versionCode を int で取得
		int myVerCode = getVersionNumber(context);
		// Stores the app's versionCode, or 0 when getVersionNumber cannot find the package.
		editor.putInt("VERSION", myVerCode);
		// commit writes synchronously before the log line below runs.
		editor.commit();

		NLog.d("SaveData", "セーブしました");
	}

	/**
	 * Blanks only the screen strings and image arrays; index, scriptName, slot and all flags are
	 * left as they are.
	 */
	public static void defSlot() {
		for (int i = 0; i < 4; i++) {
			imgBust[i] = "";
			imgFace[i] = "";
		}

		bgm = "";
		bgColor = "";
		mesColor = "";
		mesType = "";
		mesWin = "";
		mesName = "";
		imgBack = "";
		flagMesAuto = "";
	}

	/**
	 * Sets the current slot and blanks the image arrays before reading. index defaults to 0 and
	 * scriptName to "chapter_01" when the slot was never saved.
	 */
	public static void loadSlot(int slot) {
		for (int i = 0; i < 4; i++) {
			imgBust[i] = "";
			imgFace[i] = "";
		}

		SaveData.slot = slot;
		String header = "SLOT_" + slot + "_";

		SharedPreferences sharedPreferences = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
		SaveData.index = sharedPreferences.getInt(header + "INDEX", 0);
		NLog.d("ロードします", index + "行目");

		scriptName = sharedPreferences.getString(header + "SCRIPTNAME", "chapter_01");

		// LOCAL_NAME<i> holds a flag number as a decimal string and LOCAL_<number> holds its
		// value; empty names are skipped, and Integer.parseInt throws NumberFormatException on a
		// non-numeric name.
		int localSize = sharedPreferences.getInt(header + "LOCAL_SIZE", 0);
		for (int i = 0; i < localSize; i++) {
			String name = sharedPreferences.getString(header + "LOCAL_NAME" + i, "");
			if (!name.equals("")) {// name取得が正しいときのみ
				boolean local = sharedPreferences.getBoolean(header + "LOCAL_" + name, false);
				FlagManager.set(FlagManager.FlagType.LOCAL, Integer.parseInt(name), local);
			}

		}

		// Each current field value is the fallback, so a missing key keeps whatever is already on
		// screen, such as the empty strings left by defSlot.
		bgm = sharedPreferences.getString(header + "BGM", bgm);
		bgColor = sharedPreferences.getString(header + "BG_COLOR", bgColor);
		mesColor = sharedPreferences.getString(header + "MES_COLOR", mesColor);
		mesType = sharedPreferences.getString(header + "MES_TYPE", mesType);
		mesWin = sharedPreferences.getString(header + "MES_WIN", mesWin);
		mesName = sharedPreferences.getString(header + "MES_NAME", mesName);
		imgBack = sharedPreferences.getString(header + "IMG_BACK", imgBack);
		flagMesAuto = sharedPreferences.getString(header + "FLAG_MES_AUTO", flagMesAuto);

		for (int i = 0; i < 4; i++) {
			imgBust[i] = sharedPreferences.getString(header + "IMG_BUST_" + i, "");
		}
		for (int i = 0; i < 4; i++) {
			imgFace[i] = sharedPreferences.getString(header + "IMG_FACE_" + i, "");
		}
		NLog.d("Togabito SaveData", "ロードしました");
	}

	/**
	 * Writes every slot key that loadSlot reads, plus the IS_ACTIVE and TIME markers, in one
	 * commit.
	 */
	public static void saveSlot(int slot) {
		SaveData.slot = slot;
		String header = "SLOT_" + slot + "_";

		SharedPreferences sp = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putInt(header + "INDEX", index);
		NLog.d("セーブします", index + "行目");

		editor.putString(header + "SCRIPTNAME", scriptName);

		// The stored size equals the number of LOCAL_NAME entries written, because the loop below
		// covers every key in the map.
		editor.putInt(header + "LOCAL_SIZE", FlagManager.getInstance().localFlag.size());
		int i = 0;
		for (Integer key : FlagManager.getInstance().localFlag.keySet()) {
			editor.putString(header + "LOCAL_NAME" + i, Integer.toString(key));
			boolean value = FlagManager.getInstance().localFlag.get(key);
			editor.putBoolean(header + "LOCAL_" + key, value);
			NLog.d("LocalFlagSave", "local " + key + "←" + value);
			i++;
		}

		editor.putString(header + "BGM", bgm);
		editor.putString(header + "BG_COLOR", bgColor);
		editor.putString(header + "MES_COLOR", mesColor);
		editor.putString(header + "MES_TYPE", mesType);
		editor.putString(header + "MES_WIN", mesWin);
		editor.putString(header + "MES_NAME", mesName);
		editor.putString(header + "IMG_BACK", imgBack);
		editor.putString(header + "FLAG_MES_AUTO", flagMesAuto);

		// Reuses the counter from the local-flag loop; only the bust names that are not null are
		// logged.
		for (i = 0; i < 4; i++) {
			editor.putString(header + "IMG_BUST_" + i, imgBust[i]);
			if (imgBust[i] != null) {
				NLog.e("SAVEBUST", imgBust[i]);
			}
		}
		for (i = 0; i < 4; i++) {
			editor.putString(header + "IMG_FACE_" + i, imgFace[i]);
		}

		// Written only here, so isActive and getSavedTime tell saved slots from empty ones; TIME
		// is milliseconds since the epoch.
		editor.putBoolean(header + "IS_ACTIVE", true);
		editor.putLong(header + "TIME", System.currentTimeMillis());
		editor.commit();
		NLog.d("Togabito SaveData", "セーブしました");
	}

	/**
	 * False for a slot that has never been saved or after clear.
	 */
	public static boolean isActive(int slot) {
		String header = "SLOT_" + slot + "_";
		SharedPreferences sp = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);

		return sp.getBoolean(header + "IS_ACTIVE", false);
	}

	/**
	 * Returns 0 when the slot has never been saved.
	 */
	public static long getSavedTime(int slot) {
		String header = "SLOT_" + slot + "_";
		SharedPreferences sp = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);

		return sp.getLong(header + "TIME", 0L);
	}

	/**
	 * Falls back to an empty string, unlike loadSlot, which falls back to "chapter_01".
	 */
	public static String getScriptName(int slot) {
		String header = "SLOT_" + slot + "_";
		SharedPreferences sp = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);

		return sp.getString(header + "SCRIPTNAME", "");
	}

	/**
	 * Erases the whole preference file, meaning every slot, option, unlock and stored flag.
	 * loadCommon then resets the fields to their defaults; with all counts now 0 it adds no flags.
	 * FlagManager.clear runs after that.
	 */
	public static void clear() {
		SharedPreferences sp = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
		loadCommon();

		FlagManager.clear();
	}

	// =============================================
	public static SharedPreferences getPreference() {
		// Returns the same file that every other method in this class reads and writes.
		return context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
	}

	// =============================================
	public static int getVersionNumber(Context context) {
		// Reads the int versionCode of this app's own package, returning 0 if the package is not
		// found.
		PackageManager packageManager = context.getPackageManager();
		int myVerCode = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// versionCode を int で取得
			myVerCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
		return myVerCode;
	}

	/**
	 * オマケを全て使えるようにし、セーブする
	 */
	public static void activateAllExtra() {
		activate = true;
		episode01 = true;
		episode02 = true;
		episode03 = true;
		episode04 = true;
		episode05 = true;
		// saveCommon commits all of the shared data, not just these six flags.
		saveCommon();
	}

	/**
	 * スロットをロードする（どのエピソードか判定）
	 */
	public static String loadSlotActiveteCheck(int slot) {
		String incription = "";
		String header = "SLOT_" + slot + "_";

		SharedPreferences sharedPreferences = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
		sharedPreferences.getInt(header + "INDEX", 0);
		// Returns "OK" when the slot's scenario is unlocked, and otherwise a label naming what is
		// locked. unlock_01 to unlock_05 check their episode flag, any other "unlock_" name gives
		// a generic label, and every other script, including the default chapter_01, checks
		// activate. For example, "unlock_03" with episode03 false returns "エクストラ3".
		String nowChapter = sharedPreferences.getString(header + "SCRIPTNAME", "chapter_01");
		// 現在のシナリオがunlockの場合
		if (nowChapter.startsWith("unlock_")) {
			if (nowChapter.equals("unlock_01")) {
				if (episode01) {
					incription = "OK";
				} else {
					incription = "エクストラ1";
				}
			} else if (nowChapter.equals("unlock_02")) {
				if (episode02) {
					incription = "OK";
				} else {
					incription = "エクストラ2";
				}
			} else if (nowChapter.equals("unlock_03")) {
				if (episode03) {
					incription = "OK";
				} else {
					incription = "エクストラ3";
				}
			} else if (nowChapter.equals("unlock_04")) {
				if (episode04) {
					incription = "OK";
				} else {
					incription = "エクストラ4";
				}
			} else if (nowChapter.equals("unlock_05")) {
				if (episode05) {
					incription = "OK";
				} else {
					incription = "エクストラ5";
				}
			} else {
				incription = "エクストラシナリオ";
			}
		} else {
			// 本編シナリオの場合
			if (activate) {
				incription = "OK";
			} else {
				incription = "本編";
			}
		}
		return incription;
	}
}
