/*
 * Renders lines of text into a GL texture. createTextTexture draws each line onto an ARGB_4444
 * bitmap sized by roundup2, with a black copy shifted two pixels as a shadow. It then uploads the
 * bitmap to a newly generated GL texture and records in endX and endY how much of the texture the
 * text area covers. TextureLoader wraps the same call in a Runnable and marks the texture active
 * afterwards, so the work can be queued and run later. The GL instance comes from Resource.
 */
package syronor.togabito;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class FontTexture extends Texture {
	String [] message;
	ArrayList<Float> offset;
	public static Paint smallFont;
	public static Paint largeFont;
	public static Paint mediumFont;


	public void createTextTexture(String [] message,int swidth,int sheight,Paint paint,ArrayList<Float> offset)
	{
		final int borderSize=2;
		try
		{

		this.message=message;
		this.offset=offset;
		usedPaint=paint;
		final Paint p=this.usedPaint;


		Paint.FontMetrics fm = p.getFontMetrics(); 


		int[]ref=new int[1];


		
		// Sizes below one are raised to one so the bitmap never has a zero dimension.
		width=swidth;
		height=sheight;
		if(width<=0)
			width=1;
		if(height<=0)
			height=1;

		int acturalSize;
		if(width<height)
			acturalSize=height;
		else
			acturalSize=width;
		
		roundup2(acturalSize);
		// The two-pixel border is added before rounding so the shifted shadow fits inside the
		// bitmap.
		roundWidth=roundup2(width+borderSize);
		roundHeight=roundup2(height+borderSize);

	
		Bitmap bt= Bitmap.createBitmap(roundWidth,roundHeight,Bitmap.Config.ARGB_4444);
		Canvas c=new Canvas(bt);

		

			for(int i=0;i<message.length;i++){

				// Line height is bottom minus top of the font metrics. Line i has its baseline at
				// -ascent + i*lineHeight, so the first line's ascent starts at y 0.
				int lineHeight=-(int)(fm.top-fm.bottom);
				// With an offset list, each line starts at its own x, so the list needs one entry
				// for every line.
				if(offset!=null)
				{
					int oc=p.getColor();
					p.setColor(0xFF000000);
					c.drawText(message[i], offset.get(i)+borderSize, -fm.ascent+lineHeight*i+borderSize, p);
					p.setColor(oc);

					c.drawText(message[i], offset.get(i), -fm.ascent+lineHeight*i, p);
				}
				else
				{
					int oc=p.getColor();
					p.setColor(0xFF000000);
					c.drawText(message[i], borderSize, -fm.ascent+lineHeight*i+borderSize, p);
					p.setColor(oc);
					c.drawText(message[i], 0, -fm.ascent+lineHeight*i, p);
				}
			}
			// These are the fractions of the rounded texture the requested text area fills. For
			// example, a width of 100 in a rounded width of 128 gives 0.78125.
			endX=(swidth*1.0f)/roundWidth;
			endY=(sheight*1.0f)/roundHeight;


			//create the text on the fly
			GL10 gl=Resource.getGLInstance();
			
	        gl.glGenTextures( 1, ref, 0);
	        textureId=ref[0];
	            // load the texture

		gl.glBindTexture( GL10.GL_TEXTURE_2D, ref[0] );
	 		
	        // set params
	            // set magnification/mignification filters

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bt, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );

			// Clean up
			bt.recycle();
			createBuffer();
		}catch(Exception e)
		{
		    // Any failure is only logged and not rethrown, so callers cannot tell whether the
		    // texture was created.
		    NLog.printStackTrace(e);
		}

		
	}
	Paint usedPaint;

	/**
	 * @return the usedPaint
	 */
	public Paint getUsedPaint() {
		return usedPaint;
	}


	class TextureLoader implements Runnable
	{
		String [] lines;
		private Paint paint;
		ArrayList<Float> offset;
		int width;
		int height;
		public TextureLoader(String [] lines,int width,int height,Paint paint,ArrayList<Float> offset)
		{
			this.lines=lines;
			this.width=width;
			this.height=height;
			this.paint=paint;
			this.offset=offset;
		
		}


		public void run()
		{
			createTextTexture(lines,width,height,paint,offset);
			// isActive is set even when createTextTexture logged a failure, because that method
			// catches its own exceptions.
			isActive=true;
		}
	}
	void restoreTexture(Bitmap bitmap)
	{
	}
}
