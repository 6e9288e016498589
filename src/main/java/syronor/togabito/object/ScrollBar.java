/*
 * Shows the scroll position of a content view as a sprite with child sprites, in one of two modes
 * fixed at construction. In fast-scroll mode, a draggable tab reports its position as a 0-to-1
 * fraction to the Scrollable. Otherwise, a translucent black track holds a white thumb sized by
 * the visible ratio. scroll moves the thumb or tab, onActivate registers the children, and remove
 * removes them before the bar itself.
 */
package syronor.togabito.object;

import java.lang.ref.WeakReference;

import syronor.togabito.DraggableSprite;
import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;

public class ScrollBar extends Sprite {
	Sprite white;
	Sprite black;
	double whiteHeight;
	/**
	 * Held weakly, so the drag callback checks for null before forwarding.
	 */
	WeakReference<Scrollable> scrollable;
	DraggableSprite tab;
	boolean fastScroll;

	public ScrollBar(double x, double y, double width, double height, Texture t, int layer, Scrollable scrollable, boolean fastScroll, double min) {
		super(x, y, null, layer);
		// 全体の高さ（最低でも min）
		double totalHeight = height + 20;
		if (totalHeight < min) {
			totalHeight = min;
		}
		if (fastScroll) {
			tab = new DraggableSprite(
					(int) (x - 50),
					(int) (y - 30),
					Resource.texture("q01"),
					layer + 3
			) {
				@Override
				public void onScrollTask(double deltaX, double deltaY) {
					if (ScrollBar.this.scrollable.get() != null) {
						// Maps the tab's position to a 0-to-1 fraction. With yMin 100, yMax 460
						// and y 280 it passes 0.5.
						ScrollBar.this.scrollable.get().scroll((y - yMin) / (yMax - yMin));
					}
					super.onScrollTask(deltaX, deltaY);
				}
			};
			// The tab moves only vertically, from y down until its bottom reaches y + height.
			tab.scrollableX = false;
			tab.yMax = (int) (y + height) - tab.height;
			tab.yMin = (int) y;

			// A fully opaque strip drawn at layer + 1, below the tab at layer + 3.
			white = new Sprite((int) (x - 25), (int) (y - 30), Resource.texture("black"), layer + 1);
			white.scaleValueX = 3.125;
			white.scaleValueY = height / 16 + 1.875;
			white.setAlpha(1);
		} else {
			// The track is stretched by height/16, the same factor the thumb's length formula
			// uses.
			black = new Sprite(x, y, Resource.texture("black"), layer + 1);
			black.scaleValueY = height / 16;
			black.setAlpha(0.6f);

			white = new Sprite(x, y, Resource.texture("white"), layer + 2);
			// Thumb length is height²/totalHeight. For example, height 400 with min 800 gives a
			// 200-pixel thumb.
			white.scaleValueY = height / totalHeight * height / 16;
			white.setAlpha(0.6f);
			// Saved so that scroll can limit the thumb's travel to height minus its length.
			this.whiteHeight = Math.abs(height / totalHeight * height);
		}
		this.scrollable = new WeakReference<ScrollBar.Scrollable>(scrollable);
		// Size is set directly because the base sprite was built with no texture.
		this.width = (int) width;
		this.height = (int) height;
		this.fastScroll = fastScroll;
	}

	@Override
	public void onActivate(ModelBase register) {
		// Each child is registered only if this mode created it.
		if (white != null) {
			register.add(white);
		}
		if (black != null) {
			register.add(black);
		}
		if (tab != null) {
			register.add(tab);
		}
		super.onActivate(register);
	}

	@Override
	public void remove() {
		if (white != null) {
			white.remove();
		}
		if (black != null) {
			black.remove();
		}
		if (tab != null) {
			tab.remove();
		}
		super.remove();
	}

	/**
	 * Expects a fraction from 0 to 1; at 1 the thumb's or tab's bottom reaches y + height. For
	 * height 400 and a 200-pixel thumb, 0.5 places it at y + 100.
	 */
	public void scroll(double scrollY) {
		if (!fastScroll) {
			white.y = y + scrollY * (height - whiteHeight);
		} else {
			tab.y = y + scrollY * (height - tab.height);
		}
	}


	/**
	 * Implemented by the content, which receives the tab's fraction while it is dragged.
	 */
	public interface Scrollable {
		public void scroll(double scrollY);
	}
}
