/*
 * Keeps game flags in one lazily created instance that all static methods share: boolean maps for
 * local, global and item flags, an integer map read through getNumber, and a per-chapter map of
 * entries already read. get and set pick the map by FlagType, read and hasRead track read entries,
 * and clear empties everything.
 */
package syronor.togabito.object;

import java.util.HashMap;

public class FlagManager {
	HashMap<Integer, Boolean> localFlag = new HashMap<Integer, Boolean>();
	HashMap<Integer, Boolean> globalFlag = new HashMap<Integer, Boolean>();
	HashMap<Integer, Boolean> itemFlag = new HashMap<Integer, Boolean>();
	HashMap<Integer, Integer> numberFlag = new HashMap<Integer, Integer>();
	// チャプターごとの既読データを保持
	HashMap<String, HashMap<Integer, Boolean>> readChapter = new HashMap<String, HashMap<Integer, Boolean>>();

	private FlagManager() {
	}

	private static FlagManager instance;

	/**
	 * Created on first use; every static method goes through it, so all callers see the same maps.
	 */
	public static FlagManager getInstance() {
		if (instance != null)
			return instance;
		instance = new FlagManager();
		return instance;
	}

	/**
	 * Empties all five maps, read history included; the instance itself is kept.
	 */
	public static void clear() {
		getInstance().localFlag.clear();
		getInstance().globalFlag.clear();
		getInstance().itemFlag.clear();
		getInstance().numberFlag.clear();
		getInstance().readChapter.clear();
	}

	public static enum FlagType {
		GLOBAL, LOCAL, ITEM, NUMBER,
	};

	/**
	 * An unset flag reads false, and so does any NUMBER request, which has no case here.
	 */
	public static boolean get(FlagType type, Integer no) {
		switch (type) {
		case LOCAL:
			if (getInstance().localFlag.containsKey(no))
				return getInstance().localFlag.get(no);
			break;
		case GLOBAL:
			if (getInstance().globalFlag.containsKey(no))
				return getInstance().globalFlag.get(no);
			break;
		case ITEM:
			if (getInstance().itemFlag.containsKey(no))
				return getInstance().itemFlag.get(no);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * NUMBER writes fall to the default case and are ignored.
	 */
	public static void set(FlagType type, int no, boolean value) {
		switch (type) {
		case LOCAL:
			getInstance().localFlag.put(no, value);
			break;
		case GLOBAL:
			getInstance().globalFlag.put(no, value);
			break;
		case ITEM:
			getInstance().itemFlag.put(no, value);
			break;
		default:
			break;
		}

	}

	/**
	 * Marks entry no of chapter name as read, creating that chapter's map on first use.
	 */
	public static void read(String name, int no) {
		if (!getInstance().readChapter.containsKey(name)) {
			getInstance().readChapter.put(name, new HashMap<Integer, Boolean>());
		}
		getInstance().readChapter.get(name).put(no, true);
	}

	public static boolean hasRead(String name, int no) {
		if (!getInstance().readChapter.containsKey(name)) {
			getInstance().readChapter.put(name, new HashMap<Integer, Boolean>());
		}
		// Only key presence counts, since read stores true alone; an unseen chapter is given an
		// empty map above as a side effect.
		return getInstance().readChapter.get(name).containsKey(no);
	}

	public static int getNumber(int no) {
		// A number never stored reads 0, as unset flags read false.
		Integer n = getInstance().numberFlag.get(no);
		return n == null ? 0 : n;

	}
}
