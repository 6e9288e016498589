/*
 * Runs the chapter-select screen: the constructor counts which of global flags 42 to 50 are set to
 * place the button column, and onActivate adds one button per set flag plus a back button, logo,
 * background and, in debug builds, extra buttons. Clicking a chapter stores its script and label
 * and calls start(), which covers the screen with a black overlay, disables the buttons and sets a
 * 130-frame countdown. internalFrame counts down and fades the overlay in, and at 10 it builds a
 * MainModel, jumps it to the stored script and label, and changes scene. Back, arrow and centre
 * keys go through keyAdapter and are blocked while the countdown runs.
 */
package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener;
import syronor.togabito.KeyAdapter;
import syronor.togabito.Koukoku;
import syronor.togabito.ModelBase;
import syronor.togabito.NovelGameActivity;
import syronor.togabito.Resource;
import syronor.togabito.SoundResource;
import syronor.togabito.Sprite;
import syronor.togabito.ViewController;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.SaveData;

public class StartModel extends ModelBase {
	/**
	 * Full-screen fade overlay created by start(); it stays null until a chapter is launched,
	 * which is why internalFrame checks it before setting alpha.
	 */
	private Button black;
	/**
	 * Launch countdown in frames: start() sets 130, internalFrame lowers it by one every frame,
	 * and any value above 0 blocks input. While idle it keeps falling below 0, which every > 0
	 * check treats the same as 0.
	 */
	protected int startCount = 0;

	/**
	 * Script and label handed to MainModel.jump when the countdown reaches 10; set by the button
	 * clicked just before start().
	 */
	String script;
	String label;
	/**
	 * Count of set chapter flags, used only to compute the starting ay.
	 */
	int buttonNum;

	/**
	 * First and most recent chapter button added by btn, used to build the arrow-key chain; both
	 * stay null when no chapter flag is set.
	 */
	private Button first, last;

	/**
	 * Buttons that start() disables: the chapter buttons and the back button, but not the debug
	 * buttons.
	 */
	private ArrayList<Button> buttons = new ArrayList<>();

	/**
	 * Normal and pressed images picked by btn's imageIndex; chapters use 0 to 8, and the debug
	 * buttons load the 09 images by name.
	 */
	private String[] pathOn = {
			"sce_tit_00_on",
			"sce_tit_01_on",
			"sce_tit_02_on",
			"sce_tit_03_on",
			"sce_tit_04_on",
			"sce_tit_05_on",
			"sce_tit_06_on",
			"sce_tit_07_on",
			"sce_tit_08_on",
			"sce_tit_09_on"
	};
	private String[] pathOff = {
			"sce_tit_00_off",
			"sce_tit_01_off",
			"sce_tit_02_off",
			"sce_tit_03_off",
			"sce_tit_04_off",
			"sce_tit_05_off",
			"sce_tit_06_off",
			"sce_tit_07_off",
			"sce_tit_08_off",
			"sce_tit_09_off"
	};

	private KeyAdapter keyAdapter = new KeyAdapter();

	/**
	 * Position of the next chapter button; btn moves ay down 70 per button and swaps ax between
	 * 330 and 430.
	 */
	private int ay = 5;
	private int ax = 330;

