/*
 * Shows a scrollable overlay of past message text over dimmed panels. showLog builds it and remove
 * tears it down. Each entry becomes one text sprite per line. Drags, arrow keys and the ScrollBar
 * all move one offset, scrollY, which scrollTo clamps and adds to every line's starting y.
 * guardLock keeps remove from running during showLog and after the overlay has closed, and remove
 * reports the close to the weakly held MainModel.
 */
package syronor.togabito.model;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener;
import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.ViewController;
import syronor.togabito.object.ScrollBar;

public class BackLogModel extends ModelBase implements ScrollBar.Scrollable {
	private Button black = null;
	private Button close = null;
	private Sprite black2 = null;
	private WeakReference<MainModel> main = null;
	/**
	 * Scroll range of the line offset: yMax stays 0, and showLog starts yMin at 320 and lowers it
	 * for each line.
	 */
	private int yMin = 0;
	private int yMax = 0;
	/**
	 * Set while showLog rebuilds and after remove has run; remove returns at once while it is set,
	 * so MainModel is told once per showLog.
	 */
	private boolean guardLock = false;
	private Sprite toast1;
	private Sprite toast2;
	private ScrollBar bar;
	private double scrollY;

	public BackLogModel(Context context, ViewController controller) {
		super(context, controller);
	}

	private CopyOnWriteArrayList<Sprite> message = new CopyOnWriteArrayList<Sprite>();

	public void showLog(String[] texts, Integer[] colors, MainModel main) {
		guardLock = true;
		yMax = 0;
		yMin = 320;
		if (black != null) {
			black.remove();
		}
		if (black2 != null) {
			black2.remove();
		}
		if (close != null) {
			close.remove();
		}
		if (toast1 != null) {
			toast1.remove();
		}
		if (toast2 != null) {
			toast2.remove();
		}
		for (Sprite s : message) {
			s.remove();
		}
		message.clear();
		if (bar != null) {
			bar.remove();
		}
		black = new Button(160, 0, Resource.texture("black"), 30);
		black.scaleValueX = 40;
		black.scaleValueY = 40;
		black.setAlpha(0.5f);
		black.hitScaleValueX = 40;
		black.hitScaleValueY = 40;
		add(black);
		black2 = new Sprite(0, 0, Resource.texture("black"), 20);
		black2.scaleValueX = 60;
		black2.scaleValueY = 40;
		black2.setAlpha(0.5f);
		add(black2);
		// A full-screen button with no texture, so a release anywhere on screen closes the log.
		close = new Button(0, 0, null, 0) {
			@Override
			public void onReleased() {
				BackLogModel.this.remove();
				super.onReleased();
			}
		};
		close.width = ViewController.SCREEN_WIDTH;
		close.height = ViewController.SCREEN_HEIGHT;
		close.breakable = true;
		add(close);
		toast1 = new Sprite(30, 270, Resource.texture("t01_c"), 40);
		add(toast1);
		toast2 = new Sprite(830, 270, Resource.texture("t01_c"), 40);
		add(toast2);
		// one text line per row, with an empty row after each entry
		for (int i = 0, y = 0; i < texts.length; i++, y++) {
			String[] lines = texts[i].split("\n");
			for (int j = 0; j < lines.length; j++, y++) {
				Sprite sprite = Resource.textSprite(180, y * 30 + 80, 30,
						lines[j], 30, colors[i]);
				message.add(sprite);
				add(sprite);
				// Each line, and the blank row after each entry, lowers yMin by 30. For example,
				// entries "a" and "b\nc" fill rows 0, 2 and 3 and leave yMin at 320 - 5*30 = 170.
				yMin -= 30;
			}
			yMin -= 30;
		}
		this.main = new WeakReference<MainModel>(main);
		bar = new ScrollBar(800, 0, 0, ViewController.SCREEN_HEIGHT, null, 100, this, true, -yMin);
		add(bar);
		// Starts at yMin, the furthest upward shift, so the last entries are in view.
		scrollY = yMin;
		scrollTo();
		guardLock = false;
	}

	public void remove() {
		if (guardLock) {
			return;
		}
		if (black != null) {
			black.remove();
		}
		if (black2 != null) {
			black2.remove();
		}
		if (close != null) {
			close.remove();
		}
		if (toast1 != null) {
			toast1.remove();
		}
		if (toast2 != null) {
			toast2.remove();
		}
		for (Sprite s : message) {
			s.remove();
		}
		message.clear();
		if (bar != null) {
			bar.remove();
		}
		if (main != null) {
			if (main.get() != null) {
				main.get().backLogClosed();
			}
		}
		// Set after teardown so later back keys and close releases do nothing until the next
		// showLog.
		guardLock = true;
	}

	@Override
	public void onScroll(float sx, float sy, float ex, float ey, float distx,
			float disty, float upx, float upy) {
		scrollY -= disty;
		scrollTo();
		if (bar != null && capture == null) {
			// Sends the position as a fraction: scrollY/yMin is 0 at the top and 1 at yMin; it is
			// skipped while capture is non-null.
			bar.scroll(scrollY / yMin);
		}
		super.onScroll(sx, sy, ex, ey, distx, disty, upx, upy);
	}

	@Override
	public void scroll(double r) {
		// Reverses the fraction sent in onScroll: with yMax 0, r = 0.5 and yMin = -280 give
		// scrollY = -140.
		scrollY = r * (yMin - yMax);
		scrollTo();
	}

	private void scrollTo() {
		// Clamps to yMax first and yMin second, so for a short log whose yMin is above 0 (e.g.
		// 170) scrollY ends at yMin.
		if (scrollY > yMax) {
			scrollY = yMax;
		}
		if (scrollY < yMin) {
			scrollY = yMin;
		}
		for (Sprite s : message) {
			s.y = s.initY + scrollY;
		}
	}

	@Override
	public void internalFrame() {
		// sin(0.08 * frame) repeats about every 78.5 frames and is negative for half of each
		// cycle.
		float alpha = (float) Math.sin(0.08f * currentFrame);
		if (toast1 != null && toast2 != null) {
			toast1.setAlpha(alpha);
			toast2.setAlpha(alpha);
		}
		super.internalFrame();
	}

	@Override
	public void onBackKey() {
		if (!guardLock) {
			remove();
		}
		super.onBackKey();
	}

	@Override
	public void onArrowKey(IArrowKeyListener.Direction key) {
		if (key == IArrowKeyListener.Direction.UPKEY) {
			// A negative disty raises scrollY toward yMax and the earlier lines; left and right
			// move by 320.
			onScroll(0, 0, 0, 0, 0, -20, 0, 0);
		} else if (key == IArrowKeyListener.Direction.DOWNKEY) {
			// If the log is already at its end, a further down press closes it before scrolling.
			if (scrollY == yMin) {
				if (!guardLock)
					remove();
			}
			onScroll(0, 0, 0, 0, 0, 20, 0, 0);
		} else if (key == IArrowKeyListener.Direction.LEFTKEY) {
			onScroll(0, 0, 0, 0, 0, -320, 0, 0);
		} else if (key == IArrowKeyListener.Direction.RIGHTKEY) {
			onScroll(0, 0, 0, 0, 0, 320, 0, 0);
		}
		super.onArrowKey(key);
	}
}
