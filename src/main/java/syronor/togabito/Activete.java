/*
 * Hands the given activity to KemcoContainer as the place to return to.
 */
package syronor.togabito;

import android.app.Activity;

import game.kemco.activation.KemcoContainer;

public class Activete {
	public static void activeteCheck(Activity context)
	{
	    KemcoContainer.setReturnTo(context);

	}
}
