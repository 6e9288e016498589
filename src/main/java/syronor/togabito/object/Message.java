/*
 * Shows a message one character at a time. mes splits the text on @n, turns each character into
 * its own hidden text sprite under the parent, and records a frame count for each one in
 * waitArray. internalFrame counts frames in time and reveals the characters that are due. skip,
 * check and isSkipping compare time with the last recorded entry.
 */
package syronor.togabito.object;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;

import syronor.togabito.FontTexture;
import syronor.togabito.NLog;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;

/**
 * メッセージ表示オブジェクト。
 */
public class Message extends Sprite {
	/**
	 * Holds one sprite per character, in reading order across all lines. Index i here matches
	 * index i in waitArray.
	 */
	private ArrayList<Sprite> messageSprite = new ArrayList<Sprite>();
	private ArrayList<Integer> waitArray = new ArrayList<Integer>();
	int time;
	/**
	 * Frames added between consecutive characters. mes loads it from the saved setting, and %sp
	 * overrides it for the rest of the text.
	 */
	int speed;
	int autoWait;
	int wait;
	private int color=Color.rgb(255,255,255);
	private int baseColor=Color.WHITE;
	private boolean horror=false;
	private QuakeGenerator vib=new QuakeGenerator();
	boolean mesVib=false;
	private int messageLength=0;
	
	/**
	 * @param x x座標。
	 * @param y y座標。
	 * @param texture 描画に使うテクスチャ。
	 * @param priority 描画優先度。
	 */
	public Message(int x, int y, Texture texture,int priority) {
		super(x, y, texture,priority);
	}
	
	/**
	 * メッセージを表示する。@nによる改行を使える。
	 * @param str 表示するテキスト。
	 * @return 表示されたテキスト。
	 */
	synchronized public String mes(String str){
		return mes(str,false);
	}
	
	/**
	 * メッセージを表示する。@nによる改行を使える。
	 * @param str 表示するテキスト。
	 * @param nowait すべて一度に表示するならtrue。
	 * @return 表示されたテキスト。
	 */
	synchronized public String mes(String str,boolean nowait){
		StringBuffer finishstr=new StringBuffer();
		speed=SaveData.messageSpeed;
		if(!this.isActive){
			NLog.d("Message","メッセージが未初期化です");
		}
		
		Iterator<Sprite> it=messageSprite.iterator();
		while(it.hasNext()){
			Sprite got=it.next();
			got.remove();
		}
		// State from the previous message is torn down first. color also returns to baseColor, so
		// a color given to setColor before this call does not carry over.
		time=0;
		messageLength=0;
		messageSprite.clear();
		waitArray.clear();
		horror=false;
		color=baseColor;
		mesVib=false;
		vib.clear();
		wait=0;
		String[] array=str.split("@n");
		for(int i=0,n=0;i<array.length;i++){
			String line=array[i];
			double pos = 0;
			for(int j=0;j<line.length();j++){
				String subs=line.substring(j, j+1);
				// A command is % plus a two-letter name and a one-character parameter. After j+=3,
				// the loop's own j++ steps past the parameter, so %co1 consumes four characters
				// and draws nothing.
				if(subs.equals("%")){
					String cmd=line.substring(j+1,j+3);
					j+=3;
					String txt=line.substring(j,j+1);
					script(cmd,txt);
				}else{
					// While masking is on, each character is drawn and returned as ×.
					if(horror)subs="×";
					finishstr.append(subs);
					
					// Lines are 35 pixels apart. pos moves right by the measured glyph width, or
					// by 30 when the texture supplies no Paint.
					Sprite drawsprite=Resource.textSprite(x+pos,y+n*35,this.priority,subs, 30,color);
					Paint mPaint=null;
					if(drawsprite.getTexture() instanceof FontTexture){
						mPaint=((FontTexture)drawsprite.getTexture()).getUsedPaint();
					}
					pos+=mPaint == null ? 30 : mPaint.measureText(subs);
					drawsprite.setVisible(false);
					messageSprite.add(drawsprite);
					// Each character stores the delay before its own increment, so with speed 3
					// the entries run 0, 3, 6. Because internalFrame shows character i once time
					// reaches entry i-1, characters 0 and 1 appear at frame 0 and character 2 at
					// frame 3.
					waitArray.add(Integer.valueOf(wait));
					if(!nowait)wait+=speed;
					parent.add(drawsprite);
					if(mesVib)vib.add(drawsprite);
					messageLength++;
				}
			}
			n++;
			// Every line, including the last, ends with a newline in the returned text.
			finishstr.append("\n");
		}
		return finishstr.toString();
	}
	
