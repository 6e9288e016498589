/*
 * A button that moves opposite to a scroll delta on each allowed axis, is then clamped to
 * xMin..xMax and yMin..yMax, and finally runs the onScrollTask hook.
 */
package syronor.togabito;

public class DraggableSprite extends Button{
	public boolean scrollableX=true;
	public boolean scrollableY=true;
	public DraggableSprite(int x, int y, Texture image, int builtInDepth) {
		super(x,y,image,builtInDepth);
	}


	public final void onScroll(double deltaX,double deltaY)
	{
		if(scrollableX)
			x-=deltaX;
		if(scrollableY)
			y-=deltaY;
		// Clamping happens after the move, so with the default integer-range bounds no limit
		// applies in practice.
		if(x>xMax)
			x=xMax;
		if(y>yMax)
			y=yMax;
		if(x<xMin)
			x=xMin;
		if(y<yMin)
			y=yMin;


		onScrollTask(deltaX,deltaY);
	};
	public void onScrollTask(double deltaX,double deltaY)
	{

	}
	public void isCaptured()
	{

	}
	public int xMax=Integer.MAX_VALUE;
	public int xMin=Integer.MIN_VALUE;
	public int yMax=Integer.MAX_VALUE;
	public int  yMin=Integer.MIN_VALUE;

}
