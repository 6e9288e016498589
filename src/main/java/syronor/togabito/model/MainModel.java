/*
 * Runs a novel-game scene from a script of plain text lines and '#'-prefixed commands, read in
 * order by index. operate() gathers text into a message and handles commands that change sprites,
 * sound, flags and branches; it stops at message ends, waits and choices. Each frame,
 * internalFrame() runs the queued Task objects and counts down waiting; in AUTO or SKIP speed it
 * also calls operate() again. Otherwise taps on the full-screen white button, keys and flings
 * drive the script. operate() proceeds only when operating is true, waiting has run out and status
 * is NORMAL. Most display commands also store their own command line in SaveData, so load() can
 * replay those lines to rebuild the screen before resuming at the saved message start.
 */
package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.FloatMath;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.syronor.activation.Utility;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener;
import syronor.togabito.KeyAdapter;
import syronor.togabito.ModelBase;
import syronor.togabito.NovelGameActivity;
import syronor.togabito.Resource;
import syronor.togabito.SoundResource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;
import syronor.togabito.ViewController;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.FlagManager.FlagType;
import syronor.togabito.object.Message;
import syronor.togabito.object.ResourceDef;
import syronor.togabito.object.SaveData;

public class MainModel extends ModelBase{

	Message message;
	Sprite messageBox;
	Sprite messageFrame;
	Sprite nameBack;
	/**
	 * Message y positions: MESBOX_FULL_Y for full-screen text (MesType 1), MESBOX_WINDOW_Y for the
	 * bottom window (MesType 0).
	 */
	private static final int MESBOX_FULL_Y = 126;
	private static final int MESBOX_WINDOW_Y = 460;
	Script script;
	boolean fromBadEnd;
	Sprite imgBack;
	Button white;
	Sprite bgWhite;
	Sprite name;
	/**
	 * Set by MesWin 1 or 3 along with the alternate box texture; MesName then picks the matching
	 * name-plate texture.
	 */
	boolean secret = false;
	/**
	 * True while a non-empty MesName is shown; MesWin and unhide() show the name sprite only when
	 * it is set.
	 */
	boolean showName = false;

	/**
	 * Single comparison register, read by If and JumpC. It is written by CmpS, CmpC, CmpI, CmpN,
	 * Random and by a picked choice, which stores its 0-based position.
	 */
	int cmp;
	/**
	 * Name colours picked by the second MesName argument, indexed 0 to 11.
	 */
	private static final int[] mesColor = new int[]{
		Color.rgb(255, 255, 255),
		Color.rgb(223, 162, 3),
		Color.rgb(188, 255, 71),
		Color.rgb(249, 225, 62),
		Color.rgb(169, 246, 238),
		Color.rgb(235, 198, 209),
		Color.rgb(103, 160, 177),
		Color.rgb(198, 178, 177),
		Color.rgb(191, 162, 225),
		Color.rgb(254, 105, 180),
		Color.rgb(251, 111, 92),
		Color.rgb(255, 0, 0)
	};
	/**
	 * Base text colours for MesColor, indexed 0 to 3.
	 */
	private static final int[] textColor = new int[]{
		Color.rgb(255, 255, 255),
		Color.rgb(255, 0, 0),
		Color.rgb(64, 64, 64),
		Color.rgb(128, 128, 128)
	};

	/**
	 * Per-slot state for four character slots: the bust number last shown (1-based, 0 when none
	 * was shown), the bust sprite, and its open and closed face overlays.
	 */
	int[] charaNum = new int[4];
	Sprite[] bustSprite = new Sprite[4];
	Sprite[] faceSprite = new Sprite[4];
	Sprite[] faceSpriteClose = new Sprite[4];

	/**
	 * Position in script.parcedData of the line last handled. operate() advances it before
	 * reading, so after a stop at MesEnd, Select or Wait the next call resumes one line further.
	 */
	int index;
	boolean operating = true;
	/**
	 * Frames left before operate() may run again. Wait, Flash and a downward fling set it;
	 * internalFrame() lowers it every frame, and it can go below zero.
	 */
	private int waiting = 0;
	/**
	 * Set by FlagMesAuto 1: taps stop advancing text. internalFrame() clears it once speed leaves
	 * AUTO.
	 */
	private boolean flagMesAuto = false;
	/**
	 * Line of the latest MesSta; save() stores this rather than index, so a load restarts the
	 * current message block.
	 */
	int lastIndex;

	StringBuilder sb = new StringBuilder();

	/**
	 * Name set by MesName for the next message, with its backlog colour below; MesEnd clears the
	 * name after use.
	 */
	String charaName = "";
	Integer charaNameColor = 0;
	/**
	 * Per-frame tasks run by internalFrame(). The copy-on-write list lets tasks be removed or
	 * added while the loop iterates over its snapshot.
	 */
	CopyOnWriteArrayList<Task> taskList = new CopyOnWriteArrayList<Task>();
	/**
	 * Sprites of the open choice, removed when one is picked or on load().
	 */
	ArrayList<Sprite> dialogList = new ArrayList<Sprite>();
	/**
	 * Parallel backlog lists of message text and name colour, trimmed together so entries stay
	 * paired, and capped at 50.
	 */
	LinkedList<String> backLogList = new LinkedList<String>();
	LinkedList<Integer> backLogColor = new LinkedList<Integer>();
	BackLogModel backLog;

	MenuUI menuUI;
	Button buttonMenu;
	Button buttonAuto;
	Button buttonSkip;
	Button buttonRestore;
	/**
	 * Menu, Auto and Skip buttons, shown and hidden together.
	 */
	ArrayList<Sprite> buttonUI;

	/**
	 * NORMAL speed waits for taps, while AUTO and SKIP advance from internalFrame(). status says
	 * which overlay owns input, and only NORMAL lets the script proceed.
	 */
	Speed speed = Speed.NORMAL;
	State status = State.NORMAL;

	/**
	 * Whether the current message block was read before; debug builds force it true. SKIP only
	 * advances while it holds.
	 */
	private boolean already = false;

	/**
	 * Frame counter for auto-hiding the buttons; reaching exactly 150 calls buttonHide() when that
	 * setting is on.
	 */
	int buttonHideCount = 0;

	/**
	 * Set by Ret and read by End: 1 shows the purchase dialog, 2 the review dialog.
	 */
	int ret = 0;