	public StartModel(Context c, ViewController con) {
		super(c, con);

		startCount = 0;

		// フラグを元にボタン数を数える
		buttonNum=0;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 42))buttonNum++;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 43))buttonNum++;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 44))buttonNum++;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 45))buttonNum++;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 46))buttonNum++;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 47))buttonNum++;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 48))buttonNum++;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 49))buttonNum++;
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 50))buttonNum++;
		// Centres the column: each button takes 70, so half the column (n*35) is subtracted. With
		// 3 flags set, ay = 320 - 105 + 5 = 220, giving buttons at 220, 290 and 360.
		ay = 320-buttonNum*35+5;
	}

	@Override
	public void onActivate() {
		super.onActivate();

		add(keyAdapter);
		// Buttons are added in chapter order, so first, last and the key chain follow that order;
		// these flag numbers must match the constructor's count or ay no longer centres the
		// column.
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 42)){
			btn("プロローグ", "chapter_00", "chapter_00", 0);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 43)){
			btn("１日目", "chapter_02", "chapter_02", 1);
		}

		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 44)){
			btn("２日目", "chapter_04", "chapter_04", 2);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 45)){
			btn("３日目", "chapter_06", "chapter_06", 3);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 46)){
			btn("４日目", "chapter_08", "chapter_08", 4);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 47)){
			btn("５日目", "chapter_10", "chapter_10", 5);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 48)){
			btn("６日目", "chapter_12", "chapter_12", 6);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 49)){
			btn("７日目", "chapter_13", "chapter_13", 7);
		}
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 50)){
			btn("エピローグ", "chapter_14", "chapter_14", 8);
		}

		// With no chapter flag set, first and last are null: setFirst is skipped but setWithButton
		// still receives both nulls.
		if (first != null)
			keyAdapter.setFirst(first);
		keyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, last);
		keyAdapter.setReverseOrder();

		// Leaves this scene on release unless a launch is running.
		Button backButton = new Button(10, 10, Resource.texture("b01_off"), 50) {
			@Override
			public void onReleased() {
				if (startCount > 0)
					return;
				controller.returnScene();
				super.onReleased();
			}
		};
		add(backButton);
		backButton.setPressedImage(Resource.texture("b01_on"));
		buttons.add(backButton);
		Sprite titleLogo = new Sprite(10, 220, Resource.texture("title"), 10);
		titleLogo.setAlpha(0.4f);
		add(titleLogo);
		add(new Sprite(0, 0, Resource.texture("title_back"), 5));


		// デバッグ用
		if (Koukoku.isDebug(context)) {
			// Debug buttons, like the chapter buttons, ignore a click while a launch is running, so
			// script and label are not overwritten.
			Button debugChapter = new Button(0, 220, Resource.texture("sce_tit_09_off"), 30) {
				@Override
				public void onClicked() {
					if (startCount > 0)
						return;
					script = "debug_chapter";
					label = "debug_chapter";
					StartModel.this.start();
					super.onClicked();
				}
			};
			add(debugChapter);
			debugChapter.setPressedImage(Resource.texture("sce_tit_09_on"));

			add(Resource.splitTextSprite(0, 220, 40, "表情確認(デバッグ)", 36, Color.WHITE, 320, 60, false));



			Button debugFlagExceed = new Button(0, 320, Resource.texture("sce_tit_09_off"), 30) {
				@Override
				public void onClicked() {
					if (startCount > 0)
						return;
					script = "debug_chapter2";
					label = "debug_chapter2";
					StartModel.this.start();
					super.onClicked();
				}
			};
			add(debugFlagExceed);
			debugFlagExceed.setPressedImage(Resource.texture("sce_tit_09_on"));
			add(Resource.splitTextSprite(0, 320, 40, "フラグ解放(デバ)", 36, Color.WHITE, 320, 60, false));

			Button debugSoundExceed = new Button(0, 420, Resource.texture("sce_tit_09_off"), 30) {
				@Override
				public void onClicked() {
					if (startCount > 0)
						return;
					script = "debug_chapter3";
					label = "サウンドスイッチ";
					StartModel.this.start();
					super.onClicked();
				}
			};
			add(debugSoundExceed);
			debugSoundExceed.setPressedImage(Resource.texture("sce_tit_09_on"));
			add(Resource.splitTextSprite(0, 420, 40, "サウンドテスト", 36, Color.WHITE, 320, 60, false));

			// Unlike the other debug buttons, this one has no startCount check and starts no
			// scene; it sets the extra-content flags and saves them with saveCommon.
			Button debugEpisode = new Button(0, 520, Resource.texture("sce_tit_09_off"), 30) {
				@Override
				public void onClicked() {
					SaveData.activate = true;
					SaveData.episode01 = true;
					SaveData.episode02 = true;
					SaveData.episode03 = true;
					SaveData.episode04 = true;
					SaveData.episode05 = true;
					NovelGameActivity.showToast("エクストラを一時解放しました");
					SaveData.saveCommon();
					super.onClicked();
				}
			};
			add(debugEpisode);
			debugEpisode.setPressedImage(Resource.texture("sce_tit_09_on"));
			add(Resource.splitTextSprite(0, 520, 40, "ｴｸｽﾄﾗ一時解放", 36, Color.WHITE, 320, 60, false));

		}
	}

	/**
	 * Adds one chapter button at (ax, ay) and chains it after the previous one for arrow-key
	 * navigation. imageIndex indexes pathOff/pathOn, so it must be 0 to 9.
	 */
	void btn(String text, final String script, final String label, int imageIndex) {
		// The image comes from imageIndex, not from the button's place in the column, so a chapter
		// keeps its image when earlier chapters are locked.
		Button button = new Button(ax, ay, Resource.texture(pathOff[imageIndex]), 30) {
			@Override
			public void onClicked() {
				if (startCount > 0)
					return;
				StartModel.this.script = script;
				StartModel.this.label = label;
				StartModel.this.start();
				super.onClicked();
			}
		};
		add(button);
		button.setPressedImage(Resource.texture(pathOn[imageIndex]));
		buttons.add(button);
		// Links the new button to the previous one (null for the first), building the chain in
		// creation order.
		keyAdapter.add(button, last, null, null, null);
		if (first == null)
			first = button;
		last = button;
		// ax goes 330, then 430, then 530, which is above 430 and resets to 330, so the buttons
		// zigzag between two x positions.
		ay+=70;
		ax+=100;
		if(ax>430) ax=330;
	}

	@Override
	public void internalFrame() {
		// Fires once per launch, 120 frames after start(), because the counter passes 10 only once
		// on its way down.
		if (startCount == 10) {
			MainModel main = new MainModel(context, controller);
			main.jump(script, label);
			controller.changeScene(main, true);
		}

		if (startCount > 0 && black != null) {
			// The overlay fades in as the counter falls: at 70 alpha is 50/120 ≈ 0.42, and at 10
			// it is 110/120 ≈ 0.92, the frame the scene changes.
			black.setAlpha(1.0f * (120 - startCount) / 120);
		}
		startCount--;
		super.internalFrame();
	}

	void start() {
		// Repeat calls during a fade do nothing, so the overlay is never added twice.
		if (startCount > 0)
			return;
		black = new Button(0, 0, Resource.texture("black"), 100);
		black.scaleValueX = 60;
		black.scaleValueY = 40;
		add(black);

		// This includes the back button, so nothing reacts to taps during the fade.
		for (Button b : buttons) {
			b.setEnabled(false);
		}

		startCount = 130;
		SoundResource.playSE(sound.se_01);

		SoundResource.stopBGM();
	}

	@Override
	public void onBackKey() {
		// Ignored during a launch, matching the back button.
		if (startCount > 0)
			return;
		controller.returnScene();
		super.onBackKey();
	}

	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		// Keys go to keyAdapter first, which moves the selection along the chapter chain.
		keyAdapter.onArrowKey(direction);
		super.onArrowKey(direction);
	}

	@Override
	public void onCenterKey() {
		keyAdapter.onCenterKey();
		super.onCenterKey();
	}
}
