/*
 * Loads asset images into GL textures and renders text into font textures, keeping static caches
 * so that repeated requests reuse the same objects. Every texture it creates is remembered through
 * weak references, so restoreTexture can load live ones into a new GL context. Callers must first
 * call getInstance to supply a Context, because loading reads assets through it, and setGLInstance
 * to supply the controller, because every texture upload is queued on it. The whole-texture,
 * split-texture and font caches are access-ordered maps; the first two pair with name lists that
 * decide eviction. Textures given up are collected in a list that getDestroyTexture exposes.
 */
package syronor.togabito;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

//リソースの再利用を実現するクラス
//当クラスではＧＬリソースと提供しています。
public class Resource{
	/**
	 * Set by the constructor and cleared by close; texture and loadBitmap return null while it is
	 * null.
	 */
	private static Context context;
	private static Resource instance;
	private static ViewController controller;
	/**
	 * Textures given up through destroyTexture or addDestroyTexture accumulate here; a
	 * copy-on-write list can be iterated while entries are being added.
	 */
	private static CopyOnWriteArrayList<Texture> destroyTextureList = new CopyOnWriteArrayList<Texture>();
	//----------------------------------------------------
private static LinkedHashMap<String,Texture> chache =
				   new LinkedHashMap<String,Texture>(16, 0.75f, true);//アクセス順
	/**
	 * Paths in the order they were added to chache; eviction in texture removes the head of this
	 * list, not the map's least recently accessed entry.
	 */
	private static LinkedList<String> chacheName = new LinkedList<String>();
	//----------------------------------------
	//文字用キャッシュ
	//---------------------------------------
private static LinkedHashMap<String,FontTexture> fontChache=
				 new LinkedHashMap<String,FontTexture>(16, 0.75f, true);
	/**
	 * Keys of fontChache in least-recently-used order: textSprite moves a key to the end on each
	 * hit and evicts from the front.
	 */
	private static LinkedList<String> fontNameChache = new LinkedList<String>();
//---------------------------------------------その他
	private static LinkedHashMap<String,SoftReference<Texture[]>> splitChache
			= new LinkedHashMap<String,SoftReference<Texture[]>>(16,0.75f,true);
	private static GL10 gl;
	/**
	 * Each element is one creation batch: a single texture, or all pieces of one splitTexture call
	 * in row-major order. restoreTexture relies on this grouping to reload and re-split the source
	 * once per batch.
	 */
	private static ArrayList<WeakReference<Texture>[]> made = new ArrayList<WeakReference<Texture>[]>();

	private Resource(Context context){
		Resource.context = context;
	}
	//初期化
	public static synchronized Resource getInstance(Context context){
		// On first creation the caches and the destroy list are replaced with empty ones, so after
		// close and a new getInstance no cached entries carry over.
		if(instance == null){//未生成時での読み込み
			try {
				instance = new Resource(context);
				destroyTextureList = new CopyOnWriteArrayList<Texture>();
				chache = new LinkedHashMap<String,Texture>(16, 0.75f, true);
				chacheName = new LinkedList<String>();
				fontChache = new LinkedHashMap<String,FontTexture>(16, 0.75f, true);
				fontNameChache = new LinkedList<String>();

				splitChache = new LinkedHashMap<String,SoftReference<Texture[]>>(16,0.75f,true);

			} catch (Exception e) {
				NLog.printStackTrace(e);
			}
		}
		// Later calls return the existing instance and ignore their context argument.
		return instance;
	}

	/**
	 * Only the references are cleared; the next getInstance call rebuilds the caches.
	 */
	public static void close(){
		instance = null;
		context = null;
		gl = null;
		controller = null;
	}

	//ＧＬインスタンスを設定
	public static synchronized void setGLInstance(GL10 gl, ViewController controller){
		// Every texture upload is queued on this controller, so it must be set before texture,
		// splitTexture or the text sprite methods run.
		Resource.gl = gl;
		Resource.controller = controller;
	}

	//ＧＬインスタンスを取得
	public static synchronized GL10 getGLInstance(){
		return gl;
	}

	//画像等のキャッシュのクリア
	public static synchronized void clearChache(){
		// Only the cache maps are emptied; made keeps its weak references, so restoreTexture still
		// reloads textures that are alive.
		chache.clear();
		chacheName.clear();
		fontChache.clear();
		fontNameChache.clear();
		splitChache.clear();
	}

