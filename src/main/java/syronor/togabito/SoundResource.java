/*
 * Plays background music through one shared MediaPlayer and sound effects through one SoundPool
 * per effect. The constructor, reached once through getInstance, reads the music folder from
 * preferences, builds descriptors for eleven external tracks, loads two effects and creates the
 * player; the play, stop, suspend, resume and volume methods then all act on that static player
 * and the playing descriptor. Effect volume comes from SaveData.seVolume and music volume from
 * SaveData.bgmVolume, each scaled by 0.2.
 */
package syronor.togabito;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

import syronor.togabito.object.SaveData;

//当クラスはBGMを管理の為のクラスです。
public class SoundResource{
	private static Context context;
	private static SoundResource instance;
	//SEとロードIDの対応表
	private static HashMap<SoundPool, Integer> soundIds 
				= new HashMap<SoundPool, Integer>();
	//BGMのリソーステーブル
	public SoundObject bgm_01,bgm_02,bgm_03,bgm_04,
		bgm_05,bgm_06,bgm_07,bgm_08, bgm_09,bgm_10,bgm_11;
	/**
	 * Each pool holds exactly one loaded sound, whose id playSE looks up in soundIds by the pool
	 * itself.
	 */
	public SoundPool se_01,se_02;
	private static MediaPlayer player;//プレイヤー
	/**
	 * volume is a fade level kept between 0 and 1, and masterVolume comes from SaveData.bgmVolume;
	 * the player gets their product.
	 */
	private static float volume = 1,masterVolume = 1;//音量
	/**
	 * False between onSuspend and onResume, when play returns without doing anything.
	 */
	private static boolean playable;
	/**
	 * The last descriptor passed to play; it stays set after stopBGM.
	 */
	private static SoundObject playing;
	/**
	 * Prefix for external tracks: a prefix of "music/" makes "music/bgm_01.ogg".
	 */
	private static String filePath = "/";

	//初期化
	private SoundResource(Context context){
		SoundResource.context = context;
		SharedPreferences pref = context.getSharedPreferences("TOGABITO", Context.MODE_PRIVATE);
		// Read before create, because createExternalBGM joins this prefix into each path at
		// creation time.
		filePath = pref.getString("FILE_PATH", "/");
		create();
		playable = true;
	}
	//リソースの事前読み込み
	private void create(){
		bgm_01 = createExternalBGM("bgm_01.ogg");
		bgm_02 = createExternalBGM("bgm_02.ogg");
		bgm_03 = createExternalBGM("bgm_03.ogg");
		bgm_04 = createExternalBGM("bgm_04.ogg");
		bgm_05 = createExternalBGM("bgm_05.ogg");
		bgm_06 = createExternalBGM("bgm_06.ogg");
		bgm_07 = createExternalBGM("bgm_07.ogg");
		bgm_08 = createExternalBGM("bgm_08.ogg");
		bgm_09 = createExternalBGM("bgm_09.ogg");
		bgm_10 = createExternalBGM("bgm_10.ogg");
		bgm_11 = createExternalBGM("bgm_11.ogg");
		se_01 = loadSE(R.raw.se_01);
		se_02 = loadSE(R.raw.se_02);
		player = new MediaPlayer();
	}
	//Contextを受け取り初期化
	public static synchronized SoundResource getInstance(Context context) {
		if(instance == null){//未生成時での読み込み
			try {
				instance = new SoundResource(context);
			} catch (Exception e) {
				NLog.printStackTrace(e);
			}
		}
		return instance;
	}

	//SEの再生
	public static synchronized void playSE(SoundPool pool){
		// A level of 0 plays nothing; otherwise each step adds 0.2, so a level of 3 plays at 0.6
		// on both channels.
		if(SaveData.seVolume == 0){
			return;
		}
		float vol = SaveData.seVolume * 0.2f;
		int handle = pool.play(soundIds.get(pool), vol, vol, 0, 0, 1F);
		// SoundPool.play returns 0 when the sound could not be started.
		if(handle == 0){
			NLog.e("SoundFailed",handle + "");
		}
	}

