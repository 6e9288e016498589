/*
 * Base class for a screen model. It keeps a priority-ordered list of sprites, advances them every
 * frame, and routes touches to the Button sprites among them, highest priority first. Touch points
 * are shifted by modelX/modelY before hit testing. A DraggableSprite hit on press is captured and
 * gets scroll deltas until the next release or click. Models can be chained through nextModel, and
 * the key and lifecycle hooks are empty defaults for subclasses.
 */
package syronor.togabito;

import android.content.Context;

import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ModelBase implements IArrowKeyListener {

	protected ViewController controller;
	protected DraggableSprite capture;
	protected Resource resource;
	protected SoundResource sound;
	/**
	 * add keeps this list in ascending priority order. The touch handlers walk it from the end, so
	 * higher priorities are tested first.
	 */
	protected CopyOnWriteArrayList<Sprite> children;
	public int currentFrame;
	public ModelBase myInstance;
	public int modelX;
	public int modelY;
	public double scaleValue;
	private boolean initialized;
	private ModelBase nextModel;

	protected Context context;

	@Override
	public void onArrowKey(Direction dir) {
	}

	@Override
	public void onCenterKey() {
	}

	public enum Dir {
		UP, DOWN, LEFT, RIGHT, NEUTRAL,
	}

	public ModelBase(Context context, ViewController controller) {
		this.initialized = false;
		this.nextModel = null;
		this.children = new CopyOnWriteArrayList<Sprite>();
		this.controller = controller;
		this.context = context;
		myInstance = this;
		currentFrame = 0;
		this.resource = Resource.getInstance(context);
		this.sound = SoundResource.getInstance(context);
		this.scaleValue = 1.0;
		this.modelX = 0;
		this.modelY = 0;
		// Runs inside the base constructor, before any subclass field initializers, so an override
		// sees those fields unset and must call super to set initialized.
		onInitialize();
	}

	public ModelBase getNextModel() {
		return nextModel;
	}

	/**
	 * Follows nextModel to the tail of the chain and attaches model there, so an existing link is
	 * never overwritten.
	 */
	public void addLeafModel(ModelBase model) {
		ModelBase leaf = this;
		while (leaf.getNextModel() != null) {
			leaf = leaf.getNextModel();
			if (leaf == null)
				return;
		}
		leaf.nextModel = model;
	}

	/**
	 * Inserts the sprite before the first child with a strictly greater priority, otherwise
	 * appends it, so equal priorities keep their insertion order. Example: for [1,3,5], adding 3
	 * passes 1 and 3, reaches 5 as the last element, and since 5 > 3 inserts at index 2, giving
	 * [1,3,3,5].
	 */
	public synchronized void add(Sprite sprite)
	{
		sprite.onActivate(this);
		// プライオリティ順に格納する
		int count = 0;
		int size = this.children.size();
		if (count == size)		// 要素ゼロのとき
			children.add(sprite);
		else
		{
			for (Sprite child : this.children)
			{
				if (count == size - 1)		// 最後の要素
				{
					if (child.priority > sprite.priority)
						this.children.add(count, sprite);
					else
						this.children.add(sprite);
					break;
				}
				if (child.priority > sprite.priority)
				{
					if (this.children.size() - 1 <= count)
						this.children.add(sprite);
					else
						this.children.add(count, sprite);
					break;
				}
				++count;
			}
		}
	}

	public void remove(GameObject view) {
		this.children.remove(view);
	}

	/**
	 * 表示されているスプライトリストを取得する
	 */
	public CopyOnWriteArrayList<Sprite> getChildren() {
		return children;
	}

	/**
	 * Equal priorities return 1; this comparator never returns 0.
	 */
	public class MyComp implements Comparator<Sprite> {

		public int compare(Sprite a, Sprite b) {
			if (a.priority - b.priority >= 0) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void onInitialize() {
		this.initialized = true;
	}

	public void onBackKey() {
	}

	public void onMenuKey() {
	}

	/**
	 * フレーム処理を行う
	 */
	public void internalFrame() {
		// Iterating a copy-on-write list walks a snapshot, so sprites added during this frame are
		// first updated on the next frame.
		this.currentFrame++;
		for (Sprite sprite : children) {
			sprite.internalFrame();
		}
	}

	public void onPause() {
	}

	public void onActivate() {
	}

	public void onDestroy() {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onLongPress(final float x, final float y) {
	}

	public void onFling(Dir dir) {
	}

	public void onScroll(float firstDownX, float firstDownY, float scrollEndX, float scrollEndY,
			float dx, float dy, float positionX, float positionY) {
		if (capture != null)
			capture.onScroll(dx, dy);
	}

	/**
	 * Once a hit Button with breakable set is met, lower Buttons that are hit are no longer
	 * pressed, though a DraggableSprite can still be captured if none is. Returns false when such
	 * a breakable Button was hit.
	 */
	public boolean onPressed(final float touchX, final float touchY) {
		// Works on a copy so that sprites added or removed by a button handler cannot shift the
		// indices being walked.
		CopyOnWriteArrayList<Sprite> sprites = new CopyOnWriteArrayList<Sprite>(this.children);
		int count = sprites.size();
		boolean breakable = true;
		for (int cnt = count - 1; cnt >= 0; --cnt) {
			Sprite item = sprites.get(cnt);
			if ((item instanceof Button) == false)
				continue;
			if (item.hitCheckPoint((int) touchX - modelX, (int) touchY - modelY)) {
				if (item instanceof Button) {
					Button btn = (Button) item;
					if (btn.isEnabled() && breakable)
						btn.onPressed();
				}
				if (item instanceof DraggableSprite) {
					if (capture == null) {
						capture = (DraggableSprite) item;
					}
				}
				if (((Button) item).breakable)
					breakable = false;
			}
		}
		return breakable;
	}

	/**
	 * Every Button receives onCanceled, hit or not, after any onReleased. Here only an enabled
	 * breakable Button stops the release from reaching lower Buttons. Clearing capture ends any
	 * drag.
	 */
	public boolean onReleased(final float touchX, final float touchY) {
		CopyOnWriteArrayList<Sprite> sprites = new CopyOnWriteArrayList<Sprite>(this.children);
		int count = sprites.size();
		boolean breakable = true;
		for (int cnt = count - 1; cnt >= 0; --cnt) {
			Sprite item = sprites.get(cnt);
			if ((item instanceof Button) == false)
				continue;
			if ((item instanceof Button)) {
				if (item.hitCheckPoint((int) touchX - modelX, (int) touchY - modelY)) {
					Button btn = (Button) item;
					if (btn.isEnabled() && breakable) {
						btn.onReleased();
						if (btn.breakable)
							breakable = false;
					}
				}
				((Button) item).onCanceled();
			}
		}
		capture = null;
		return breakable;
	}

	/**
	 * Same walk as onReleased, but without onCanceled.
	 */
	public boolean onClicked(final float touchX, final float touchY) {
		CopyOnWriteArrayList<Sprite> sprites = new CopyOnWriteArrayList<Sprite>(this.children);
		int count = sprites.size();
		boolean breakable = true;
		for (int cnt = count - 1; cnt >= 0; --cnt) {
			Sprite item = sprites.get(cnt);
			if ((item instanceof Button) == false)
				continue;
			if ((item instanceof Button)) {
				// Shifted by modelX/modelY, as in onPressed and onReleased.
				if (item.hitCheckPoint((int) touchX - modelX, (int) touchY - modelY)) {
					Button btn = (Button) item;
					if (btn.isEnabled() && breakable) {
						btn.onClicked();
						if (btn.breakable)
							breakable = false;
					}
				}
			}
		}
		capture = null;
		return breakable;
	}

	public void onScall(final float fromX, final float fromY, final float scale) {
	}

	public ViewController getController() {
		return controller;
	}

	/**
	 * 購入状態が変更された時にコールされる。
	 */
	public void onPurchaseStateChanged() {
	}

}
