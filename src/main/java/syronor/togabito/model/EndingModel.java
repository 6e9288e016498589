package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.ViewController;

public class EndingModel extends ModelBase {
	private boolean isActive;
	private WeakReference<MainModel> main;
	private int endTime;
	private CopyOnWriteArrayList<Sprite> messageSprite;
	private CopyOnWriteArrayList<Sprite> messageBuffer;
	private Script script;
	private int scrollSpeed;
	private int waitTime;
	private boolean endFlag = false;

	public EndingModel(Context context, ViewController view, MainModel main) {
		super(context, view);
		this.main = new WeakReference<MainModel>(main);
	}

	@Override
	public void onInitialize() {
		messageSprite = new CopyOnWriteArrayList<Sprite>();
		messageBuffer = new CopyOnWriteArrayList<Sprite>();
		script = new Script(context);
		script.parceData(script.openFile("credit"));
		scrollSpeed = 1;
		super.onInitialize();
	}

	@Override
	public void onActivate() {
		waitTime = 0;
		endTime = -1;
		scrollSpeed = 4;
		for (String s : script.parcedData) {
			Sprite message = null;
			if (s.startsWith("//")) {
				// comment line, nothing to show
			} else if (s.startsWith("%r")) {
				message = Resource.splitTextSprite(0, 960, 22, s.substring(2),
						32, Color.RED, ViewController.SCREEN_WIDTH, 128, false);
			} else {
				message = Resource.splitTextSprite(0, 960, 22, s, 32,
						Color.WHITE, ViewController.SCREEN_WIDTH, 128, false);
			}
			if (message != null) {
				messageBuffer.add(message);
			}
		}
		super.onActivate();
		isActive = true;
	}

	@Override
	public boolean onReleased(float sx, float sy) {
		// Any release switches between speed 4 and 12 and leaves the event unconsumed.
		if (scrollSpeed == 12) {
			scrollSpeed = 4;
		} else {
			scrollSpeed = 12;
		}
		return false;
	}

	@Override
	public void internalFrame() {
		// Nothing moves until onActivate has filled the queue.
		if (!isActive) {
			return;
		}
		for (Sprite s : messageSprite) {
			s.y -= scrollSpeed;
		}
		if (waitTime < 0) {
			if (messageBuffer.size() > 0) {
				Sprite s = messageBuffer.remove(0);
				messageSprite.add(s);
				add(s);
				// Lowered by scrollSpeed each frame, so at speed 4 a new line comes every 16
				// frames, 64 pixels behind the one before it.
				waitTime = 60;
			}
		}
		if (messageBuffer.size() <= 0 && endTime <= 0) {
			// At speed 4 the count drops from 1024 into 1..29 after 249 frames, when the last line
			// has moved 996 pixels. Steps of 4 or 12 from 1024 always land on one of 4 to 28, so
			// the branch below is reached.
			endTime = 1024;
		}
		if (endTime < 30 && endTime > 0 && !endFlag) {
			add(Resource.splitTextSprite(0, 0, 50, "(c) 2011-2012 SAMPLE STUDIO", 60,
					Color.WHITE, ViewController.SCREEN_WIDTH, ViewController.SCREEN_HEIGHT, false));
			endFlag = true;
			waitTime = 240;
			scrollSpeed = 4;
		}

		waitTime -= scrollSpeed;
		endTime -= scrollSpeed;
		if (endFlag && waitTime <= 0) {
			if (main.get() != null) {
				main.get().returnOperate = true;
			}
			controller.returnScene();
		}
		super.internalFrame();
	}
}
