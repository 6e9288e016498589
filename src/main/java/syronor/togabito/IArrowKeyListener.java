/*
 * Callback for the four arrow directions and the center key.
 */
package syronor.togabito;

public interface IArrowKeyListener {
	enum Direction
	{
		UPKEY,
		DOWNKEY,
		RIGHTKEY,
		LEFTKEY
		
	}
	public void onArrowKey(Direction key);
	public void onCenterKey();
}