	public static SoundPool loadSE(int id){
		// One stream per pool, so each effect is played through its own pool.
		SoundPool p = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		try{
			Integer soundId = p.load(SoundResource.context,id, 1);
			soundIds.put(p, soundId);
		}catch(Exception e){
			NLog.printStackTrace(e);
		}
		return p;
	}

	//BGMを生成する
	static SoundObject createBGM(int resourceId){
		SoundObject ret = new SoundObject();
		ret.resId = resourceId;
		ret.type = SoundObject.PathType.RES;
		return ret;
	}

	//外部のBGMを生成する
	static SoundObject createExternalBGM(String path){
		SoundObject ret = new SoundObject();
		ret.path = filePath + path;
		ret.type = SoundObject.PathType.EXTERNAL;
		return ret;
	}
	
	//組み込みのBGMを生成する
	static SoundObject createAssetBGM(String path){
		SoundObject ret = new SoundObject();
		ret.path = path;
		ret.type = SoundObject.PathType.ASSETS;
		return ret;
	}

	public static class SoundObject{
		enum PathType{
			EXTERNAL,
			RES,
			ASSETS,
		}
		String path;
		int resId;
		float volume;
		PathType type = PathType.EXTERNAL;

		SoundObject(){}
	}

	//BGMを再生する
	public static void playBGM(SoundObject object){
		play(object, false);
	}
	public static void playLoopBGM(SoundObject object){
		play(object, true);
	}
		
	 private static void play(SoundObject target,boolean loop){
		 try{
			if(!playable){
				return;
			}
			// Asking for the track that is already playing leaves it running from where it is.
			if(target == playing && player.isPlaying()){
				return;//そのまま再生
			}
			if(player != null){
				// A different track playing is paused and rewound before the player is reset.
				if(player.isPlaying() && target != playing){//違う曲の場合のみ停止
					player.pause();
					player.seekTo(0);
				}
				// reset returns the player to its idle state, so it accepts a new data source.
				player.reset();
			}
			// Set before loading, so playing names the target even if loading below fails.
			playing = target;
			if(target.type == SoundObject.PathType.ASSETS){
				AssetFileDescriptor d = context.getAssets().openFd(target.path);
				player.setDataSource(d.getFileDescriptor(),
						d.getStartOffset(), d.getLength());
				// The descriptor is closed once the player has taken its data source.
				d.close();
			}else if(target.type == SoundObject.PathType.EXTERNAL){
				player.setDataSource(target.path);
			}
			// prepare blocks until the track is ready.
			player.prepare();
			player.setLooping(loop);
			player.setVolume(volume * masterVolume, volume * masterVolume);
			player.start();
		 }catch (Exception e) {
            NLog.printStackTrace(e);
		}
	}
	//BGMの停止
	public static void stopBGM(){
		try{
			if(playing != null && player.isPlaying()){
				player.stop();
			}
		}catch(Exception e){
			NLog.printStackTrace(e);
		}
	}
	
	//再生中の場合
	public static boolean isPlaying(){
		if(playing != null){
			return player.isPlaying();
		}
		return false;
	}

	//一時停止する
	public static void onSuspend(){
		playable = false;
		if(playing != null){
			player.pause();
		}
	}

	//再開する
	public static void onResume(){
		playable = true;
		// After the pause in onSuspend isPlaying is false, so in practice only a looping track
		// restarts here.
		if(playing != null && (player.isLooping() || player.isPlaying())){
			player.start();
		}
	}

	//BGM調整
	public static void fadeBGM(float fade){
		// The level is clamped to 0 to 1: 0.9 plus 0.3 gives 1.
		volume += fade;
		if(volume < 0){
			volume = 0;
		}
		if(volume > 1){
			volume = 1;
		}
		if(playing != null){
			player.setVolume(volume * masterVolume, volume * masterVolume);
		}
	}

	public static void setVolume(float vol){
		// The master level is taken again from SaveData.bgmVolume; a negative vol keeps the
		// current fade level and only applies the new master.
		float s = SaveData.bgmVolume * 0.2f;
		masterVolume = s;
		if(vol >= 0){
			volume = vol;
		}
		if(playing != null){
			player.setVolume(volume * s, volume * s);
		}
	}
}