	public MainModel(Context parent, ViewController controller) {
		super(parent, controller);
	}
	@Override
	public void onInitialize() {
		buttonUI = new ArrayList<Sprite>();
		//セーブ用初期値
		SaveData.bgm = "#BgmStop()";
		// These defaults are script command lines themselves; load() replays whatever lines are
		// stored in SaveData through operate(String).
		SaveData.bgColor = "#BgColor(0,0,0)";
		SaveData.mesColor = "#MesColor(0)";
		SaveData.mesType = "#MesType(0)";
		SaveData.mesWin = "#MesWin(0)";
		SaveData.mesName = "#MesName()";
		SaveData.imgBack = "#ImgBackOff()";
		SaveData.flagMesAuto = "";
		for(int i = 0; i < 4; i++){
			SaveData.imgBust[i] = "#ImgBustOff("+i+")";
			SaveData.imgFace[i] = "";
		}
		// Flag 1026 holds the opposite of SaveData.activate; load() and onPurchaseStateChanged()
		// repeat the same branches.
		if(SaveData.activate){
			FlagManager.set(FlagType.LOCAL, 1026, false);
		}else{
			FlagManager.set(FlagType.LOCAL, 1026, true);
		}
		backLog = new BackLogModel(context, controller);
		addLeafModel(backLog);
		menuUI = new MenuUI(context, controller, this);
		menuUI.modelY = 640;
		addLeafModel(menuUI);

		// Draw priorities used in this model: message text 51, frame 50, box 49, name plate 48,
		// buttons 80, tap overlay 70, messageToast 60, busts from 40, background image 10,
		// backdrop 0, toasts 100.
		message = new Message(172, MESBOX_WINDOW_Y, null, 51);
		add(message);

		messageBox = new Sprite(120, 410, Resource.texture("x09"), 49);
		add(messageBox);
		messageFrame = new Sprite(120, 360, Resource.texture("x01"), 50);
		add(messageFrame);
		nameBack = new Sprite(120, 360, Resource.texture("x07"), 48);
		add(nameBack);
		nameBack.setVisible(false);
		script = new Script(context);
		// Always starts from the chapter_00 script; load() replaces the script later.
		script.parceData(script.openFile("chapter_00"));

		// Ignored during a wait or while the backlog or hidden state is active. A menuButton()
		// result of HIDE moves status to MENU, and SHOW while in MENU returns it to NORMAL. Either
		// way auto or skip is cancelled and the buttons are hidden.
		buttonMenu = new Button(20, 540, Resource.texture("x03_off"), 80){
			@Override
			public void onReleased() {
				if(waiting > 0) return;
				if(status != State.NORMAL && status != State.MENU) return;
				MenuUI.Opening st = menuUI.menuButton();
				if(st == MenuUI.Opening.HIDE){
					status = State.MENU;
				}else if(st == MenuUI.Opening.SHOW && status == State.MENU){
					status = State.NORMAL;
				}
				speed = Speed.NORMAL;
				for(Sprite sprite : buttonUI) sprite.setVisible(false);
				super.onReleased();
			}};
		buttonMenu.breakable = true;
		buttonMenu.hitScaleValueY = 4;
		buttonMenu.offsetY = 60;
		add(buttonMenu);
		buttonUI.add(buttonMenu);

		// Toggles AUTO. Pressing it while SKIP is on returns to NORMAL instead of switching to
		// AUTO.
		buttonAuto = new Button(600, 540, Resource.texture("x04_off"), 80){
			@Override
			public void onReleased() {
				if(speed == Speed.NORMAL){
					speed = Speed.AUTO;
				}else{
					speed = Speed.NORMAL;
				}
				super.onReleased();
			}
		};
		buttonAuto.breakable = true;
		buttonAuto.hitScaleValueY = 4;
		buttonAuto.offsetY = 60;
		add(buttonAuto);
		buttonUI.add(buttonAuto);

		// Toggles SKIP. Pressing it while AUTO is on returns to NORMAL instead of switching to
		// SKIP.
		buttonSkip = new Button(820, 540, Resource.texture("x05_off"), 80){
			@Override
			public void onReleased() {
				if(speed == Speed.NORMAL){
					speed = Speed.SKIP;
				}else{
					speed = Speed.NORMAL;
				}
				super.onReleased();
			}
		};
		buttonSkip.breakable = true;
		buttonSkip.hitScaleValueY = 4;
		buttonSkip.offsetY = 60;
		add(buttonSkip);
		buttonUI.add(buttonSkip);

		// Transparent full-screen tap area, scaled 60 by 40 times its texture. WipeOut, WipeIn and
		// Flash recolour the same sprite to cover the screen.
		white = new Button(0, 0, Resource.texture("white"), 70){
			@Override
			public void onReleased() {
				// The tap work is queued as a controller task and does nothing while FlagMesAuto
				// is on. Otherwise message.skip() acts first, and operate() runs only when it
				// reports false. The tap also leaves the hidden state once waiting has run out and
				// cancels SKIP.
				controller.addTask(controller.new SimpleTask(0){
					public void run(Object self) {
						if(!flagMesAuto){
							if(!message.skip()){
								operate();
							}
							if(status == State.HIDE && waiting <= 0){
								unhide();
								status = State.NORMAL;
							}
							if(speed == Speed.SKIP){
								speed = Speed.NORMAL;
							}
							if(SaveData.buttonHide){
								buttonHide();
							}
						}
					}
				});
				super.onReleased();
			}
		};

		white.scaleValueX = 60;
		white.scaleValueY = 40;
		white.hitScaleValueX = 60;
		white.hitScaleValueY = 40;
		white.setColor(0f, 0f, 0f, 0f);
		add(white);
		// Opaque backdrop at priority 0 behind everything, recoloured by BgColor.
		bgWhite = new Sprite(0, 0, Resource.texture("white"), 0);
		bgWhite.scaleValueX = 60;
		bgWhite.scaleValueY = 40;
		bgWhite.setColor(0f, 0f, 0f, 1f);
		add(bgWhite);

		// Empty placeholder so hide() and unhide() can use name before any MesName runs.
		name = Resource.textSprite(0, 0, 0, "", 1, 0);

		operating = true;
		operate();

		toast = new Sprite(920, 600, Resource.texture("t03"), 100);
		add(toast);
		menuToast = new Sprite(430, 270, Resource.texture("t01_a"), 100);
		add(menuToast);
		// Pulsing marker at the lower right of the message box, half size and turned 180 degrees,
		// shown while a message waits for a tap.
		messageToast = new Sprite(messageBox.x + messageBox.width - 100, messageBox.y + messageBox.height - 40, Resource.texture("a01"), 60);
		messageToast.scaleValueX = 0.5f;
		messageToast.scaleValueY = 0.5f;
		messageToast.rotate = 180;
		add(messageToast);
		super.onInitialize();
	}

	boolean isActive = false;
	@Override
	public void onActivate() {
		// Only the first activation starts the script; load() sets isActive so a loaded game is
		// not advanced a second time here.
		if(!isActive) operate();
		isActive = true;
		// Box and name-plate alpha scale SaveData.opacity by 0.2, e.g. opacity 3 gives 0.6.
		messageBox.setAlpha(SaveData.opacity * 0.2f);
		nameBack.setAlpha(SaveData.opacity * 0.2f);

		// buttonArrange puts the buttons at the top (y -60) instead of the bottom (y 540).
		// setInitY makes restoreInitialPoint() return there.
		if(SaveData.buttonArrange){
			buttonMenu.y = -60;
			buttonMenu.setInitY(-60);
			buttonSkip.y = -60;
			buttonSkip.setInitY(-60);
			buttonAuto.y = -60;
			buttonAuto.setInitY(-60);
		}else{
			buttonMenu.y = 540;
			buttonMenu.setInitY(540);
			buttonSkip.y = 540;
			buttonSkip.setInitY(540);
			buttonAuto.y = 540;
			buttonAuto.setInitY(540);
		}
		buttonMenu.vy = 0;
		buttonSkip.vy = 0;
		buttonAuto.vy = 0;
		menuUI.restoreInitialPoint();
		// Starting at 120 makes auto-hide fire 30 frames after activation.
		buttonHideCount = 120;
		if(returnOperate){
			operate();
			returnOperate = false;
		}
		super.onActivate();
	}

	@Override
	public void internalFrame() {
		// Tasks run in list order; a task that marks itself destroyed during its run is dropped in
		// the same pass.
		for(Task task : taskList){
			if(task.isActive) task.doTask();
			if(task.isDestroy) taskList.remove(task);
		}

		if(status == State.NORMAL){
			// SKIP advances only over text already read. Each frame it tries message.skip(), and
			// when that returns false the next line is processed.
			if(speed == Speed.SKIP && already){
				buttonSkip.setTexture(Resource.texture("x05_on"));
				buttonAuto.setTexture(Resource.texture("x04_off"));
				if(!message.skip()){
					operate();
				}
			}else if(speed == Speed.AUTO){
				buttonAuto.setTexture(Resource.texture("x04_on"));
				buttonSkip.setTexture(Resource.texture("x05_off"));
				if(!message.isSkipping()){
					operate();
				}
			}else{
				buttonSkip.setTexture(Resource.texture("x05_off"));
				buttonAuto.setTexture(Resource.texture("x04_off"));
			}
			// An unread block shows the Skip button with its disabled texture.
			if(!already) buttonSkip.setTexture(Resource.texture("x05_not"));
		}
		if(status == State.HIDE){
			toastCount++;
			// Alpha follows sin(toastCount * 0.08). It peaks near frame 20, repeats about every 79
			// frames, and passes through zero and below between peaks.
			float alpha = FloatMath.sin(toastCount * 0.08f);
			toast.setVisible(true);
			toast.setAlpha(alpha);
		}else if(status == State.MENU){
			toastCount++;
			float alpha = FloatMath.sin(toastCount * 0.08f);
			menuToast.setVisible(true);
			menuToast.setAlpha(alpha);
		}else{
			toastCount = 0;
			toast.setVisible(false);
			menuToast.setVisible(false);
		}
		// The marker pulses only when the message reports it is not still in progress, the script
		// is running and nothing covers it.
		if(!message.check() && status == State.NORMAL && message.isVisible() && operating){
			messageToast.setVisible(true);
			messageToast.setAlpha(FloatMath.sin(currentFrame * 0.08f));
		}else{
			messageToast.setVisible(false);
		}
		// These counters fall every frame with no floor.
		waiting--;
		buttonHideCount++;
		buttuonWait--;
		// The equality test fires auto-hide once per count. buttonRestore sets the count back to
		// 0, so it fires again 150 frames later.
		if(buttonHideCount == 150 && SaveData.buttonHide){
			buttonHide();
		}
		if(speed != Speed.AUTO && flagMesAuto){
			flagMesAuto = false;
		}
		super.internalFrame();
	}

