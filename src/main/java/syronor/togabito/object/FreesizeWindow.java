/*
 * Draws a resizable window from the 3×3-split texture f03: the sprite itself shows the centre tile
 * at size ww×hh, and onActivate adds four corner and four edge sprites around it. Corners get
 * priority + 2 and edges priority + 1; edges are scaled to span the width or height. setVisible,
 * setX, setY and remove pass each change on to all eight pieces, which exist only after
 * onActivate.
 */
package syronor.togabito.object;

import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;

public class FreesizeWindow extends Sprite {

	Sprite leftTop, rightTop, leftBottom, rightBottom;
	Sprite top, left, right, bottom;
	Texture[] split;

	public FreesizeWindow(double x, double y, Texture texture, int priority, int ww, int hh) {
		super(x, y, texture, priority);
		// Tiles are indexed row by row: 0 to 2 top, 3 to 5 middle, 6 to 8 bottom; tile 4 replaces
		// the texture passed to the constructor.
		split = Resource.splitTexture("f03", 3, 3);
		setTexture(split[4]);
		width = ww;
		height = hh;
	}

	@Override
	public void onActivate(ModelBase modelBase) {
		// Pieces assume 20-pixel tiles: with width 200, the right corners go at x + 180 and top is
		// scaled by 10.
		modelBase.add(leftTop = new Sprite(x, y, split[0], priority + 2));
		modelBase.add(rightTop = new Sprite(x + width - 20, y, split[2], priority + 2));
		modelBase.add(leftBottom = new Sprite(x, y + height - 20, split[6], priority + 2));
		modelBase.add(rightBottom = new Sprite(x + width - 20, y + height - 20, split[8], priority + 2));
		left = new Sprite(x, y, split[3], priority + 1);
		left.scaleValueY = height / 20.0;
		modelBase.add(left);
		right = new Sprite(x + width - 20, y, split[5], priority + 1);
		right.scaleValueY = height / 20.0;
		modelBase.add(right);
		top = new Sprite(x, y, split[1], priority + 1);
		top.scaleValueX = width / 20.0;
		modelBase.add(top);
		bottom = new Sprite(x, y + height - 20, split[7], priority + 1);
		bottom.scaleValueX = width / 20.0;
		modelBase.add(bottom);

		super.onActivate(modelBase);
	}

	@Override
	public void setVisible(boolean v) {
		leftTop.visible = v;
		rightTop.visible = v;
		leftBottom.visible = v;
		rightBottom.visible = v;
		left.visible = v;
		top.visible = v;
		right.visible = v;
		bottom.visible = v;
		super.setVisible(v);
	}

	@Override
	public void setX(double x) {
		// Each piece gets the same offset from the new x as in onActivate; width is unchanged, so
		// scales stay valid.
		leftTop.x = x;
		rightTop.x = x + width - 20;
		leftBottom.x = x;
		rightBottom.x = x + width - 20;
		right.x = x + width - 20;
		left.x = x;
		top.x = x;
		bottom.x = x;
		super.setX(x);
	}

	@Override
	public void setY(double y) {
		leftTop.y = y;
		rightTop.y = y;
		leftBottom.y = y + height - 20;
		rightBottom.y = y + height - 20;
		right.y = y;
		left.y = y;
		top.y = y;
		bottom.y = y + height - 20;
		super.setY(y);
	}

	@Override
	public void remove() {
		leftTop.remove();
		rightTop.remove();
		leftBottom.remove();
		rightBottom.remove();
		left.remove();
		top.remove();
		right.remove();
		bottom.remove();
		super.remove();
	}

}
