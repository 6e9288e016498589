/*
 * Shakes the sprites added to it: every fourth frame sets their offsets to +5, and two frames
 * later to -5, so each offset holds for two frames.
 */
package syronor.togabito.object;

import java.util.ArrayList;
import java.util.Iterator;

import syronor.togabito.GameObject;
import syronor.togabito.Sprite;

public class QuakeGenerator extends GameObject{
	int frame=0;
	ArrayList<Sprite> array=new ArrayList<Sprite>();
	
	public void add(Sprite target){
		array.add(target);
	}
	
	public void clear(){
		array.clear();
	}

	@Override
	public void internalFrame() {
		Iterator<Sprite> it=array.iterator();
		while(it.hasNext()){
			Sprite got=it.next();
			if(frame%4==0){
				got.offsetX=5;
				got.offsetY=5;
			}else if(frame%4==2){
				got.offsetX=-5;
				got.offsetY=-5;
			}
		}
		frame++;
	}

}
