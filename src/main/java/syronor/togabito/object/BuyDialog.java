/*
 * Shows a purchase dialog at a fixed spot: on activation it adds yes and no buttons, a dim
 * full-screen backdrop and a pulsing hint sprite to the model, and remove() takes all of them off
 * together. When SaveData.activate is set, only the no button is shown and it is moved to x = 360.
 * Both answers, and a tap on the backdrop, close the dialog.
 */
package syronor.togabito.object;

import syronor.togabito.Button;
import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;

public class BuyDialog extends Sprite {
	Button yes, no;
	Sprite toast;
	Button black;
	Texture tex;

	public BuyDialog(Texture t, int priority) {
		// Fixed at 115,245; the buttons and hint sprite are placed relative to x and y.
		super(115, 245, t, priority);
		tex = t;
	}

	@Override
	public synchronized void onActivate(ModelBase model) {
		super.onActivate(model);
		yes = new Button(x + 60, y + 15, Resource.texture("buy_01_off"), priority + 2) {
			@Override
			public void onReleased() {
				onYes();
				super.onReleased();
			}
		};
		yes.setPressedImage(Resource.texture("buy_01_on"));
		yes.breakable = true;
		// With SaveData.activate set, yes is built but not added, and no moves from x + 425 (540)
		// to 360.
		if (!SaveData.activate) {
			model.add(yes);
		}
		no = new Button(x + 60 + 365, y + 15, Resource.texture("buy_02_off"), priority + 2) {
			@Override
			public void onReleased() {
				onNo();
				super.onReleased();
			}
		};
		model.add(no);
		no.setPressedImage(Resource.texture("buy_02_on"));
		no.breakable = true;
		if (SaveData.activate) {
			no.x = 360;
		}
		// Backdrop scaled 60 in both directions for drawing and hit area; a tap calls remove()
		// directly, bypassing onNo.
		black = new Button(0, 0, Resource.texture("black"), priority - 1) {
			@Override
			public void onReleased() {
				BuyDialog.this.remove();
				super.onReleased();
			}
		};
		black.breakable = true;
		black.scaleValueX = 60;
		black.scaleValueY = 60;
		black.hitScaleValueX = 60;
		black.hitScaleValueY = 60;
		black.setAlpha(0.8f);
		model.add(black);

		model.add(toast = new Sprite(x + 365 - 50, y + 200, Resource.texture("t01_a"), priority + 1) {
			@Override
			public void internalFrame() {
				// Alpha follows sin(frame * 0.08), one cycle about every 79 frames (2π / 0.08).
				this.setAlpha((float) Math.sin(currentFrame * 0.08f));
				super.internalFrame();
			}
		});
	}

	public void onYes() {
		remove();
	}

	public void onNo() {
		remove();
	}

	@Override
	public void remove() {
		yes.remove();
		no.remove();
		black.remove();
		toast.remove();
		super.remove();
	}
}
