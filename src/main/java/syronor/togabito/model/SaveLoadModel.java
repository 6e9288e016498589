/*
 * Shows a save or load screen, chosen by the constructor flag, listing 30 slots across five pages
 * of six. Page changes are queued on the controller, which tears down and rebuilds the slot
 * buttons, their text and the arrow-key links between them. Each confirmation dialog sets
 * dialogLock, which holds paging and key input until the dialog goes. A confirmed load starts the
 * loadCount countdown, and internalFrame finishes the load when it runs out. The cloud dialogs
 * back up or restore the whole preference store through CloudSave, showing a login WebView first
 * if needed.
 */
package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Map;

import jp.syronor.cloudsave.CloudSave;
import jp.syronor.cloudsave.CloudSaveError;

import syronor.togabito.IArrowKeyListener;
import syronor.togabito.KeyAdapter;
import syronor.togabito.ModelBase;
import syronor.togabito.NovelGameActivity;
import syronor.togabito.Resource;
import syronor.togabito.SoundResource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;
import syronor.togabito.ViewController;
import syronor.togabito.object.Dialog;
import syronor.togabito.object.ResourceDef;
import syronor.togabito.object.SaveData;

public class SaveLoadModel extends ModelBase {
	private int page = 0;
	/**
	 * Page indicator sprites, one per page; the ball sprite marks the current one.
	 */
	private Sprite[] pageButton = new Sprite[5];
	ArrayList<Sprite> saveButtons = new ArrayList<>();
	Sprite ball;
	/**
	 * move counts the frames left in the ball's slide, and moveDir is the pixels added per frame.
	 */
	int move = 0;
	int moveDir = 0;
	private MainModel main;
	boolean saveload;
	boolean dialogLock = false;

	/**
	 * Load countdown: -1 when idle, set to 30 on a confirmed load, and lowered every frame.
	 */
	int loadCount = -1;
	int loadSlot;

	private Button closeButton;
	private WebView webView;
	private KeyAdapter keyAdapter;
	private int wait;
	private CloudSave cloudSave;

	public SaveLoadModel(Context context, ViewController controller, boolean _saveload, MainModel main) {
		super(context, controller);
		saveload = _saveload;
		this.main = main;
		this.cloudSave = new CloudSave( NovelGameActivity.getActivity() );
	}

	@Override
	public void onActivate() {
		keyAdapter = new KeyAdapter();
		add(keyAdapter);
		syronor.togabito.Button ret = new syronor.togabito.Button(10, 10, 
				Resource.texture("b01_off"), 50) {
			@Override
			public void onReleased() {
				// Leaving the screen is blocked while a load countdown is running.
				if (loadCount <= 0) {
					controller.returnScene();
				}
			}
		};
		add(ret);
		ret.setPressedImage(Resource.texture("b01_on"));
		Texture label;
		if (saveload) {
			label = Resource.texture("l02");
		} else {
			label = Resource.texture("l01");
		}
		// Centres the title label on x = 480 whatever its width.
		Sprite spr = new Sprite(-label.getWidth() / 2 + 480, 10, label, 60);
		add(spr);

		ball = new Sprite(260, 580, Resource.texture("p01"), 60);
		add(ball);

		for (int i = 0; i < 5; i++) {
			// Each hit area is 100 px wide, starting 25 px left of its indicator sprite.
			syronor.togabito.Button b = new syronor.togabito.Button(i * 100 + 260 - 25, 535, null, 50) {
				int index;

				@Override
				public void onClicked() {
					movePage(index, true);
					super.onClicked();
				}

				//インデックスを設定
				syronor.togabito.Button setIndex(int i) {
					index = i;
					return this;
				}
			}.setIndex(i);
			add(b);
			b.width = 100;
			b.height = 100;
			spr = new Sprite(i * 100 + 260, 580, Resource.texture("p02"), 50);
			add(spr);
			pageButton[i] = spr;
		}
		movePage(0, true);
		// Slot clicks are ignored until wait drops below zero, which takes six frames after
		// activation.
		wait = 5;

		spr = new Sprite(0, 0, Resource.texture("title_back"), 0) {
			@Override
			public void internalFrame() {
				// Alpha swings between 0 and 0.7 and repeats about every 157 frames (pi / 0.02).
				setAlpha((float) Math.abs(Math.sin(currentFrame * 0.02) * 0.7));
				super.internalFrame();
			}
		};
		add(spr);

		super.onActivate();
	}