	//不要テクスチャを破壊する
	public static void destroyTexture(Texture texture){
		// Nothing is released here; the texture is appended to destroyTextureList, which
		// getDestroyTexture hands out.
		destroyTextureList.add(texture);
	}

	//作ったテクスチャを弱参照で覚える（分割画像は一度の分割で一組）
	@SuppressWarnings("unchecked")
	private static void made(Texture... textures){
		// Weak references let tracked textures still be garbage collected; the whole batch is
		// stored as one array.
		WeakReference<Texture>[] refs = new WeakReference[textures.length];
		for(int i = 0; i < textures.length; i++){
			refs[i] = new WeakReference<Texture>(textures[i]);
		}
		made.add(refs);
	}

	//生きているテクスチャを新しいＧＬコンテキストに読み込み直す
	public synchronized static void restoreTexture(){
		// Without a controller there is nowhere to queue uploads, so nothing is restored.
		if(controller == null){
			return;
		}
		for(Iterator<WeakReference<Texture>[]> it = made.iterator(); it.hasNext();){
			WeakReference<Texture>[] refs = it.next();
			Texture first = null;
			// The first live texture stands for the batch, since all pieces of one split share
			// path, extension and split counts.
			for(int i = 0; i < refs.length && first == null; i++){
				first = refs[i].get();
			}
			// A batch whose textures have all been collected is dropped from the list.
			if(first == null){
				it.remove();
			}else if(first instanceof FontTexture){
				FontTexture f = (FontTexture) first;
				// A font texture is rendered again from its stored message, size, paint and
				// offsets; one without a message is skipped.
				if(f.message != null){
					controller.queueEvent(f.new TextureLoader(f.message, f.width, f.height, f.usedPaint, f.offset));
				}
			}else{
				// Split counts below 1 become 1, and splitBitmap then returns the whole bitmap. A
				// 3x2 batch of six pieces reloads its source and re-splits it into six, piece i
				// going to reference i.
				Bitmap[] bitmaps = splitBitmap(loadBitmap(first.path, first.ext), Math.max(first.splitX, 1), Math.max(first.splitY, 1));
				for(int i = 0; i < refs.length && i < bitmaps.length; i++){
					Texture t = refs[i].get();
					if(t != null){
						controller.queueEvent(t.new TextureLoader(bitmaps[i]));
					}
				}
			}
		}
	}

