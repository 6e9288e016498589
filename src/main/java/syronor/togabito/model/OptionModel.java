/*
 * Builds and runs the options screen. onActivate lays out five six-cell slider bars and a column
 * of toggle buttons. Each focusable item is chained into a KeyAdapter through the shared `last`
 * field, so arrow keys move between them, and loadOptionFlag then syncs every visual with SaveData
 * and FlagManager. Taps, drags and left/right keys all end in select, which clamps the value,
 * writes SaveData and moves a marker sprite. Toggles go through button(), which flips one value
 * and reloads all visuals, and the back button saves common data before returning to the previous
 * scene.
 */
package syronor.togabito.model;

import static syronor.togabito.IArrowKeyListener.Direction.UPKEY;
import static syronor.togabito.object.FlagManager.FlagType.GLOBAL;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Vibrator;

import java.util.ArrayList;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener.Direction;
import syronor.togabito.KeyAdapter;
import syronor.togabito.ModelBase;
import syronor.togabito.NovelGameActivity;
import syronor.togabito.Resource;
import syronor.togabito.SoundResource;
import syronor.togabito.Sprite;
import syronor.togabito.ViewController;
import syronor.togabito.ViewController.SimpleTask;
import syronor.togabito.object.Dialog;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.SaveData;

public class OptionModel extends ModelBase {

	/**
	 * Marker sprites, one per slider; select moves each one's x to index * 60 + 70 so it sits over
	 * the chosen cell.
	 */
	private Sprite textSpeedSprite;
	private Sprite autoSpeedSprite;
	private Sprite bgmVolumeSprite;
	private Sprite seVolumeSprite;
	private Sprite opacitySprite;

	private Button buttonHide;
	private Button buttonArrange;
	private Button vibrate;
	private Button secret;
	private Button horror;
	private Button movie;

	/**
	 * `last` holds the most recently registered KeyAdapter item so each new item can be chained to
	 * it; `first` is the first slider strip created.
	 */
	private Button last;
	private Button first;

	private Button back;

	private KeyAdapter keyAdapter;

	/**
	 * Slider kinds; they index selectButtonList (five lists, 0 to 4) and choose the branch in
	 * select.
	 */
	private final static int textSpeed = 0;
	private final static int autoSpeed = 1;
	private final static int bgmVolume = 2;
	private final static int seVolume = 3;
	private final static int opacity = 4;
	private ArrayList<ArrayList<Button>> selectButtonList;
	/**
	 * When true, the screen also shows the panel and button for resetting save data.
	 */
	private boolean fromTitle;

	/**
	 * Reset to false whenever the reset dialog is removed.
	 */
	private boolean clearLock = false;

	public OptionModel(Context context, ViewController controller, boolean fromTitle) {
		super(context, controller);
		this.fromTitle = fromTitle;
	}

	@Override
	public void onInitialize() {
		Sprite version = Resource.splitTextSprite(880, 620, 100,
				NovelGameActivity.getVersionString(), 18, Color.WHITE, 80, 10, false);
		add(version);

		super.onInitialize();
	}