	/**
	 * The rebuild runs as a controller task; only the ball jump happens at once, and only when
	 * ballMove is set (fling paging passes false so internalFrame can slide it).
	 */
	void movePage(int index, boolean ballMove) {
		if (!dialogLock) {
			controller.addTask(controller.new SimpleTask(0) {
				@Override
				public void run(Object arg) {
					//保存用ボタンワークの破棄
					for (Sprite s : saveButtons) {
						// Removes the previous page's buttons and text sprites before building the
						// new page, so slots do not stack up.
						s.remove();
					}
					saveButtons.clear();

					page = index;
					for (int row = 0; row < 3; row++) {
						for (int col = 0; col < 2; col++) {
							// Slot number is row * 2 + col + page * 6; for example page 2, row 1,
							// col 0 gives 14, shown as DATA15.
							saveSlot(row * 2 + col + page * 6, col * 480 + 15, row * 160 + 90);
						}
					}

					syronor.togabito.Button[] buttons = new syronor.togabito.Button[6];
					int i = 0;
					// saveButtons holds a button and a text sprite per slot, so this filter keeps
					// just the six buttons in slot order.
					for (Sprite s : saveButtons) {
						if (s instanceof syronor.togabito.Button) {
							buttons[i++] = (syronor.togabito.Button) s;
						}
					}
					ViewController.SimpleTask R = controller.new SimpleTask(0) {
						@Override
						public void run(Object arg) {
							// R flings LEFT, which onFling treats as going to the next page; L
							// does the reverse.
							onFling(ModelBase.Dir.LEFT);
						}
					};
					ViewController.SimpleTask L = controller.new SimpleTask(0) {
						@Override
						public void run(Object arg) {
							onFling(ModelBase.Dir.RIGHT);
						}
					};

					//キー入力の関係設定
					keyAdapter.add(buttons[0], buttons[4], buttons[2], L, buttons[1]);
					keyAdapter.add(buttons[1], buttons[5], buttons[3], buttons[0], R);
					keyAdapter.add(buttons[2], buttons[0], buttons[4], L, buttons[3]);
					keyAdapter.add(buttons[3], buttons[1], buttons[5], buttons[2], R);
					keyAdapter.add(buttons[4], buttons[2], buttons[0], L, buttons[5]);
					keyAdapter.add(buttons[5], buttons[3], buttons[1], buttons[4], R);
					keyAdapter.setFirst(buttons[0]);
				}
			});
			if (ballMove) {
				ball.x = index * 100 + 260;
			}
		}
	}