	//パス指定にて画像の読み込み
	public static synchronized Texture texture(String path,String ext){
		// Without a Context no asset can be opened, so null is returned.
		if(context == null){
			NLog.e("Resource","初期化されてない場合は画像を読み込めません");
			return null;
		}
		// A hit returns the cached object without touching the assets.
		if(chache.containsKey(path) && chache.get(path) != null){
			return chache.get(path);
		}
		AssetManager mngr = context.getAssets();
		InputStream srcStream = null;
		Texture texture = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			srcStream = mngr.open(path + "." + ext);
			Bitmap bitmap = BitmapFactory.decodeStream(srcStream,new Rect(),options);;
			texture = new Texture(bitmap,controller);
			texture.path = path;
			texture.ext = ext;
			// Every loaded texture is tracked for restoring, including ones too large to cache.
			made(texture);

			// Only textures with a width or height under 512 are cached: 256x1024 is cached,
			// 512x512 is not.
			if(texture.width < 512 || texture.height < 512){
				chache.put(path,texture);
				chacheName.add(path);
			}
			// Past 20 entries the path added earliest is removed from both the list and the map.
			if(chache.size() > 20){//超過する場合
				chache.remove(chacheName.remove());
			}
		} catch (Exception e) {
			NLog.printStackTrace(e);
		} finally {
			// The stream is closed on success and on failure; if decoding or construction throws,
			// null is returned.
			closeStream(srcStream);
		}
		return texture;
	}


	//パス指定にて画像の読み込み
	public static Texture texture(String path){
		return texture(path,"png");
	}



	//パス指定にて画像を分割する
	public static synchronized Texture[] splitTexture(String path,int verCnt,int horCnt){
		// An empty path yields an empty array without reading any asset.
		if(path.equals("")){
			return new Texture[0];
		}
		// Entries are held through soft references and may be cleared under memory pressure; the
		// image is then loaded and split again.
		if(splitChache.containsKey(path)
				&& splitChache.get(path).get()!= null){
			return splitChache.get(path).get();
		}
		Bitmap source = loadBitmap(path, "png");
		Bitmap[] bitmaps = splitBitmap(source, verCnt, horCnt);
		// With one row and one column the piece is the source itself, which stays for the upload.
		if(verCnt > 1 || horCnt > 1){
			source.recycle();
		}
		List<Texture> tList = new ArrayList<Texture>();
		// Pieces come out in row-major order: with verCnt 3 and horCnt 2, indices 0 to 2 are the
		// top row and 3 to 5 the bottom row.
		for(Bitmap bitmap : bitmaps){//分割処理
			Texture texture = new Texture(bitmap, controller);
			texture.path = path;
			texture.ext = "png";
			// The split counts are kept so restoreTexture can cut the reloaded source the same
			// way.
			texture.splitX = verCnt;
			texture.splitY = horCnt;
			tList.add(texture);
		}
		Texture[] array = tList.toArray(new Texture[0]);
		made(array);
		splitChache.put(path,new SoftReference<Texture[]>(array));
		return array;
	}

	//画像番号指定にて画像を分割する
	public Bitmap[] splitBitmap(int resourceId, int verCnt,int horCnt){	
		// Needs the Context set by getInstance to decode the resource.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),resourceId);	
		return splitBitmap(bitmap,verCnt,horCnt);
	}

	/**
	 * Measures and draws the text in white and tints the sprite with only the red, green and blue
	 * of color, so 0xFF8000 gives 1.0, about 0.5 and 0. The y passed to the sprite is y plus the
	 * ascent (usually negative), so y acts as the baseline: y 100 with ascent -30 puts the top at
	 * 70.
	 */
	public static synchronized Sprite textSprite(double x, double y, int z, String text, int fontSize, int color){
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);

		Paint.FontMetrics fm = paint.getFontMetrics();
		float width = paint.measureText(text);
		float height = fm.bottom - fm.top;
		FontTexture texture = null;

		String[] sArray = new String[]{text};
		// The cache key is the font size and the text, so each size has its own texture.
		String key = fontSize + ":" + text;
		// Results are cached per size and text, and the texture's rendering is queued through the
		// controller rather than done here.
		if(fontChache.containsKey(key)){//もう既にキャッシュに入っていた場合
			texture = fontChache.get(key);
			// Moving the key to the end keeps fontNameChache in least-recent order, so the
			// removal below drops the least recently used entry once more than 300 are held.
			fontNameChache.add(fontNameChache.remove(fontNameChache.indexOf(key)));
		}else{
			texture = new FontTexture();
			texture.usedPaint = paint;
			controller.queueEvent(texture.new TextureLoader(
					sArray, (int)width, (int)height,
					paint, null));
			fontChache.put(key, texture);
			made(texture);
			fontNameChache.add(key);
			// Past 300 entries the least recently used key is removed.
			if(fontChache.size() > 300){//一定以上溜まった場合
				fontChache.remove(fontNameChache.removeFirst());//消す
			}
		}
		//出力できるようにSpriteを登録
		Sprite s = new Sprite(x,y + fm.ascent,texture,z);
		s.width = (int) paint.measureText(sArray[0]);
		s.height = (int) (fm.bottom - fm.top);

		s.setColor((float)Color.red(color)/255,(float)Color.green(color)/255,(float)Color.blue(color)/255);
		return s;
	}

	public static synchronized Sprite splitTextSprite(int startX, int startY, int z, String text,
				int fontSize, int color,
				int boxWidth, int boxHeight, boolean fillWidth){
		//ペイント設定
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		paint.setColor(color);
		paint.setAntiAlias(true);

		//エスケープシーケンス基準でリストに入れる。 
		String segments[] = text.split("@n");
		List<String> list = Arrays.asList(segments);
		//行に振り分ける
		List<String> sList = new ArrayList<String>();
		int start = 0;
		int size = 0;
		for(String s : list){//全てに対して行う
			start = 0;
			//エスケープシーケンスで分割後、更に１行の長さで分割。
			while(true){
				//desiredWidthがboxWidthより大きいと文字列が挿入されないので注意
				
				// Measured from start; at least one character a line, so a narrow box still ends.
				size = Math.max(1, paint.breakText(s, start, s.length(), true, boxWidth, null));
				// Keeps the substring inside the string even if breakText reports more characters
				// than remain.
				if(start + size > s.length()){
					size = s.length() - start;
				}
				sList.add(s.substring(start, start + size));//1行を突っ込む
				if(start + size >= s.length()){
					break;
				}
				start += size;
			}
		}	
	
		//テキスト全体の高さを取得
		float textHeight;
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Block height is the line height times the number of lines: three lines of 20 pixels give
		// 60.
		textHeight = (fm.bottom - fm.top) * sList.size();

		//テキストの長さを取得
		float maxWidth = 0f;
		for(String s : sList){
			float width = paint.measureText(s);//テキストの幅
			if(maxWidth < width){
				maxWidth = width;
			}
		}

		ArrayList<Float> widthList;
		// Each offset centres its line within the widest one: widest 200 and a line of 150 give
		// 25. Otherwise no offsets are passed.
		if(fillWidth || sList.size() == 1){//枠いっぱいに合わせる場合、または１行のみの場合
			widthList = new ArrayList<Float>();
			for(String s : sList){
				widthList.add((maxWidth - paint.measureText(s)) / 2);
			}
		}else{
			widthList = null;//無し
		}

		//出力できるようにSpriteを登録
		FontTexture texture = new FontTexture();
		made(texture);
		controller.queueEvent(texture.new TextureLoader(
				sList.toArray(new String[0]), (int)maxWidth, (int)textHeight,
				paint, widthList));//キューで実行。非同期にする
		// The block is centred in the box: startX 10, boxWidth 300 and maxWidth 200 give x 60. A
		// block larger than the box gets a position before the start.
		Sprite s = new Sprite((int)(startX + (boxWidth - maxWidth) * 1.0 / 2)
				, (int)(startY + (boxHeight - textHeight) * 1.0 / 2)
				, texture, z);
		s.width = (int) maxWidth;
		s.height = (int) textHeight;
		return s;
	}
	

	
	//パス指定にて画像の読み込み
	public static Bitmap loadBitmap(String path,String ext){
		// Returns null when there is no Context or the asset cannot be opened or decoded.
		if(context == null){
			NLog.e("Resource","初期化されてない場合は画像を読み込めません");
			return null;
		}
		AssetManager mngr = context.getAssets();
		InputStream srcStream = null;
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			srcStream = mngr.open(path + "." + ext);
			bitmap = BitmapFactory.decodeStream(srcStream,new Rect(),options);
		} catch (Exception e) {
			NLog.printStackTrace(e);
		} finally {
			closeStream(srcStream);
		}
		return bitmap;
	}


	private static void closeStream(InputStream stream){
		if(stream != null){
			try {
				stream.close();
			} catch (IOException e) {
				NLog.printStackTrace(e);
			}
		}
	}

	//画像を分割する
	public static Bitmap[] splitBitmap(Bitmap bitmap, int verCnt,int horCnt){
		// Piece size uses integer division, so leftover pixels are left out: a width of 100 cut
		// into 3 gives pieces 33 wide, and the last column is unused.
		return splitBitmap(bitmap, verCnt, horCnt, bitmap.getWidth() / verCnt, bitmap.getHeight() / horCnt);
	}


	//Bitmapを分割する
	public static Bitmap[] splitBitmap(Bitmap bitmap, int verCnt,int horCnt,
			int divWidth, int divHeight){
		List<Bitmap> bList = new ArrayList<Bitmap>();
		try{
			// With at most one column and one row the source bitmap itself is returned, not a
			// copy.
			if(verCnt <= 1 && horCnt <= 1){
				bList.add(bitmap);
				return bList.toArray(new Bitmap[0]);
			}
			for(int y = 0;y < horCnt;y++){
				for(int x = 0;x < verCnt;x++){
					bList.add(Bitmap.createBitmap(
							bitmap,//分割元					
							x * divWidth,//x
							y *  divHeight,//y
							divWidth,//w
							divHeight));//h
				}
			}
		}catch(Exception e){
			// If cutting fails midway, the pieces made so far are returned.
			NLog.printStackTrace(e);
		}

		return bList.toArray(new Bitmap[0]);
	}

	public CopyOnWriteArrayList<Texture> getDestroyTexture(){
		// Returns the live shared list, not a copy.
		return destroyTextureList;
	}

	public static void addDestroyTexture(Texture t){
		destroyTextureList.add(t);
	}
}
