/*
 * Shows a yes/no confirmation at a fixed spot. On activation it adds a wrapped text sprite, a yes
 * button, a no button and a dimming full-screen button to the model, at priorities just above or
 * below its own. Each button calls the overridable onYes or onNo before its own release handling;
 * by default both remove the dialog, and remove takes the four parts away before the dialog
 * itself.
 */
package syronor.togabito.object;

import android.graphics.Color;

import syronor.togabito.Button;
import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;

/**
 * はい・いいえの確認ダイアログ。text は "@n" で改行する。Built like BuyDialog: its parts are
 * added in onActivate and taken away by remove().
 */
public class Dialog extends Sprite {
	Button yes, no, black;
	Sprite text;
	String message;

	public Dialog(int priority, String text) {
		super(230, 170, Resource.texture("dialog_back"), priority);
		message = text;
	}

	@Override
	public synchronized void onActivate(ModelBase model) {
		super.onActivate(model);
		// Text sits 20 in from the corner and wraps at width - 40, so width must already come from
		// the back texture, as the Sprite constructor sets it.
		model.add(text = Resource.splitTextSprite((int) x + 20, (int) y + 20, priority + 1, message, 28,
				Color.WHITE, width - 40, 180, false));
		// Buttons are placed from x and y as they are at activation.
		yes = new Button(x + 40, y + 210, Resource.texture("dialog_yes_off"), priority + 2) {
			@Override
			public void onReleased() {
				onYes();
				super.onReleased();
			}
		};
		yes.setPressedImage(Resource.texture("dialog_yes_on"));
		model.add(yes);
		no = new Button(x + 270, y + 210, Resource.texture("dialog_no_off"), priority + 2) {
			@Override
			public void onReleased() {
				onNo();
				super.onReleased();
			}
		};
		no.setPressedImage(Resource.texture("dialog_no_on"));
		model.add(no);
		// Dim layer under the dialog that catches every other tap.
		black = new Button(0, 0, Resource.texture("black"), priority - 1);
		// Drawing and hit scales match, so taps anywhere on the stretched layer land on this
		// button.
		black.scaleValueX = 60;
		black.scaleValueY = 40;
		black.hitScaleValueX = 60;
		black.hitScaleValueY = 40;
		black.setAlpha(0.6f);
		model.add(black);
	}

	public void onYes() {
		remove();
	}

	public void onNo() {
		remove();
	}

	@Override
	public void remove() {
		// Needs onActivate to have run first, since the parts are null before it.
		yes.remove();
		no.remove();
		black.remove();
		text.remove();
		super.remove();
	}
}
