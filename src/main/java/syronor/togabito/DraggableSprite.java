package syronor.togabito;

public class DraggableSprite extends Button{
	public boolean scrollableX=true;
	public boolean scrollableY=true;
	public DraggableSprite(int x, int y, Texture image, int builtInDepth) {
		super(x,y,image,builtInDepth);
	}


	/**
	 * Moves against the delta on enabled axes, then clamps; the min checks run last, so min wins
	 * if min exceeds max.
	 */
	public final void onScroll(double vX,double vY)
	{
		if(scrollableX)
			x-=vX;
		if(scrollableY)
			y-=vY;
		if(x>xMax)
			x=xMax;
		if(y>yMax)
			y=yMax;
		if(x<xMin)
			x=xMin;
		if(y<yMin)
			y=yMin;


		onScrollTask(vX,vY);
	};
	public void onScrollTask(double vX,double vY)
	{

	}
	public void isCaptured()
	{

	}
	/**
	 * These defaults leave the position unbounded.
	 */
	public int xMax=Integer.MAX_VALUE;
	public int xMin=Integer.MIN_VALUE;
	public int yMax=Integer.MAX_VALUE;
	public int  yMin=Integer.MIN_VALUE;

}