	private void script(String scr,String param){
		// Masking can be switched only while global flag 41 is set; otherwise %ho is ignored.
		if(scr.equals("ho") && FlagManager.get(FlagManager.FlagType.GLOBAL, 41)){
			if(param.equals("s")){
				horror=true;
			}else if(param.equals("e")){
				horror=false;
			}
		}else if(scr.equals("co")){
			if(param.equals("0")){
				color=Color.WHITE;
			}else if(param.equals("1")){
				color=Color.RED;
			}else if(param.equals("e")){
				color=baseColor;
			}
		}else if(scr.equals("wt")){
			try{
				int i=Integer.parseInt(param);
				int last=waitArray.size()-1;
				// The delay is added after the most recently queued character; before the first
				// one it only delays the rest. For example, %wt2 adds 60 frames.
				if(last>=0)waitArray.set(last, waitArray.get(last)+i*30);
				wait+=i*30;
			}catch(NumberFormatException e){
				NLog.e("Togabito:Message", "WTタグの解釈失敗");
			}
		}else if(scr.equals("sp")){
			if(param.equals("e")){
				speed=SaveData.messageSpeed;
			}else{
				try {
					speed=Integer.parseInt(param);
				} catch (NumberFormatException e) {
					NLog.e("Togabito:Message", "SPタグの解釈失敗");
				}
			}
		}else if(scr.equals("qu")){
			if(param.equals("e")){
				mesVib=false;
			}else{
				try {
					if(Integer.parseInt(param)==0)mesVib=false;
					else mesVib=true;
				} catch (NumberFormatException e) {
					NLog.e("Togabito:Message", "QUタグの解釈失敗");
				}
			}
		}
	}
	
	/**
	 * メッセージのみを消去する。
	 */
	public void clearMessage(){
		Iterator<Sprite> sp=messageSprite.iterator();
		while(sp.hasNext()){
			sp.next().remove();
		}
		messageSprite.clear();
	}
	
	@Override
	public void remove(){
		Iterator<Sprite> it=messageSprite.iterator();
		while(it.hasNext()){
        	it.next().remove();
        	
        }
        messageSprite.clear();
		super.remove();
	}
	
	/**
	 * スキップする必要があれば行う。
	 * @return スキップを行ったらtrue。
	 */
	public boolean skip(){
		// Moving time to the last entry meets every character's threshold on the next frame, so
		// the whole message appears at once.
		if(waitArray.size()<1)return false;
		
		if(time<waitArray.get(waitArray.size()-1)){
			time=waitArray.get(waitArray.size()-1);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 表示途中か確認する。
	 * @return まだ全文字を表示し終えていなければtrue。
	 */
	public boolean check(){
		if(waitArray.size()<1)return false;
		
		return (time<waitArray.get(waitArray.size()-1));
	}
	
	/**
	 * 表示中、または表示後の待機時間中か。
	 * @return 表示と待機が終わっていなければtrue。
	 */
	public boolean isSkipping(){
		if(waitArray.size()<=0)return false;
		if(time<waitArray.get(waitArray.size()-1)){
			return true;
		}else{
			// After the last character, the wait lasts 30 more frames plus half of (autoSpeed+1)
			// per character. With autoSpeed 1 and 20 characters, that is 30 + 20 = 50 frames.
			if(time<waitArray.get(waitArray.size()-1)+30
					+(SaveData.autoSpeed+1)*0.5*messageLength){
				return true;
			}else{
				return false;
			}
		}
	}
	
	@Override
	public void internalFrame() {
		int i;
		for(i=0;i<messageSprite.size();i++){
			// Shows the due characters from the start and stops at the first one not yet due. A
			// hidden message or a negative time stops it at index 0, so the next loop hides
			// everything.
			if((time>=(i>0 ? waitArray.get(i-1) : 0)) && visible && time>=0){
				messageSprite.get(i).setVisible(true);
			}else{
				break;
			}
		}
		for(;i<messageSprite.size();i++){
			messageSprite.get(i).setVisible(false);
		}
		time++;
		vib.internalFrame();
		super.internalFrame();
	}
	
	/**
	 * 文字色を変更する。
	 * @param argb 設定する色。
	 */
	public void setColor(int argb){
		color=argb;
	}
	
	/**
	 * 基準色を設定し、現在の文字色もそれに合わせる。
	 * @param argb 基準色。
	 */
	public void setBaseColor(int argb) {
		baseColor=argb;
		color=baseColor;
	}

	/**
	 * 文字ごとのスプライト一覧を返す。
	 * @return 文字スプライトの一覧。
	 */
	public ArrayList<Sprite> getMessageSprite() {
		// Returns the list itself, so changes made by the caller affect what remove and
		// internalFrame iterate over.
		return messageSprite;
	}
}