	@Override
	public void onActivate() {
		// A package name containing "htv" hides the vibrate and movie toggles and picks the _htv
		// panel textures.
		boolean htv = false;
		if (getController().getContext().getPackageName().contains("htv"))
			htv = true;

		keyAdapter = new KeyAdapter();
		add(keyAdapter);

		// One list of cells per slider kind; these must exist before the selectBar calls below,
		// which append to them.
		selectButtonList = new ArrayList<ArrayList<Button>>();
		for (int i = 0; i < 5; i++) {
			selectButtonList.add(new ArrayList<Button>());
		}

		Sprite win = new Sprite(30, 90, Resource.texture("opt_w_01"), 10);
		add(win);

		add(new Sprite(300, 20, Resource.texture("l03"), 20));

		if (htv) {
			if (FlagManager.get(GLOBAL, 40))
				win = new Sprite(490, 90, Resource.texture("opt_w_02_htv"), 10);
			else
				win = new Sprite(490, 90, Resource.texture("opt_w_02_b_htv"), 10);
		} else if (FlagManager.get(GLOBAL, 40))
			win = new Sprite(490, 90, Resource.texture("opt_w_02"), 10);
		else
			win = new Sprite(490, 90, Resource.texture("opt_w_02_b"), 10);

		add(win);

		if (fromTitle) {
			win = new Sprite(490, 550, Resource.texture("opt_w_03"), 10);
			add(win);
		}
		// Bars sit 100 apart at y = 130, 230, 330, 430 and 530, matching the y of the marker
		// sprites created further down.
		int y = 130;
		selectBar(70, y, textSpeed);
		y += 100;
		selectBar(70, y, autoSpeed);
		y += 100;
		selectBar(70, y, bgmVolume);
		y += 100;
		selectBar(70, y, seVolume);
		y += 100;
		selectBar(70, y, opacity);

		// toggle buttons on the right column start from offset 0
		y -= 530;

		// Each toggle that is shown advances y by 70 so the next one sits below it; a hidden
		// toggle does not advance y, so no gap is left.
		vibrate = new Button(739, y + 113, Resource.texture("b10_a_on"), 20) {
			@Override
			public void onReleased() {
				button(ButtonKind.Vibrate, this);
				super.onReleased();
			}
		};
		// Without a vibrator the button is only greyed, not disabled; button() then forces
		// vibration off.
		if (!hasVibrate()) {
			vibrate.setColor(0.5f, 0.5f, 0.5f, 1);
		}
		// The vibrate button is constructed even when hidden, because loadOptionFlag sets its
		// texture unconditionally.
		if (!htv) {
			add(vibrate);
			y += 70;

			// Chains the toggle after the previously registered item so key navigation reaches it
			// in layout order.
			keyAdapter.add(vibrate, last, null, null, null);
			last = vibrate;
		}

		horror = new Button(739, y + 113, Resource.texture("b10_a_on"), 20) {
			@Override
			public void onReleased() {
				button(ButtonKind.Horror, this);
				super.onReleased();
			}
		};

		add(horror);
		keyAdapter.add(horror, last, null, null, null);
		last = horror;
		y += 70;

		movie = new Button(739, y + 113, Resource.texture("b10_a_on"), 20) {
			@Override
			public void onReleased() {
				button(ButtonKind.Movie, this);
				super.onReleased();
			}
		};
		// Like vibrate, movie is always constructed but only shown and focusable outside "htv"
		// packages.
		if (!htv) {
			keyAdapter.add(movie, last, null, null, null);
			add(movie);
			last = movie;
			y += 70;
		}
		buttonHide = new Button(739, y + 113, Resource.texture("b10_a_on"), 20) {
			@Override
			public void onReleased() {
				button(ButtonKind.ButtonHide, this);
				super.onReleased();
			}
		};
		keyAdapter.add(buttonHide, last, null, null, null);
		add(buttonHide);
		last = buttonHide;

		y += 70;

		buttonArrange = new Button(739, y + 113, Resource.texture("b10_b_on"), 20) {
			@Override
			public void onReleased() {
				button(ButtonKind.ButtonArrange, this);
				super.onReleased();
			}
		};
		keyAdapter.add(buttonArrange, last, null, null, null);
		add(buttonArrange);
		last = buttonArrange;
		y += 70;

		secret = new Button(739, y + 113, Resource.texture("b10_a_on"), 20) {
			@Override
			public void onReleased() {
				button(ButtonKind.Secret, this);
				super.onReleased();
			}
		};

		// The secret toggle is shown and focusable only when global flag 40 is set, the same flag
		// that picks the panel texture above.
		if (FlagManager.get(GLOBAL, 40)) {
			add(secret);
			keyAdapter.add(secret, last, null, null, null);
			last = secret;
			y += 70;
		}

		if (fromTitle) {

			// Reset button; its release opens the confirmation dialog built in clear().
			Button button = new Button(750, 560, Resource.texture("b12_off"), 20) {
				@Override
				public void onReleased() {
					clear();
					super.onReleased();
				}
			};
			add(button);
			button.setPressedImage(Resource.texture("b12_on"));

			if (FlagManager.get(GLOBAL, 40))
				keyAdapter.add(button, last, null, null, null);
			else
				keyAdapter.add(button, last, null, null, null);
			last = button;
		}

		textSpeedSprite = new Sprite(70, 130, Resource.texture("p01_off"), 30);
		add(textSpeedSprite);

		autoSpeedSprite = new Sprite(70, 230, Resource.texture("p01_off"), 30);
		add(autoSpeedSprite);

		bgmVolumeSprite = new Sprite(70, 330, Resource.texture("p01_off"), 30);
		add(bgmVolumeSprite);

		seVolumeSprite = new Sprite(70, 430, Resource.texture("p01_off"), 30);
		add(seVolumeSprite);

		opacitySprite = new Sprite(70, 530, Resource.texture("p01_off"), 30);
		add(opacitySprite);

		// Saves common data before returning to the previous scene; onBackKey reuses this handler.
		back = new Button(40, 10, Resource.texture("b01_off"), 30) {
			@Override
			public void onReleased() {
				SaveData.saveCommon();
				controller.returnScene();
				super.onReleased();
			}
		};
		add(back);
		back.setPressedImage(Resource.texture("b01_on"));
		back.breakable = true;

		// Must run after every toggle and marker sprite exists, since loadOptionFlag dereferences
		// all of them.
		loadOptionFlag();

		// The store button appears only for two exact package names; any exception is printed and
		// the rest of the layout continues.
		try {
			if (NovelGameActivity.getContext().getPackageName().equals("syronor.togabito")
				 || NovelGameActivity.getContext().getPackageName().equals("pay.syronor.togabito")) {
				Button market = new Button(770, 15, Resource.texture("b00_off"), 100) {
					@Override
					public void onReleased() {
						NovelGameActivity.getActivity().goReview();
					}
				};
				add(market);
				market.setPressedImage(Resource.texture("b00_on"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Sprite sprite = new Sprite(0, 0, Resource.texture("title_back"), 0) {
			public void internalFrame() {
				// Alpha is |sin(frame * 0.02)| * 0.7, so it pulses between 0 and 0.7 with a period
				// of about pi / 0.02, roughly 157 frames.
				setAlpha((float) Math.abs(Math.sin(currentFrame * 0.02) * 0.7));
				super.internalFrame();
			}
		};

		add(sprite);

		// Links the first strip and the last item with UPKEY so navigation wraps, then fixes order
		// and initial focus.
		keyAdapter.setWithButton(first, UPKEY, last);
		keyAdapter.setReverseOrder();
		keyAdapter.setFirst(first);

		super.onActivate();
	}

	void clear() {
		// On yes: clears save data, applies package-specific unlocks, shows a toast, switches to
		// the title scene and reapplies the volume.
		Dialog dia = new Dialog(100, "セーブデータと設定を@n初期化しますが@nよろしいですか？") {
			@Override
			public void onYes() {
				SaveData.clear();

				if (NovelGameActivity.getContext().getPackageName().contains("ausp"))
					SaveData.activateAllExtra();

				if (NovelGameActivity.getContext().getPackageName().contains("pay"))
					SaveData.activate = true;
				if (NovelGameActivity.getContext().getPackageName().contains("htv"))
					SaveData.activate = true;
				NovelGameActivity.showToast("初期化しました");
				controller.changeScene(new TitleModel(context, controller));

				// Repeats the volume call that select makes after a BGM change.
				SoundResource.setVolume(-1.0f);
				super.onYes();
			}

			@Override
			public void remove() {
				clearLock = false;
				super.remove();
			}
		};
		add(dia);
	}

	/**
	 * Builds one slider of six 60px cells starting at x, each remembering its index. For example,
	 * cell 3 of a bar at x = 70 starts at 250, and choosing it moves the marker to 3 * 60 + 70 =
	 * 250.
	 */
	void selectBar(int x, int y, final int kind) {
		for (int i = 0; i < 6; i++) {
			Button cell = new Button(i * 60 + x, y, null, 50) {
				int index;

				@Override
				public void onReleased() {
					select(index, kind);
					super.onReleased();
				}

				// Returns this so the index can be set inside the expression that creates the
				// anonymous cell.
				Button setIndex(int i) {
					index = i;
					return this;
				}
			}.setIndex(i);
			cell.width = 60;
			cell.height = 60;
			add(cell);
			selectButtonList.get(kind).add(cell);
		}
		// A 360x60 strip under the cells serves as the keyboard-focus target for the whole bar.
		Button strip = new Button(x, y, null, 49);
		strip.breakable = false;
		strip.width = 360;
		strip.height = 60;
		add(strip);

		// Left and right keys on the strip step the value by -1 and +1 through selectBarIndex.
		SimpleTask stepLeft = controller.new SimpleTask(0) {
			public void run(Object sprite) {
				selectBarIndex(kind, -1);
			}
		};

		SimpleTask stepRight = controller.new SimpleTask(0) {
			public void run(Object sprite) {
				selectBarIndex(kind, 1);
			}
		};

		keyAdapter.add(strip, last, null, stepLeft, stepRight);
		last = strip;
		// The first strip created, text speed, becomes the initial focus.
		if (this.first == null)
			this.first = strip;
	}

	void button(ButtonKind bk, Button button) {
		switch (bk) {
			case Vibrate:
				// Keeps the flag off on devices without a vibrator, matching the greyed button.
				if (!hasVibrate()) {
					SaveData.vibration = false;
				} else {

					SaveData.vibration = !SaveData.vibration;
					if (SaveData.vibration) {
						Vibrator vibrator = (Vibrator) context
								.getSystemService(Context.VIBRATOR_SERVICE);
						// Gives a 300 ms buzz as feedback when vibration is switched on.
						vibrator.vibrate(300);
					}
				}
				break;
			case ButtonHide:
				SaveData.buttonHide = !SaveData.buttonHide;
				break;
			case ButtonArrange:
				SaveData.buttonArrange = !SaveData.buttonArrange;
				break;

			case Secret:
				FlagManager.set(GLOBAL, 1025, !FlagManager.get(GLOBAL, 1025));
				break;
			case Movie:
				if (SaveData.opening && !getController().getContext().getPackageName().contains("htv"))
					SaveData.opening = false;
				else
					SaveData.opening = !SaveData.opening;
				break;
			case Horror:
				// Flag 41 is shown inverted: loadOptionFlag draws horror as on when the flag is
				// false.
				FlagManager.set(GLOBAL, 41, !FlagManager.get(GLOBAL, 41));
				break;
		}
		// Reloading refreshes every toggle texture and slider, not just the one that changed.
		loadOptionFlag();
	}

	/**
	 * Clamps index to 0 to 5 for every kind. Speeds store 5 - index, so the leftmost cell saves 5;
	 * volumes and opacity store index directly. For example, tapping text-speed cell 4 saves
	 * messageSpeed 1 and moves the marker to x = 310.
	 */
	void select(int index, int kind) {
		if (kind == textSpeed) {
			if (index > 5)
				index = 5;

			if (index < 0)
				index = 0;

			SaveData.messageSpeed = 5 - index;
			textSpeedSprite.x = index * 60 + 70;
		} else if (kind == autoSpeed) {
			if (index > 5)
				index = 5;

			if (index < 0)
				index = 0;

			SaveData.autoSpeed = 5 - index;
			autoSpeedSprite.x = index * 60 + 70;
		} else if (kind == bgmVolume) {
			if (index > 5)
				index = 5;

			if (index < 0)
				index = 0;

			SaveData.bgmVolume = index;
			SoundResource.setVolume(-1.0f);
			bgmVolumeSprite.x = index * 60 + 70;
		} else if (kind == seVolume) {
			if (index > 5)
				index = 5;

			if (index < 0)
				index = 0;

			SaveData.seVolume = index;
			seVolumeSprite.x = index * 60 + 70;
		} else if (kind == opacity) {
			if (index > 5)
				index = 5;

			if (index < 0)
				index = 0;

			SaveData.opacity = index;
			opacitySprite.x = index * 60 + 70;
		}
	}

	/**
	 * Turns the stored value back into a cell index, adds the step and lets select clamp it. For
	 * example, messageSpeed 0 gives index 5, and 5 + 1 = 6 is clamped back to 5, so nothing
	 * changes.
	 */
	void selectBarIndex(int kind, int add) {
		if (kind == textSpeed)
			select(5 - SaveData.messageSpeed + add, textSpeed);

		if (kind == autoSpeed)
			select(5 - SaveData.autoSpeed + add, autoSpeed);

		if (kind == seVolume)
			select(SaveData.seVolume + add, seVolume);

		if (kind == bgmVolume)
			select(SaveData.bgmVolume + add, bgmVolume);

		if (kind == opacity)
			select(SaveData.opacity + add, opacity);
	}

	/**
	 * Passing each stored value through select also writes clamped values back into SaveData when
	 * a saved value is outside 0 to 5.
	 */
	void loadOptionFlag() {
		select(5 - SaveData.messageSpeed, textSpeed);
		select(5 - SaveData.autoSpeed, autoSpeed);
		select(SaveData.seVolume, seVolume);
		select(SaveData.bgmVolume, bgmVolume);
		select(SaveData.opacity, opacity);

		if (SaveData.vibration && hasVibrate()) {
			vibrate.setTexture(Resource.texture("b10_a_on"));
		} else {
			vibrate.setTexture(Resource.texture("b10_a_off"));
		}

		if (FlagManager.get(GLOBAL, 1025)) {
			secret.setTexture(Resource.texture("b10_a_on"));
		} else {
			secret.setTexture(Resource.texture("b10_a_off"));
		}

		if (!FlagManager.get(GLOBAL, 41)) {
			horror.setTexture(Resource.texture("b10_a_on"));
		} else {
			horror.setTexture(Resource.texture("b10_a_off"));
		}

		// Movie shows as on only when opening is set and the package name lacks "htv".
		if (SaveData.opening && !getController().getContext().getPackageName().contains("htv")) {
			movie.setTexture(Resource.texture("b10_a_on"));
		} else {
			movie.setTexture(Resource.texture("b10_a_off"));
		}

		if (SaveData.buttonHide) {
			buttonHide.setTexture(Resource.texture("b10_a_on"));
		} else {
			buttonHide.setTexture(Resource.texture("b10_a_off"));
		}

		if (SaveData.buttonArrange) {
			buttonArrange.setTexture(Resource.texture("b10_b_on"));
		} else {
			buttonArrange.setTexture(Resource.texture("b10_b_off"));
		}
	}

	@Override
	public void onBackKey() {
		super.onBackKey();

		// The null check covers a back key arriving before onActivate has created the button.
		if (back != null)
			back.onReleased();
	}

	@Override
	public void onScroll(float start_x, float start_y, float end_x, float end_y,
	                     float distanceX, float distanceY, float canvasX, float canvasY) {
		// Dragging fires the cell under the current point, so a slider value follows the finger;
		// coordinates are truncated to int.
		for (ArrayList<Button> list : selectButtonList) {
			for (Button button : list) {
				if (button.hitCheckPoint((int) canvasX, (int) canvasY))
					button.onReleased();
			}
		}
		super.onScroll(start_x, start_y, end_x, end_y, distanceX, distanceY, canvasX, canvasY);
	}

	@Override
	public void onArrowKey(Direction direction) {
		// keyAdapter is null until onActivate runs.
		if (keyAdapter != null)
			keyAdapter.onArrowKey(direction);
		super.onArrowKey(direction);
	}

	@Override
	public void onCenterKey() {
		if (keyAdapter != null)
			keyAdapter.onCenterKey();
		super.onCenterKey();
	}

	/**
	 * Returns false for "htv" packages; from API 11 it asks the system vibrator, and on older
	 * versions it assumes one exists.
	 */
	private boolean hasVibrate() {
		if (NovelGameActivity.getActivity().getPackageName().contains("htv")) {
			return false;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			return vib.hasVibrator();
		} else {
			return true;
		}
	}

	/**
	 * Identifies which toggle was released so button() can flip the matching setting.
	 */
	private enum ButtonKind {
		Vibrate,
		Horror,
		Movie,
		Secret,
		ButtonHide,
		ButtonArrange
	}
}