	//セーブスロット描画
	void saveSlot(int slot, int x, int y) {
		syronor.togabito.Button b = new syronor.togabito.Button(x, y, Resource.texture("c02_off"), 30) {
			@Override
			public void onClicked() {
				// Save mode opens a dialog for any slot, while load mode only does so for filled
				// slots and only if no load is counting down.
				if (wait < 0) {
					if (saveload) {
						saveDialog(slot);
					} else {
						if (SaveData.isActive(slot)) {
							if (loadCount < 0) {
								loadDialog(slot);
							}
						}
					}
				}
				super.onReleased();
			}
		};
		add(b);
		saveButtons.add(b);
		// A filled slot shows its script's title, or nothing if the script has no title entry,
		// plus the saved time formatted as date and time.
		if (SaveData.isActive(slot)) {
			Sprite spr;
			String cmd = SaveData.getScriptName(slot);
			String info = "";
			if (ResourceDef.scriptTitle.containsKey(cmd)) {
				info = ResourceDef.scriptTitle.get(cmd);
			}
			spr = Resource.splitTextSprite(x, y, 40,
					"DATA" + (slot + 1) + ":" + info + "@n "
							+ DateUtils.formatDateTime(context,
							SaveData.getSavedTime(slot),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
					30, Color.WHITE, 450, 140, true);
			add(spr);
			saveButtons.add(spr);
		} else {
			Sprite spr = Resource.splitTextSprite(x, y, 40, "DATA" + (slot + 1) + "@nNO DATA", 30, Color.WHITE,
					450, 140, true);
			add(spr);
			saveButtons.add(spr);
		}
	}

	void cloudSaveDialog() {
		Dialog dialog = new Dialog(100, "セーブデータを@nバックアップします。@n既存のバックアップは上書きされます") {
			@Override
			public void onYes() {
				//ログイン状態のチェック
				if (!cloudSave.checkLogin()) {
					addWebView();
				} else {
					dialogLock = false;
					// Saves the current game and the common data first, so the uploaded preference
					// bytes include them.
					main.save();
					SaveData.saveCommon();
					//セーブデータをバイナリに変換
					byte[] byteData = CloudSave.serializePrefs(SaveData.getPreference());
					//セーブデータのアップロード
					cloudSave.cloudSave(SaveData.getVersionNumber(context)+"", byteData, cloudSave.new CloudSaveCallback() {
						@Override
						public void onSaveComplete(String limitDate, CloudSaveError err) {
							if (err == null) {
								NovelGameActivity.showDialog("バックアップしました。セーブデータの有効期限は" + limitDate + "です。");
							} else {
								NovelGameActivity.showDialog("セーブに失敗しました。("+err.info+")");
							}
						}
					});
					movePage(page, true);
					super.onYes();
				}
			}

			@Override
			public void remove() {
				// Any way of closing the dialog releases the lock that paging and key handling
				// check.
				dialogLock = false;
				super.remove();
			}
		};
		add(dialog);
		dialogLock = true;
	}

	void addWebView() {
		//WebView生成
		webView = cloudSave.createWebview(NovelGameActivity.getActivity(), cloudSave.new CloudLoginCallback() {
			@Override
			public void onLogin(String SyronorId, CloudSaveError err) {
				//ログイン完了時の処理
				closeButton.setVisibility(View.GONE);
			}
		});
		//WebViewを追加（これで画面に表示されます）
		NovelGameActivity.getActivity().addContentView(webView, new ViewGroup.LayoutParams(controller.getWidth(), controller.getHeight()));

		//ウィンドウを閉じるボタン
		closeButton = new Button(NovelGameActivity.getActivity());
		closeButton.setText("閉じる");
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides and detaches both the WebView and the button so they leave the screen
				// together.
				webView.setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				((ViewGroup) webView.getParent()).removeView(webView);
				((ViewGroup) v.getParent()).removeView(v);
			}
		});
		//ウィンドウを閉じるボタンを追加
		NovelGameActivity.getActivity().addContentView(closeButton, new ViewGroup.LayoutParams(120, 60));
	}

	void cloudLoadDialog() {
		Dialog dialog = new Dialog(100, "バックアップからデータを復元します。@n現在のセーブデータは@n「全て」上書きされ、@nバックアップデータは@nサーバーから消えますが@nよろしいですか？") {
			@Override
			public void onYes() {
				//ログイン状態のチェック
				if (!cloudSave.checkLogin()) {
					addWebView();
				} else {
					dialogLock = false;
					cloudSave.cloudLoad(cloudSave.new CloudLoadCallback() {
						@Override
						public void onLoadComplete(String version, String md5, byte[] serializedData, CloudSaveError err) {
							if(err == null) {
								Map<String, ?> map = CloudSave.deserializePrefs(serializedData);
								// An empty map restores nothing and shows no message.
								if (map.size() > 0) {
									//セーブデータの復元
									CloudSave.writeAllPrefs(SaveData.getPreference(), map);
									cloudSave.cloudLoadComplete(cloudSave.new CloudCompleteCallback() {
										@Override
										public void onComplete(CloudSaveError err) {
											//復元完了時の処理
											if (err != null) {
												NovelGameActivity.showDialog("エラーが発生しました"+err.error);
											} else {
												NovelGameActivity.showDialog("バックアップから復元しました");
											}
											// Reloads common data after either outcome, since the
											// preferences were already overwritten.
											SaveData.loadCommon();
										}
									});
								}
							} else {
								NovelGameActivity.showDialog("ロードに失敗しました("+err.info+")");
							}
						}
					});
					super.onYes();
				}
			}

			@Override
			public void remove() {
				dialogLock = false;
				super.remove();
			}
		};
		add(dialog);
		dialogLock = true;
	}

	void saveDialog(int slot) {
		Dialog dialog = new Dialog(100, "セーブしてもよろしいですか？") {
			@Override
			public void onYes() {
				dialogLock = false;
				main.save();
				SaveData.saveSlot(slot);
				NovelGameActivity.showToast("セーブしました");
				movePage(page, true);

				super.onYes();
			}

			@Override
			public void remove() {
				dialogLock = false;
				super.remove();
			}
		};
		add(dialog);
		dialogLock = true;
	}

	//ロードダイアログ
	void loadDialog(int slot) {
		Dialog dialog = new Dialog(100, "ロードしてもよろしいですか？") {
			@Override
			public void onYes() {
				SoundResource.stopBGM();
				SoundResource.playSE(sound.se_01);
				// The actual load happens in internalFrame once the countdown hits 1, giving the
				// sound effect about 30 frames.
				loadCount = 30;
				loadSlot = slot;
				super.onYes();
			}

			@Override
			public void remove() {
				dialogLock = false;
				super.remove();
			}
		};
		add(dialog);
		dialogLock = true;
	}

	//フレーム処理
	@Override
	public void internalFrame() {
		wait--;
		if (move > 0) {
			move--;
			// Five frames at 20 px slide the ball exactly 100 px, one indicator step.
			ball.x += moveDir;
		}
		if (move == 0) {
			// Once idle, the ball is pinned to the current page's indicator.
			ball.x = page * 100 + 260;
		}
		// Runs once per load: the next decrement takes loadCount to 0 and then negative, so this
		// branch can't fire again.
		if (loadCount == 1) {
			SaveData.loadSlot(loadSlot);
			main.load();
			NovelGameActivity.showToast("ロードしました");
			controller.changeScene(main);
		}
		loadCount--;

		super.internalFrame();
	}

	//戻るキーを押されたとき（Androidの戻るボタン）
	@Override
	public void onBackKey() {
		if (loadCount <= 0) {
			// Sends the back key to the login WebView's history when one has been created.
			if (webView != null) {
				webView.goBack();
			}
			super.onBackKey();
			if (dialogLock) {
				return;
			}
			controller.returnScene();
		}
	}

	//フリックされたとき
	@Override
	public synchronized void onFling(ModelBase.Dir dir) {
		super.onFling(dir);
		if (!dialogLock) {
			if (dir.equals(Dir.LEFT)) {
				// Paging is limited to pages 0 to 4 and ignored while a slide is still running.
				if (page < 4 && move == 0) {
					page++;
					move = 5;
					moveDir = 20;
					movePage(page, false);
				}
			} else if (dir.equals(Dir.RIGHT)) {
				if (page > 0 && move == 0) {
					page--;
					move = 5;
					moveDir = -20;
					movePage(page, false);
				}
			}
		}
	}

	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		if (loadCount <= 0) {
			// While a dialog is open, keys skip the slot grid but still reach the base class.
			if (!dialogLock) {
				keyAdapter.onArrowKey(direction);
			}
			super.onArrowKey(direction);
		}
	}

	@Override
	public void onCenterKey() {
		if (loadCount <= 0) {
			if (!dialogLock) {
				keyAdapter.onCenterKey();
			}
			super.onCenterKey();
		}
	}

}