	/**
	 * Sets the three buttons moving at 4 per frame: downwards, or upwards with buttonArrange. It
	 * then puts an invisible full-width strip, 40 high, at the bottom (y 600) or top (y 0) that
	 * brings them back when tapped. Any earlier strip is removed first, so only one exists.
	 */
	void buttonHide(){
		int arrange = 1;
		if(buttonRestore != null) buttonRestore.remove();
		if(SaveData.buttonArrange) arrange = -1;
		buttonMenu.vy = 4 * arrange;
		buttonSkip.vy = 4 * arrange;
		buttonAuto.vy = 4 * arrange;
		int y = 600;
		if(SaveData.buttonArrange) y = 0;

		buttonRestore = new Button(0, y, null, 100){ @Override
			public void onReleased() {
				buttonMenu.vy = 0;
				buttonMenu.restoreInitialPoint();
				buttonSkip.vy = 0;
				buttonSkip.restoreInitialPoint();
				buttonAuto.vy = 0;
				buttonAuto.restoreInitialPoint();
				buttonHideCount = 0;
				remove();
				super.onReleased();
			}};
		buttonRestore.width = ViewController.SCREEN_WIDTH;
		buttonRestore.height = 40;
		buttonRestore.breakable = true;
		add(buttonRestore);
	}

	/**
	 * Moves index to the label's line, or to 0 when the label is missing; the caller's loop then
	 * adds one, so the next line handled follows the label. A different script name loads that
	 * file and clears the resource cache. operating is restored to its prior value afterwards.
	 */
	public void jump(String scriptName, String label){
		boolean wasOperating = operating;
		operating = false;
		if(!scriptName.equals(script.getPath())){//スクリプト名が違う場合読み込み
			script.parceData(script.openFile(scriptName));
			Resource.clearChache();
		}
		if(script.labelList.containsKey(label)){
			index = script.labelList.get(label);
		}else{
			index = 0;
		}
		operating = wasOperating;
	}

	/**
	 * Proceeds only when running, not waiting and in NORMAL status. index is advanced before the
	 * line is read, and controller.taskSync stays false while the lines run.
	 */
	synchronized void operate(){
		if(operating && waiting <= 0 && status == State.NORMAL){
			controller.taskSync = false;
			if(script.parcedData.size() > index) operate(script.parcedData.get(++index));
			controller.taskSync = true;
		}
	}

	/**
	 * Handles line, then keeps taking following lines until a command returns or breaks, the
	 * script ends, or operating is false. Null and empty lines stop at once, which skips empty
	 * SaveData entries in load().
	 */
	synchronized void operate(String line){
		while(true){
			if(line == null) break;
			if(line.isEmpty()) break;
			if(line.startsWith("#")){
				final Program p = new Program(line);
				Log.d("MainModel", ""+index+"/"+p.body);
				// The text is copied before sb is cleared because the queued task runs later. That
				// task shows the text and puts charaName on its own line before it for the
				// backlog. Text with no name is logged in white, and the oldest entry of both
				// lists is dropped once they pass 50.
				if(p.body.equals("MesEnd")){//メッセージ表示
					final String s = sb.toString();
					controller.addTask(controller.new SimpleTask(0){
						public void run(Object self) {

							String retMes;
							if(speed == Speed.SKIP){
								retMes = message.mes(s , true);
							}else{
								retMes = message.mes(s, false);
							}
							if(!charaName.equals("")){
								retMes = charaName + "\n" + retMes;
							}else{
								charaNameColor = Color.WHITE;
							}
							backLogList.addLast(retMes);
							backLogColor.add(charaNameColor);
							if(backLogList.size() > 50){
								backLogList.removeFirst();
								backLogColor.removeFirst();
							}
							charaName = "";
							if(status != State.HIDE) message.setVisible(true);
						}
					});
					sb.delete(0, sb.length());
					// Breaks without advancing: index stays on MesEnd, and the next operate()
					// begins after it.
					break;
				}else if(p.body.equals("MesSta")){//テキストデータの開始
					// Marks the block start for save(), checks and records whether this line of
					// this script was read, and sets already for SKIP.
					lastIndex = index;
					if(FlagManager.hasRead(script.getPath(), index)){
						already = true;
					}else{
						already = false;
					}
					if(Utility.isDebug(context)){
						already = true;
					}
					FlagManager.read(script.getPath(), index);
				}else if(p.body.equals("Select")){//選択肢
					// args[0] is the choice count. With more than count plus one arguments, the
					// last is read as a number and the labels sit between: "#Select(2,A,B,1)"
					// gives labels A and B. With exactly count plus one, every argument after the
					// first is a label.
					int num = Integer.parseInt(p.args[0]);
					if(num + 1 < p.argnum){
						selectButton(num, Integer.parseInt(p.args[p.argnum - 1]), new ArrayList<String>(Arrays.asList(p.args)).subList(1, p.argnum - 1));
					}else{
						selectButton(num, 0, new ArrayList<String>(Arrays.asList(p.args)).subList(1, p.argnum));
					}
					// Returns with operating false; the picked button resumes the script.
					return;
				}else if(p.body.equals("Jump")){//同じファイル内の指定した位置にジャンプ
					jump(script.getPath(), p.args[0]);
				}else if(p.body.equals("JumpC")){//cmpが一致した場合、同じファイル内の指定した位置にジャンプ
					if(cmp == (Integer.parseInt(p.args[0]))){
						jump(script.getPath(), p.args[1]);
					}
				}else if(p.body.equals("JumpF")){//別ファイルの指定した位置にジャンプ
					jump(p.args[0], p.args[1]);
				}else if(p.body.equals("If")){//比較条件が成立した場合の処理
					// Operators 0 or ==, 1 or >=, and 2 or <= compare cmp with args[1]; any other
					// operator counts as false. When false, index moves to the matching Else or
					// EndIf, and the loop's increment steps past it.
					boolean flag = false;
					if(p.args[0].equals("0") || p.args[0].equals("==")){
						if(cmp == Integer.parseInt(p.args[1])) flag = true;
					}else if(p.args[0].equals("1") || p.args[0].equals(">=")){
						if(cmp >= Integer.parseInt(p.args[1])) flag = true;
					}else if(p.args[0].equals("2") || p.args[0].equals("<=")){
						if(cmp <= Integer.parseInt(p.args[1])) flag = true;
					}
					if(!flag) index = findLine(true);
				}else if(p.body.equals("Else")){//Ifの結果が不成立の場合次の位置へ
					// Reached only after the If branch ran, so it skips to the matching EndIf.
					index = findLine(false);
				}else if(p.body.equals("EndIf")){//無視

				}else if(p.body.equals("Quake")){//地震
					// RepeatTask(4) runs with repeat 3, 2, 1, 0, so offsets go 20, 0, 20, 0 and
					// end back at rest.
					taskList.add(new RepeatTask(4){
						@Override
						protected void run() {
							for(Sprite spr : message.getMessageSprite()){
								spr.offsetX = repeat % 2 * 20;
								spr.offsetY = repeat % 2 * 20;
							}
							messageBox.offsetX = repeat % 2 * 20;
							messageBox.offsetY = repeat % 2 * 20;
							messageFrame.offsetX = repeat % 2 * 20;
							messageFrame.offsetY = repeat % 2 * 20;
						}
					});
				}else if(p.body.equals("Vib")){//バイブ
					if(SaveData.vibration){
						((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
					}
				}else if(p.body.equals("Se")){//効果音の再生
					if(p.args[0].equals("1")) SoundResource.playSE(sound.se_01);
					if(p.args[0].equals("2")) SoundResource.playSE(sound.se_02);
				}else if(p.body.equals("Bgm")){//bgmの再生
					// Bgm and BgmStop store their own line so load() restores the music.
					SaveData.bgm = line;
					bgm(p.args[0]);
				}else if(p.body.equals("BgmStop")){//bgmの停止
					SaveData.bgm = line;
					SoundResource.stopBGM();
				}else if(p.body.equals("BgmOut")){
					// Skipped while not operating, so load() replays never fade. With music
					// playing, fadeBGM(-0.03f) runs on each of 33 frames and the script waits 30
					// frames; otherwise volume is set to 0 at once.
					if(!operating) return;
					if(SoundResource.isPlaying()){
						taskList.add(new RepeatTask(33){
							@Override
							protected void run() {
								SoundResource.fadeBGM(-0.03f);
							}
						});
						// The inner call only runs the Wait; returning here keeps index on this
						// line.
						operate("#Wait(30)");
						return;
					}else{
						SoundResource.setVolume(0f);
					}
				}else if(p.body.equals("BgmIn")){
					if(!operating) return;
					// Mirror of BgmOut: fades up over 33 frames, or sets volume to 1 at once when
					// nothing is playing.
					if(SoundResource.isPlaying()){
						taskList.add(new RepeatTask(33){
							@Override
							protected void run() {
								SoundResource.fadeBGM(0.03f);
							}
						});
						operate("#Wait(30)");
						return;
					}else{
						SoundResource.setVolume(1f);
					}
				}else if(p.body.equals("ImgBust")){//立ち絵表示
					// Arguments are slot, bust number and x; the bust is placed on the bottom
					// edge. ImgBustXY takes an explicit y from args[3] instead.
					SaveData.imgBust[Integer.parseInt(p.args[0])] = line;
					imgBust(Integer.parseInt(p.args[0]), Integer.parseInt(p.args[1]), Integer.parseInt(p.args[2]), 0, Integer.parseInt(p.args[3]), true);
				}else if(p.body.equals("ImgBustXY")){
					SaveData.imgBust[Integer.parseInt(p.args[0])] = line;
					imgBust(Integer.parseInt(p.args[0]), Integer.parseInt(p.args[1]), Integer.parseInt(p.args[2]), Integer.parseInt(p.args[3]), Integer.parseInt(p.args[4]), false);
				}else if(p.body.equals("ImgBustOff")){//立ち絵非表示
					SaveData.imgBust[Integer.parseInt(p.args[0])] = line;
					// Hides rather than removes the slot's sprites; charaNum keeps its value.
					final int slot = Integer.parseInt(p.args[0]);
					controller.addTask(controller.new SimpleTask(0){
						public void run(Object self) {
							if(bustSprite[slot] != null) bustSprite[slot].setVisible(false);
							if(faceSprite[slot] != null) faceSprite[slot].setVisible(false);
							if(faceSpriteClose[slot] != null) faceSpriteClose[slot].setVisible(false);
						}
					});
				}else if(p.body.equals("ImgFace")){//立ち絵に表情を差分として重ねる。p.args[1]は頬表示
					// Arguments are slot, cheek (0 or 1), closed-eye overlay (0 or 1) and face
					// cell; any other flag value counts as 0. A parse failure shows a toast
					// instead of stopping the script.
					try{
						SaveData.imgFace[Integer.parseInt(p.args[0])] = line;
						boolean cheek = false;
						boolean close = false;
						if(p.args[1].equals("0")){
							cheek = false;
						}else if(p.args[1].equals("1")){
							cheek = true;
						}
						if(p.args[2].equals("0")){
							close = false;
						}else if(p.args[2].equals("1")){
							close = true;
						}
						imgFace(Integer.parseInt(p.args[0]), cheek, close, Integer.parseInt(p.args[3]));
					}catch(Exception e){
						NovelGameActivity.showToast("不正なパラメータ:imgFace="+p.args[0]+"/@"+index);
					}
				}else if(p.body.equals("ImgBack")){//背景の表示
					SaveData.imgBack = line;
					try{
						imgBack(Integer.parseInt(p.args[0]));
					}catch(Exception e){
						NovelGameActivity.showToast("不正なパラメータ:imgBack="+p.args[0]+"/@"+index);
					}
				}else if(p.body.equals("ImgBackOff")){//背景の消去
					SaveData.imgBack = line;
					if(imgBack != null) imgBack.setVisible(false);
				}else if(p.body.equals("BgColor")){//bgカラー
					SaveData.bgColor = line;
					try{
						bgWhite.setColor(Float.parseFloat(p.args[0]) / 255f, Float.parseFloat(p.args[1]) / 255f, Float.parseFloat(p.args[2]) / 255f);
					}catch(Exception e){
						NovelGameActivity.showToast("不正なパラメータ:BgColor="+p.args[0]+"/@"+index);
					}
				}else if(p.body.equals("MesColor")){//文字色を変える
					// Index into textColor, 0 to 3.
					SaveData.mesColor = line;
					message.setBaseColor(textColor[Integer.parseInt(p.args[0])]);
				}else if(p.body.equals("MesType")){//文字の表示形式を変える(0は１行表示、1はフルスクリーン)
					// 0 puts text in the bottom window and hides the box; 1 moves text up for
					// full-screen display and shows the box. Other values change nothing.
					SaveData.mesType = line;
					if(p.args[0].equals("0")){
						message.y = MESBOX_WINDOW_Y;
						messageBox.setVisible(false);
					}else if(p.args[0].equals("1")){
						message.y = MESBOX_FULL_Y;
						messageBox.setVisible(true);
					}
				}else if(p.body.equals("MesWin")){//メッセージ枠の切り替え
					// -1 hides box, frame and any shown name. 0 and 2 use the plain box texture; 1
					// and 3 use the alternate one and set secret. Other values only show the box
					// and frame.
					SaveData.mesWin = line;
					if(messageBox != null){
						if(p.args[0].equals("-1")){//非表示
							messageBox.setVisible(false);
							messageFrame.setVisible(false);
							if(showName){
								nameBack.setVisible(false);
								name.setVisible(false);
							}
						}else{
							messageBox.setVisible(true);
							messageFrame.setVisible(true);
							if(showName){
								nameBack.setVisible(true);
								name.setVisible(true);
							}
							if(p.args[0].equals("0")){
								messageBox.setTextureAuto(Resource.texture("x09"));
								secret = false;
							}else if(p.args[0].equals("1")){
								messageBox.setTextureAuto(Resource.texture("x10"));
								secret = true;
							}else if(p.args[0].equals("2")){
								messageBox.setTextureAuto(Resource.texture("x09"));
								secret = false;
							}else if(p.args[0].equals("3")){
								messageBox.setTextureAuto(Resource.texture("x10"));
								secret = true;
							}
						}
					}
				}else if(p.body.equals("MesName")){//名前枠
					// Arguments are the name and an optional colour index into mesColor, which is
					// 0 when missing or not a number. "#MesName()" splits to one empty argument,
					// so it clears the name and hides the plate.
					SaveData.mesName = line;
					controller.addTask(controller.new SimpleTask(0){
						public void run(Object self) {
							if(name != null) name.remove();
							int color = 0;
							try{
								if(p.argnum >= 2){
									color = Integer.parseInt(p.args[1]);
								}
							}catch(NumberFormatException e){}
							// The name sprite sits at the frame's position, one priority above it.
							name = Resource.splitTextSprite((int)messageFrame.x, (int)messageFrame.y, messageFrame.priority + 1, p.args[0], 32, mesColor[color], 280, 55, false);
							add(name);
							charaName = p.args[0];
							charaNameColor = mesColor[color];
							// Color.rgb(255,255,255) equals Color.WHITE, so a white name (index 0) is
							// logged in the fallback blue.
							if(charaNameColor == 0 || charaNameColor == Color.WHITE) charaNameColor = Color.rgb(96, 96, 255);
							if(charaName.equals("")){
								messageFrame.setTextureAuto(Resource.texture("x01"));
								nameBack.setVisible(false);
								showName = false;
							}else{
								messageFrame.setTextureAuto(Resource.texture("x01"));
								nameBack.setVisible(true);
								if(secret) nameBack.setTexture(Resource.texture("x08"));
								else nameBack.setTexture(Resource.texture("x07"));
								showName = true;
							}
						}
					});
				}else if(p.body.equals("WipeOut")){//30フレームかけて指定色で画面全体を塗りつぶす
					// run sees repeat 29 down to 0, so c rises from 1/30 to 1 and the overlay ends
					// fully opaque. Colours: 0 black, 1 white, 2 red, 3 green, 4 blue.
					taskList.add(new RepeatTask(30){
						@Override
						protected void run() {
							float c = (30 - repeat) / 30f;
							if(p.args[0].equals("0")){
								white.setColor(0, 0, 0, c);
							}else if(p.args[0].equals("1")){
								white.setColor(c, c, c, c);
							}else if(p.args[0].equals("2")){
								white.setColor(c, 0, 0, c);
							}else if(p.args[0].equals("3")){
								white.setColor(0, c, 0, c);
							}else if(p.args[0].equals("4")){
								white.setColor(0, 0, c, c);
							}
						}
					});
					operate("#Wait(30)");
					return;
				}else if(p.body.equals("WipeIn")){//30フレームかけて指定色の塗りつぶしを消す
					// c falls from 29/30 to 0, leaving the overlay transparent; the colour numbers
					// match WipeOut.
					taskList.add(new RepeatTask(30){
						@Override
						protected void run() {
							float c = repeat / 30f;
							if(p.args[0].equals("0")){
								white.setColor(0, 0, 0, c);
							}else if(p.args[0].equals("1")){
								white.setColor(c, c, c, c);
							}else if(p.args[0].equals("2")){
								white.setColor(c, 0, 0, c);
							}else if(p.args[0].equals("3")){
								white.setColor(0, c, 0, c);
							}else if(p.args[0].equals("4")){
								white.setColor(0, 0, c, c);
							}
						}
					});
					operate("#Wait(30)");
					return;
				}else if(p.body.equals("Flash")){//6フレームの間、指定色フラッシュ
					// The overlay goes opaque at once. A TimerTask clears it after 6 frames, and
					// waiting blocks advancing for the same time. An unknown colour number keeps
					// the previous colour but still flashes.
					white.setAlpha(1);
					if(p.args[0].equals("0")){
						white.setColor(1, 1, 1);
					}else if(p.args[0].equals("1")){
						white.setColor(1, 0, 0);
					}else if(p.args[0].equals("2")){
						white.setColor(0, 1, 0);
					}else if(p.args[0].equals("3")){
						white.setColor(0, 0, 1);
					}else{
						NovelGameActivity.showToast("不正なパラメータ:Flash="+p.args[0]);
					}
					taskList.add(new TimerTask(6){
						@Override
						protected void run() {
							white.setAlpha(0f);
						}
					});
					waiting = 6;
				}else if(p.body.equals("FlagSON" )){//フラグを有効に(セーブ)
					FlagManager.set(FlagType.LOCAL, Integer.parseInt(p.args[0]), true);
				}else if(p.body.equals("FlagSOFF")){//フラグを無効に(セーブ)
					FlagManager.set(FlagType.LOCAL, Integer.parseInt(p.args[0]), false);
				}else if(p.body.equals("CmpS"  )){//フラグを判定(セーブ)
					if(FlagManager.get(FlagType.LOCAL, Integer.parseInt(p.args[0]))){
						cmp = 1;
					}else{
						cmp = 0;
					}
				}else if(p.body.equals("FlagCON")){//フラグを有効に(コンフィグ)
					FlagManager.set(FlagType.GLOBAL, Integer.parseInt(p.args[0]), true);
					// Setting global flag 2 also adds a button to the menu.
					if(Integer.parseInt(p.args[0]) == 2) menuUI.addRuleButton();
				}else if(p.body.equals("FlagCOFF")){//フラグを無効に(コンフィグ)
					FlagManager.set(FlagType.GLOBAL, Integer.parseInt(p.args[0]), false);
				}else if(p.body.equals("CmpC"  )){//フラグを判定(コンフィグ)
					if(FlagManager.get(FlagType.GLOBAL, Integer.parseInt(p.args[0]))){
						cmp = 1;
					}else{
						cmp = 0;
					}
				}else if(p.body.equals("FlagION")){//フラグを有効に(アイテム)
					FlagManager.set(FlagType.ITEM, Integer.parseInt(p.args[0]), true);
				}else if(p.body.equals("FlagIOFF")){//フラグを無効に(アイテム)
					FlagManager.set(FlagType.ITEM, Integer.parseInt(p.args[0]), false);
				}else if(p.body.equals("CmpI"  )){//フラグを判定(アイテム)
					if(FlagManager.get(FlagType.ITEM, Integer.parseInt(p.args[0]))){
						cmp = 1;
					}else{
						cmp = 0;
					}
				}else if(p.body.equals("NumberSet")){
				}else if(p.body.equals("NumberAdd")){
				}else if(p.body.equals("NumberSub")){
				}else if(p.body.equals("CmpN"  )){

					// Copies a stored number into cmp.
					cmp = FlagManager.getNumber(Integer.parseInt(p.args[0]));
				}else if(p.body.equals("End")){//テキスト終了

					// Stops the script and changes scene: to the ending list when fromBadEnd is
					// set, otherwise to the title, followed by the dialog chosen by an earlier Ret
					// 1 or 2.
					operating = false;
					if(fromBadEnd){
						controller.changeScene(new EndingListModel(context, controller));
						return;
					}
					controller.changeScene(new TitleModel(context, controller));
					if(ret == 1) NovelGameActivity.showDialog("タイトル画面の購入ボタンから\n本編の続きを購入することができます");
					if(ret == 2) NovelGameActivity.getActivity().reviewDialog();
					return;
				}else if(p.body.equals("FlagMesAuto")){//テキスト自動送り

					// 1 turns on AUTO and blocks taps; 0 restores NORMAL. Returning stops this
					// pass with index on this line.
					if(p.args[0].equals("0")){
						speed = Speed.NORMAL;
						flagMesAuto = false;
					}else if(p.args[0].equals("1")){
						speed = Speed.AUTO;
						flagMesAuto = true;
					}
					return;
				}else if(p.body.equals("Random")   ){

					try {
						// cmp becomes 0 to r - 1, e.g. Random(3) gives 0, 1 or 2.
						int r = Integer.parseInt(p.args[0]);
						Random rand = new Random();
						cmp = rand.nextInt(r);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}else if(p.body.equals("L")        ){//ラベル。処理はない。
				}else if(p.body.equals("OpEnd")     ){
					controller.changeScene(new TitleModel(context, controller));
				}else if(p.body.equals("Wait")     ){
					// Clears the name and hides the message, then waits w frames. waiting is w - 1
					// because internalFrame() runs tasks before lowering it: with w = 30 the timer
					// fires on frame 30 just as waiting reaches 0, so its operate() passes. In
					// AUTO or SKIP, internalFrame() advances instead. When not operating, as
					// during load(), nothing happens.
					if(operating){
						if(name != null) name.remove();
						messageFrame.setTextureAuto(Resource.texture("x01"));
						nameBack.setVisible(false);
						showName = false;
						int w = Integer.parseInt(p.args[0]);
						waiting = w - 1;
						message.setVisible(false);
						taskList.add(new TimerTask(w){
							@Override
							public void run() {
								if(speed == Speed.NORMAL) operate();
							}
						});
					}
					return;
				}else if(p.body.equals("Staff")){
					// A one-shot Task changes to the ending scene on the next frame, passing this
					// model along.
					speed = Speed.NORMAL;
					taskList.add(new Task(){
						@Override
						protected void run() {
							controller.changeScene(new EndingModel(context, controller, MainModel.this));
						}
					});
					return;
				}else if(p.body.equals("Ret")){
					try{
						// Stored for End; 2 runs End at once, while 1 waits for the script's own
						// End.
						ret = Integer.parseInt(p.args[0]);
						if(ret == 2){
							operate("#End()");//レビューダイアログを開くためにエンドを挟む
						}
					}catch(Exception e){
						e.printStackTrace();
					}

				}else{
					// Unknown commands are silently skipped outside debug builds.
					if(Utility.isDebug(context)){
						NovelGameActivity.showToast("未知のコマンドが入力されました:" + p.body);
					}
				}
			}else{
				// "@n" marks where each script text line ends inside the combined message.
				sb.append(line);
				sb.append("@n");
			}

			// When a command cleared operating (Select, End, or load()'s replay), the loop ends
			// here and no further line runs.
			if(!operating) break;

			index++;
			if(index >= script.parcedData.size()) break;
			line = script.parcedData.get(index);
		}

	}

	/**
	 * Scans forward from index + 1 for the EndIf, or with includeElse also the Else, that belongs
	 * to the current If. Nested If lines raise nest and EndIf lowers it, checked before the count
	 * changes. From "If A; If B; EndIf; Else; EndIf" the scan passes If B (nest 1), its EndIf
	 * (back to 0), and stops at Else.
	 */
	private int findLine(boolean includeElse) {
		int nest = 0;
		for(int i = index + 1; true; i++){
			String str = script.parcedData.get(i);
			if(str.startsWith("#")){
				Program p = new Program(str);
				if(nest == 0 && (p.body.equals("EndIf") || (p.body.equals("Else") && includeElse))){
					return i;
				}
				if(p.body.equals("If")){
					nest++;
				}else if(p.body.equals("EndIf")){
					nest--;
				}
			}
		}
	}

	/**
	 * Queued as a controller task. Numbers up to the table length index imgBustPath (number 3 uses
	 * entry 2); larger numbers look up ResourceDef.resourcePath. Slot s draws at priority 40 + 2s.
	 * Any earlier bust and faces in the slot are removed, and charaNum records the number for
	 * imgFace.
	 */
	private void imgBust(final int slot, final int number, final int x, final int y, final int r, final boolean yAuto) {
		Log.d("imgBustTaskAdd", ""+System.currentTimeMillis());
		controller.addTask(controller.new SimpleTask(0){
			public void run(Object self) {
			Texture t;
			if(number <= imgBustPath.length){
				t = Resource.texture(imgBustPath[number - 1]);
			}else{
				t = Resource.texture(ResourceDef.resourcePath.get(number));
			}
			Sprite spr = new Sprite(x, y, t, slot * 2 + 40);
			if(yAuto) spr.y = ViewController.SCREEN_HEIGHT - t.getHeight();
			if(bustSprite[slot] != null){
				bustSprite[slot].remove();
				bustSprite[slot] = null;
			}
			if(faceSprite[slot] != null){
				faceSprite[slot].remove();
				faceSprite[slot] = null;
			}
			if(faceSpriteClose[slot] != null){
				faceSpriteClose[slot].remove();
				faceSpriteClose[slot] = null;
			}
			bustSprite[slot] = spr;
			charaNum[slot] = number;
			add(spr);
		}});
	}

	/**
	 * The tables from here on are parallel, 14 entries each, indexed by bust number minus 1.
	 * Entries 11 and 12 have empty paths and zero offsets, so those busts get no face.
	 */
	public static final String[] imgBustPath = {"chr_mikoto"
		, "chr_ren"
		, "chr_ayane"
		, "chr_nanao"
		, "chr_erena"
		, "chr_kurumi"
		, "chr_chizuru"
		, "chr_seishirou"
		, "chr_ryoya"
		, "chr_yuu"
		, "chr_executioner_a"
		, "chr_executioner_b"
		, "chr_ren_b"
		, "chr_nanao_b"};
	private static final String[] imgFacePath = {"chr_face_mikoto_a"
		, "chr_face_ren_a"
		, "chr_face_ayane_a"
		, "chr_face_nanao_a"
		, "chr_face_erena_a"
		, "chr_face_kurumi_a"
		, "chr_face_chizuru_a"
		, "chr_face_seishirou_a"
		, "chr_face_ryoya_a"
		, "chr_face_yuu_a"
		, ""
		, ""
		, "chr_face_ren_c"
		, "chr_face_nanao_c"};
	private static final String[] imgCheekPath = {"chr_face_mikoto_b"
		, "chr_face_ren_b"
		, "chr_face_ayane_b"
		, "chr_face_nanao_b"
		, "chr_face_erena_b"
		, "chr_face_kurumi_b"
		, "chr_face_chizuru_b"
		, "chr_face_seishirou_a"
		, "chr_face_ryoya_a"
		, "chr_face_yuu_b"
		, ""
		, ""
		, "chr_face_ren_d"
		, "chr_face_nanao_d"};
	/**
	 * imgLastNum plus one gives the cell used when face number 0 is asked for. imgFaceX and
	 * imgFaceY are the face's pixel offset from the bust's position.
	 */
	private static final int[] imgLastNum = new int[]{8, 8, 5, 7, 7, 6, 6, 5, 5, 7, 0, 0, 8, 7};
	private static final int[] imgFaceX = new int[]   {75, 75,125,40 ,130,80 ,70 ,95 ,85 ,55 ,0, 0,75, 40};
	private static final int[] imgFaceY = new int[]   {70, 70, 80,85 ,100,65 ,80 ,85 ,105,95 ,0, 0,70, 85};
	private static final String[] imgFacePathClose = {"chr_face_mikoto_a_2"
		, "chr_face_ren_a_2"
		, "chr_face_ayane_a_2"
		, "chr_face_nanao_a_2"
		, "chr_face_erena_a_2"
		, "chr_face_kurumi_a_2"
		, "chr_face_chizuru_a_2"
		, "chr_face_seishirou_a_2"
		, "chr_face_ryoya_a_2"
		, "chr_face_yuu_a_2"
		, ""
		, ""
		, "chr_face_ren_c_2"
		, "chr_face_nanao_c_2"};
	private static final String[] imgCheekPathClose = {"chr_face_mikoto_b_2"
		, "chr_face_ren_b_2"
		, "chr_face_ayane_b_2"
		, "chr_face_nanao_b_2"
		, "chr_face_erena_b_2"
		, "chr_face_kurumi_b_2"
		, "chr_face_chizuru_b_2"
		, "chr_face_seishirou_a_2"
		, "chr_face_ryoya_a_2"
		, "chr_face_yuu_b_2"
		, ""
		, ""
		, "chr_face_ren_d_2"
		, "chr_face_nanao_d_2"};

	/**
	 * Faces are drawn only over a visible bust already in the slot. charaNum 0 gives chara = -1, and
	 * nothing is drawn. Characters with an empty cheek path get no face. Each texture is split 5 x
	 * 2, so number picks one of ten cells, counting from 1.
	 */
	private void imgFace(final int slot, final boolean cheek, final boolean close, final int number) {
		Log.d("imgFaceTaskAdd", ""+System.currentTimeMillis());
		controller.addTask(controller.new SimpleTask(0){
			public void run(Object self) {
			// Out-of-range slots are ignored; the old face sprites are removed before anything
			// else is checked.
			if(slot < 0 || slot > 4) return;
			Log.d("imgFaceTaskRun", ""+System.currentTimeMillis());
			int faceNum = number;
			if(faceSprite[slot] != null){
				faceSprite[slot].remove();
			}
			if(faceSpriteClose[slot] != null){
				faceSpriteClose[slot].remove();
			}
			int chara = charaNum[slot] - 1;
			if(chara >= 0){
				Sprite bust = bustSprite[slot];
				// Face number 0 picks imgLastNum + 1: for bust number 3 (chara 2) that is cell 6,
				// tex[5].
				if(faceNum == 0){
					faceNum = imgLastNum[chara] + 1;
				}
				if(bust == null) return;
				if(imgCheekPath[chara].equals("")) return;
				if(!bust.isVisible()) return;

				Texture[] tex;
				if(!cheek){
					tex = Resource.splitTexture(imgFacePath[chara], 5, 2);
				}else{
					tex = Resource.splitTexture(imgCheekPath[chara], 5, 2);
				}

				Sprite spr = new Sprite(imgFaceX[chara] + bust.x, imgFaceY[chara] + bust.y, tex[faceNum - 1], bust.priority + 1);
				add(spr);
				spr.setVisible(bust.isVisible());
				faceSprite[slot] = spr;

				// The closed-eye overlay uses the same cell, one priority above the open face.
				if(close){
					if(!cheek){
						tex = Resource.splitTexture(imgFacePathClose[chara], 5, 2);
					}else{
						tex = Resource.splitTexture(imgCheekPathClose[chara], 5, 2);
					}

					Sprite closeSpr = new Sprite(imgFaceX[chara] + bust.x, imgFaceY[chara] + bust.y, tex[faceNum - 1], bust.priority + 2);
					add(closeSpr);
					closeSpr.setVisible(bust.isVisible());
					faceSpriteClose[slot] = closeSpr;
				}
			}
		}});
	}

	/**
	 * Runs immediately rather than as a task. The previous background is removed, and the jpg for
	 * number from ResourceDef is drawn at priority 10.
	 */
	private void imgBack(final int number) {
		if(imgBack != null) imgBack.remove();
		String path = ResourceDef.resourcePath.get(number);
		imgBack = new Sprite(0, 0, Resource.texture(path, "jpg"), 10);
		add(imgBack);
	}

	/**
	 * Numbers 1 to 11 start looping tracks and any other number stops the music; a value that is
	 * not a number throws NumberFormatException.
	 */
	private void bgm(String value){
		switch(Integer.parseInt(value)){
		case 1  : SoundResource.playLoopBGM(sound.bgm_01); break;
		case 2  : SoundResource.playLoopBGM(sound.bgm_02); break;
		case 3  : SoundResource.playLoopBGM(sound.bgm_03); break;
		case 4  : SoundResource.playLoopBGM(sound.bgm_04); break;
		case 5  : SoundResource.playLoopBGM(sound.bgm_05); break;
		case 6  : SoundResource.playLoopBGM(sound.bgm_06); break;
		case 7  : SoundResource.playLoopBGM(sound.bgm_07); break;
		case 8  : SoundResource.playLoopBGM(sound.bgm_08); break;
		case 9  : SoundResource.playLoopBGM(sound.bgm_09); break;
		case 10 : SoundResource.playLoopBGM(sound.bgm_10); break;
		case 11 : SoundResource.playLoopBGM(sound.bgm_11); break;
		default : SoundResource.stopBGM();
		}
	}

	/**
	 * When set, the next onActivate() calls operate() once and clears it.
	 */
	public boolean returnOperate = false;

	/**
	 * Stops the script and lays out num rows of text, pulsing bar and button, starting at y 128.
	 * Rows are 96 apart, or 144 apart for two or fewer: three choices sit at 128, 224 and 320.
	 * Buttons are registered in order with a new KeyAdapter so arrow and centre keys can pick
	 * them.
	 */
	private void selectButton(final int num, final int select, final List<String> args) {
		operating = false;
		speed = Speed.NORMAL;
		Button last = null;
		Button first = null;
		selectKeyAdapter = new KeyAdapter();
		add(selectKeyAdapter);
		for(int i = 0; i < num; i++){
			int offset = 0;
			if(num <= 2) offset = 48;
			final Sprite choiceText = Resource.splitTextSprite(0, (96 + offset) * i + 128, 81, args.get(i), 32, Color.WHITE, ViewController.SCREEN_WIDTH, 64, false);
			add(choiceText);
			dialogList.add(choiceText);
			final Sprite underBar = new Sprite(0, (96 + offset) * i + 128, Resource.texture("select_bar_u01"), 81){
				@Override
				public void internalFrame() {
					// Bar alpha swings between 0 and 0.6 with the model's frame count.
					setAlpha(0.3f + FloatMath.sin(0.08f * MainModel.this.currentFrame) * 0.3f);
					super.internalFrame();
				}
			};
			add(underBar);
			dialogList.add(underBar);
			Button btn = new Button(0, (96 + offset) * i + 128, Resource.texture("select_bar_off"), 80){
				private int val;
				private Sprite text;
				private Button myInstance;

				@Override
				public void onClicked() {
					selectKeyAdapter.remove();
					SoundResource.playSE(MainModel.this.sound.se_01);
					for(Sprite spr : dialogList){
						if(!spr.equals(this) && !spr.equals(text)) spr.remove();
						if(spr instanceof Button){
							((Button)spr).setEnabled(false);
						}
					}

					taskList.add(new RepeatTask(30){
						@Override
						protected void run() {
							// remove() here resolves to the enclosing button; nulling the
							// references stops later alpha updates.
							if(repeat == 1){ remove(); myInstance = null; choiceText.remove(); text = null; }
							if(myInstance != null) myInstance.setAlpha(repeat / 30f);
							if(text != null) text.setAlpha(repeat / 30f);
						}
					});
					dialogList.clear();
					cmp = val;
					operating = true;
					operate();
					super.onClicked();
				}
				// Called right after construction to store the choice position and its text, and
				// returns the button for add().
				public Button setVal(int v, Sprite text){
					val = v;
					this.text = text;
					myInstance = this;
					return this;
				}
			}.setVal(i, choiceText);
			btn.setPressedImage(Resource.texture("select_bar_on"));
			add(btn);
			dialogList.add(btn);

			selectKeyAdapter.add(btn, last, null, null, null);
			if(first == null) first = btn;

			last = btn;
		}
		selectKeyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, last);
		selectKeyAdapter.setReverseOrder();
		selectKeyAdapter.setFirst(first);
	}
	private KeyAdapter selectKeyAdapter;

	@Override
	public void onFling(Dir d) {
		// Ignored while waiting. Down hides the interface and sets waiting to 10, so a tap cannot
		// bring it back for 10 frames. Up opens the backlog from a queued task, which checks
		// status again in case it changed meanwhile.
		if(waiting > 0) return;
		if(d == Dir.DOWN && status == State.NORMAL){
			hide();
			status = State.HIDE;
			waiting = 10;
			message.skip();
		}else if(d == Dir.UP && status == State.NORMAL){
			controller.addTask(controller.new SimpleTask(0){
				public void run(Object self) {
					if(status == State.NORMAL){
						backLog.showLog(backLogList.toArray(new String[]{}), backLogColor.toArray(new Integer[]{}), MainModel.this);
						backLog.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
						message.skip();
						hide();
						status = State.BACKLOG;
					}
				}
			});
		}
		super.onFling(d);
	}

	/**
	 * Buttons, text and name are hidden, box, frame and plate are given a vy of 40, and auto or
	 * skip is cancelled. unhide() stops them and puts them back at their initial points.
	 */
	public void hide(){
		for(Sprite spr : buttonUI) spr.setVisible(false);
		message.setVisible(false);
		messageBox.vy = 40;
		messageFrame.vy = 40;
		name.setVisible(false);
		nameBack.vy = 40;
		speed = Speed.NORMAL;
	}
	public void unhide(){
		for(Sprite spr : buttonUI) spr.setVisible(true);
		message.setVisible(true);
		messageBox.restoreInitialPoint();
		messageBox.vy = 0;
		messageFrame.restoreInitialPoint();
		messageFrame.vy = 0;
		if(showName) name.setVisible(true);
		nameBack.restoreInitialPoint();
		nameBack.vy = 0;
	}
	public void backLogClosed() {
		// Only leaves BACKLOG, so a status changed elsewhere is kept; the scroll total is reset
		// for the next gesture.
		if(status == State.BACKLOG) status = State.NORMAL;
		speed = Speed.NORMAL;
		unhide();
		Resource.clearChache();
		scroll = 0;
	}

	public void menuClosed() {
		for(Sprite sprite : buttonUI) sprite.setVisible(true);
		if(status == State.MENU) status = State.NORMAL;
	}

	enum State{
		NORMAL, MENU, BACKLOG, HIDE
	}
	enum Speed{
		NORMAL, AUTO, SKIP
	}

	Sprite toast;
	Sprite menuToast;
	Sprite messageToast;
	int toastCount;

	/**
	 * Rebuilds the scene from SaveData: clears slot sprites, choices and music, reloads the saved
	 * script, then replays the stored command lines. operating is false during the replay, so each
	 * line runs alone, and Wait, BgmOut and BgmIn do nothing. Errors in the replay are only
	 * printed.
	 */
	public synchronized void load() {
		if(SaveData.activate){
			FlagManager.set(FlagType.LOCAL, 1026, false);
		}else{
			FlagManager.set(FlagType.LOCAL, 1026, true);
		}
		for(int i = 0; i < 4; i++){
			if(bustSprite[i] != null){
				bustSprite[i].remove();
				bustSprite[i] = null;
			}
			if(faceSprite[i] != null){
				faceSprite[i].remove();
				faceSprite[i] = null;
			}
			if(faceSpriteClose[i] != null){
				faceSpriteClose[i].remove();
				faceSpriteClose[i] = null;
			}
		}
		for(Sprite spr : dialogList) spr.remove();
		SoundResource.stopBGM();
		operating = false;
		script = new Script(context);
		script.parceData(script.openFile(SaveData.scriptName));

		try{
			operate(SaveData.imgBack);
			operate(SaveData.bgm);
			operate(SaveData.bgColor);
			operate(SaveData.mesColor);
			operate(SaveData.mesType);
			operate(SaveData.mesWin);
			operate(SaveData.mesName);
			for(int i = 0; i < 4; i++){
				operate(SaveData.imgBust[i]);
				operate(SaveData.imgFace[i]);
			}
			// Clears any wait set by a replayed command such as Flash.
			waiting = 0;
		}catch(Exception e){
			e.printStackTrace();
		}
		// index is the saved MesSta line, so operate() resumes on the next line and the saved
		// message block plays again.
		index = SaveData.index;

		backLogList.clear();
		backLogColor.clear();
		white.setColor(1f, 1f, 1f, 0f);
		operating = true;
		// A menu left open is closed by the same path as the menu button.
		if(status == State.MENU) buttonMenu.onReleased();
		isActive = true;
		operate();
	}

	public synchronized void save() {
		// Pairs with load(): the block start and script path are what it resumes from.
		SaveData.index = lastIndex;
		SaveData.scriptName = script.getPath();
	}

	@Override
	public void onMenuKey() {
		// The hardware menu key acts exactly like the on-screen menu button, including its checks.
		buttonMenu.onReleased();
		super.onMenuKey();
	}

	@Override
	public void onBackKey() {
		// In MENU the back key toggles the menu as the button does; in HIDE it brings the
		// interface back.
		if(status == State.MENU){
			MenuUI.Opening st = menuUI.menuButton();
			if(st == MenuUI.Opening.HIDE){
				status = State.MENU;
			}else if(st == MenuUI.Opening.SHOW && status == State.MENU){
				status = State.NORMAL;
			}
			speed = Speed.NORMAL;
		}
		if(status == State.HIDE){
			unhide();
			status = State.NORMAL;
		}
		super.onBackKey();
	}

	int scroll = 0;
	@Override
	public void onScroll(float sx, float sy, float ex, float ey, float dx, float dy, float cx, float cy) {
		// Scroll distance accumulates over a gesture. onReleased() turns more than 200 into an
		// upward fling (backlog) and less than -200 into a downward one (hide).
		scroll += dy;
		super.onScroll(sx, sy, ex, ey, dx, dy, cx, cy);
	}
	int buttuonWait = 0;
	boolean scrollReleased = false;
	@Override
	public boolean onReleased(float x, float y) {
		if(scroll > 200){
			onFling(Dir.UP);
			scroll = 0;
			scrollReleased = true;
		}else if(scroll < -200){
			onFling(Dir.DOWN);
			scroll = 0;
			scrollReleased = true;
		}
		scroll = 0;
		if(scrollReleased){
			scrollReleased = false;
			// After a scroll counts as a fling, buttuonWait is set to 10 and then lowered each
			// frame in internalFrame().
			buttuonWait = 10;
		}
		return super.onReleased(x, y);
	}
	@Override
	public void onPurchaseStateChanged() {
		if(SaveData.activate){
			FlagManager.set(FlagType.LOCAL, 1026, false);
		}else{
			FlagManager.set(FlagType.LOCAL, 1026, true);
		}
		super.onPurchaseStateChanged();
	}
	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		// Right steps speed from NORMAL to AUTO to SKIP, the last only over read text; left steps
		// back. Up opens the backlog or leaves the hidden state; down hides. Keys also go to the
		// choice adapter once one exists.
		if(direction == IArrowKeyListener.Direction.RIGHTKEY && status == State.NORMAL){
			if(speed == Speed.NORMAL){
				speed = Speed.AUTO;
			}else if(speed == Speed.AUTO){
				if(already){
					speed = Speed.SKIP;
				}
			}
		}else if(direction == IArrowKeyListener.Direction.LEFTKEY && status == State.NORMAL){
			if(speed == Speed.SKIP){
				speed = Speed.AUTO;
			}else if(speed == Speed.AUTO){
				speed = Speed.NORMAL;
			}
		}else if(direction == IArrowKeyListener.Direction.UPKEY && operating){
			onFling(Dir.UP);
			if(status == State.HIDE){
				unhide();
				status = State.NORMAL;
			}
		}else if(direction == IArrowKeyListener.Direction.DOWNKEY && operating){
			onFling(Dir.DOWN);
		}
		if(selectKeyAdapter != null){
			selectKeyAdapter.onArrowKey(direction);
		}
		super.onArrowKey(direction);
	}
	@Override
	public void onCenterKey() {
		if(selectKeyAdapter != null){
			selectKeyAdapter.onCenterKey();
		}
		// The centre key then acts as a tap on the screen.
		white.onReleased();
		super.onCenterKey();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing or gaining focus always drops auto or skip.
		speed = Speed.NORMAL;
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Runs every frame rep times. repeat is lowered before run(), so run() sees rep - 1 down to 0,
	 * and the task is destroyed after the last run.
	 */
	abstract class RepeatTask extends Task{
		int repeat;
		public RepeatTask(int rep){
			repeat = rep;
			isDestroy = false;
		}
		@Override
		public void doTask() {
			repeat--;
			if(repeat <= 0){
				this.isActive = false;
				this.isDestroy = true;
			}
			super.doTask();
		}
	}
	/**
	 * Base task, active and destroyed by default, so a plain Task runs once on the next frame and
	 * is dropped.
	 */
	abstract class Task{
		public Task(){}
		boolean isActive = true;
		boolean isDestroy = true;
		public void doTask(){
			run();
		}
		abstract protected void run();
	}
	/**
	 * Calls run() once, on the frame its count reaches 0: time frames after being added, or on the
	 * first frame for 0 or less.
	 */
	abstract class TimerTask extends Task{
		int wait;
		public TimerTask(int time){
			wait = time;
			isDestroy = false;
		}
		@Override
		public void doTask() {
			wait--;
			if(wait <= 0){
				this.isActive = false;
				this.isDestroy = true;
				run();
			}
		}
	}
	/**
	 * Parses a command line: drops the leading '#', removes all whitespace, takes the body before
	 * the first '(' and splits the text up to the first ')' on commas. "#ImgBust(0, 3, 100, 1)"
	 * gives body ImgBust and four arguments. A line without '(' throws, split drops trailing empty
	 * arguments, and "()" gives one empty argument.
	 */
	class Program{
		String body;
		String[] args;
		int argnum;
		public Program(String str){
			//コマンドボディ取得
			String s = str.substring(1).replaceAll("\\s", "");
			int o = s.indexOf("(");
			int c = s.indexOf(")");
			body = s.substring(0, o);
			args = s.substring(o + 1, c).split(",");
			argnum = args.length;
		}
	}
}
