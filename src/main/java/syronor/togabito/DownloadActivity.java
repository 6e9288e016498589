/*
 * Reads a list of URL and CRC pairs from an asset file, checks each local copy against its CRC on
 * a background thread, and then either starts NovelGameActivity or asks the user to download.
 * Downloads run one file at a time. download() uses index and checkList to skip files that already
 * match, then starts a DownloadTask; that task's onPostExecute moves index on, unzips .zip files,
 * and calls download() again or complete(). Partial data goes to a file named "temp" in filePath
 * and is resumed with an HTTP Range request. The chosen folder and whether it is external are kept
 * in SharedPreferences, so later launches check the same place. The error flag, set by dialog(),
 * halts the chain and keeps the game from starting.
 */
package syronor.togabito;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * ゲーム起動時にファイルの
 * ダウンロード処理を行うクラス
 *
 */
public class DownloadActivity extends FragmentActivity {
	
	/**
	 * SharedPreferences file name and keys shared by save() and load(); FILE_PATH holds the
	 * storage folder ending in "/", and IS_EXTERNAL tells whether it came from
	 * getExternalFilesDir.
	 */
	public static final String SAVE_NAME = "TOGABITO";
	public static final String FILE_PATH = "FILE_PATH";
	public static final String IS_EXTERNAL = "IS_EXTERNAL";
	
	/**
	 * Held only while a file is downloading; download(), complete() and onDestroy() each release
	 * it if it is held.
	 */
	private PowerManager.WakeLock wakeLock;
	private DownloadTask dlTask;
	private ProgressDialog pd;

	/** ダウンロードを取得するURL */
	private ArrayList<String> downloadPath;
	
	/** 取得したファイルのCRCのリスト */
	private ArrayList<String> crcList;
	
	/**
	 * Runs parallel to downloadPath and crcList, one entry per line of download.txt; true means
	 * the local file already matched its CRC, so download() skips it. It is filled by
	 * checkFiles().
	 */
	private ArrayList<Boolean> checkList;
	
	/** ダウンロードを行うタイミングのインデックス */
	private int index = 0;
	
	/** ファイルの保存先 */
	private String filePath;
	
	/** 外部ストレージに保存しているかどうか */
	private boolean external;
	
	/**
	 * エラー時の処理 ダウンロードのやり直し回数
	 */
	private int retryCount;
	/** ハンドラ */
	private Handler handler;
	/**
	 * エラーが発生したかどうか
	 */
	private boolean error = false;
	/** タグ出力用のタグ */
	private static final String TAG = "DownloadActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		//例外発生時の処理（記録してから元のハンドラに渡す）
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the process-wide default handler each time onCreate runs; it only logs non-null
		// messages and then passes control to the earlier handler, so normal crash handling still
		// follows.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		    public void uncaughtException(Thread thread, Throwable e) {
		    	if (e.getMessage() != null) {
		    		NLog.e("Uncaught Exception", e.getMessage());
		    	}
		    	if (previous != null) {
		    		previous.uncaughtException(thread, e);
		    	}
		    }
		});
		
		//dialog作成
		pd = new ProgressDialog(this);
		// Stays up until the background CRC check ends; it cannot be cancelled, so the user waits
		// for the check.
		pd.setMessage("ファイルをチェックしています。");
		pd.setCancelable(false);
		pd.show();
		
		retryCount = 0;
		handler = new Handler();
		
		downloadPath = new ArrayList<String>();
		crcList = new ArrayList<String>();
		checkList = new ArrayList<Boolean>();
		
		// Each line must have the form URL,HEX with the CRC written in hex and no prefix; a line
		// without a comma makes split[1] throw ArrayIndexOutOfBoundsException.
		for (String line : openFile()) {
			String[] split = line.split(",");
			downloadPath.add(split[0]);
			crcList.add(split[1]);
		}
		
		// load() must come before setFilePath(), because setFilePath() picks a folder only when no
		// path was saved.
		load();
		setFilePath();
		
		// Reading every file for its CRC happens off the main thread; onPostExecute runs on the UI
		// thread, where it closes pd and goes to the game or to the download prompt.
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				return checkFiles();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (pd != null) {
					pd.dismiss();
				}
				if (result) {
					complete();
				} else {
					startDialog();
				}
				super.onPostExecute(result);
			}
			
		}.execute((Void)null);
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * 終了時の処理
	 */
	@Override
	protected void onDestroy() {
		// cancel(true) only flags the task; its read loop checks isCancelled() after each chunk
		// and then kills the whole process, so leaving mid-download ends the app.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (dlTask != null) {
			dlTask.cancel(true);
		}
		NLog.d(TAG, "WakeLockを解放します");
		if (pd != null) {
			pd.dismiss();
		}
		
		super.onDestroy();
	}
	
	private void setFilePath() {
		// A non-empty saved path is kept as it is. Every path chosen here ends in "/", because
		// checkFiles() joins it directly with a file name.
		if (filePath.equals("")) {
			if (checkSD()) {
				// SDカードへの保存
				filePath = getExternalFilesDir(null).getAbsolutePath() + "/";
				external = true;
				NLog.d(TAG, "SDカードがあるのでSDに保存" + filePath);
			} else {
				// 内部ストレージへの保存
				filePath = getFileStreamPath("").getAbsolutePath() + "/";
				external = false;
				NLog.d(TAG, "SDカード利用不可" + filePath);
			}
		}
	}
	
	private void startDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ダウンロード");
		builder.setMessage("アプリに必要なデータ（約30MB）をダウンロードします。\nダウンロードは必ず電波の安定した場所で行って下さい。");
		builder.setCancelable(false);
		builder.setNegativeButton("終了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// The path is saved before the first download, so a later launch looks for the temp file
		// and finished files in the same folder.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				save();
				download();
			}
		});
		builder.setOnKeyListener(new Dialog.OnKeyListener() {
			//BACKが押された時は終了し、それ以外のキーは無視する
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		switch (keyCode) {
				// Back closes the activity; returning true for other keys consumes them so they do
				// nothing.
				case KeyEvent.KEYCODE_BACK:
					finish();
					return false;

				default:
					return true;
				}
        	}
        });
		builder.show();

	}
	
	/**
	 * SDカードのマウント状況をチェックする
	 *
	 */
	boolean checkSD() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED returns true; every other state, including read-only, falls through
		// to false, and the branches just log.
		if(state.equals( Environment.MEDIA_MOUNTED ))  {
			return true;
		} else if(state.equals( Environment.MEDIA_UNMOUNTED )) {
			NLog.d("ActivationDebugActivity","SDカードがマウントされていません");
		} else if(state.equals( Environment.MEDIA_BAD_REMOVAL )) {
			NLog.d("ActivationDebugActivity","SDカードが正しく取り外されませんでした");
		} else if(state.equals( Environment.MEDIA_CHECKING )) {
			NLog.d("ActivationDebugActivity","SDカードのチェック中です");
		} else if(state.equals( Environment.MEDIA_MOUNTED_READ_ONLY )) {
			NLog.d("ActivationDebugActivity","SDカードが読み込み専用になっています");
		} else if(state.equals( Environment.MEDIA_NOFS )) {
			NLog.d("ActivationDebugActivity","SDカードのファイルシステムが不正です");
		} else if(state.equals( Environment.MEDIA_REMOVED )) {
			NLog.d("ActivationDebugActivity","SDカードが取り外されてしまいました");
		} else if(state.equals( Environment.MEDIA_SHARED )) {
			NLog.d("ActivationDebugActivity","SDカードがPCにマウントされています");
		} else if(state.equals( Environment.MEDIA_UNMOUNTABLE )) {
			NLog.d("ActivationDebugActivity","SDカードがマウントできませんでした");
		}
		return false;
	}
	
	/**
	 * ファイルがすでにダウンロード済みかチェックする
	 * 
	 * @return true:ファイルが全て存在しCRCが一致 false:未存在あるいはCRC不一致
	 */
	boolean checkFiles() {
		
		NLog.d(TAG, "ファイルの整合性をチェック中・・・。");
		
		// Every entry starts as false; isFinish then becomes true and is cleared by any mismatch
		// or exception, so one bad file means a download.
		Boolean isFinish = false;
		
		for (int i = 0 ; i < downloadPath.size() ; i++) {
			checkList.add(isFinish);
		}
		
		isFinish = true;
		
		for (int i = 0 ; i < downloadPath.size() ; i++) {
			
			try {
				// The local name is the last segment of the URL path, so a URL ending in
				// /data/a.zip is looked for at filePath + "a.zip".
				URI uri = new URI(downloadPath.get(i));
				File file = new File(uri.getPath());
				
				String fileName = file.getName();
				File targetFile = new File(filePath + fileName);
				
				long crcValue = getCRCValue(targetFile);
				
				// The listed CRC is read as hex through the "0x" prefix, so "00FF" becomes 255,
				// and it is compared with the CRC32 of the whole local file.
				if (crcValue == Long.decode("0x" + crcList.get(i))) {
					
					checkList.set(i, true);
					
				} else {
					
					NLog.d(TAG, "チェックNG。ダウンロードを行います。" + crcValue + "/" + Long.decode("0x" + crcList.get(i)));
					checkList.set(i, false);
					isFinish = false;
				}
				
			} catch (IOException e) {
				
				// A missing file lands here, because FileInputStream throws FileNotFoundException.
				// The path is then cleared and chosen again, so a saved folder that is gone is
				// swapped for the current default for the remaining entries.
				NLog.printStackTrace(e);
				NLog.d(TAG, "ダウンロードを行います。");
				isFinish = false;
				
				filePath = "";
				setFilePath();
				
			} catch (URISyntaxException e) {
				NLog.printStackTrace(e);
				isFinish = false;
			}
		}
		
		return isFinish;
	}
	
	public ArrayList<String> openFile() {
        ArrayList<String> list = new ArrayList<String>();
        InputStream is = null;
        try {
            is = getAssets().open("script" + "/" + "download.txt");
            // Lines are read as Shift_JIS. On any error the lines read so far are returned; an
            // empty list makes checkFiles() return true, and the game starts without downloading.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "SJIS"));
            String str;
            while (true) {
                str = br.readLine();
                if (str == null)
                    break;
                list.add(str);
            }
            br.close();
        } catch (Exception e) {
            NLog.printStackTrace(e);
        }
        
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                NLog.printStackTrace(e);
            }
        }
        return list;
    }
	
	/**
	 * ダウンロードを開始するメソッド
	 * ダウンロード済みのファイルは飛ばし、
	 * ダウンロードタスク終了時に再度呼び出される。
	 */
	void download() {
		
		// Requires index < downloadPath.size(). Verified entries are skipped by recursion; with
		// checkList [true, true, false] and index 0, it recurses twice and starts a task for entry
		// 2.
		if (checkList.get(index)) {
			index++;
			if (index < downloadPath.size()) {
				download();
			} else {
				complete();
			}
		} else {
			NLog.d(TAG, "ダウンロードを開始します・・・");
			PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
			// The partial wake lock keeps the CPU awake while the download runs. The previous
			// file's lock is released here; complete() and onDestroy() release the last one.
			if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"DownloadActivity");
			wakeLock.acquire();
			// Only one task runs at a time; the next is started from this task's onPostExecute.
			dlTask = new DownloadTask(DownloadActivity.this);
			dlTask.execute(downloadPath.get(index));
		}
	}
	
	/**
	 * 接続先ファイルの容量をバイト単位で返す
	 * 
	 * @param path ダウンロードを行うURL
	 * @return ダウンロードの容量 バイト単位 -1で失敗
	 */
	private int getContentSize(String path) {

		HttpURLConnection con = null;
		int size = -1;
		try {
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			// A HEAD request fetches only headers. The result is -1 on a non-200 status, on an
			// exception, or when the server sends no length; DownloadTask uses it as the Range end
			// and the progress maximum.
			con.setRequestMethod("HEAD");
			con.connect();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				size = con.getContentLength();
			}
		} catch (MalformedURLException e) {
			NLog.printStackTrace(e);
		} catch (IOException e) {
			NLog.printStackTrace(e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return size;
	}
	
	void complete() {
		// The wake lock and pd are released even when an error dialog is showing; only the move
		// into the game is skipped.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (pd != null) {
			pd.dismiss();
		}
		
		if (error) {
			//エラーダイアログを出している場合はそのまま
			return;
		}
		
		// The folder is saved again before leaving, and finish() removes this activity, so Back
		// from the game does not come back here.
		save();
		
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), NovelGameActivity.class);
		startActivity(intent);
		finish();
		NLog.d(TAG, "ダウンロード完了。ゲームを起動します");
	}
	
	/**
	 * ファイルの保存状況をセーブデータに保存する
	 *
	 */
	void save() {
		SharedPreferences.Editor editor = getSharedPreferences(SAVE_NAME,MODE_PRIVATE).edit();
		editor.putString(FILE_PATH,filePath);
		editor.putBoolean(IS_EXTERNAL, external);
		// commit() writes synchronously, so the path is stored before the download or the game
		// starts.
		editor.commit();
	}
	
	/**
	 * ファイルの保存状況をセーブデータから読み出す
	 *
	 */
	void load(){
		SharedPreferences pref = getSharedPreferences(SAVE_NAME, MODE_PRIVATE);
		// An empty string means no saved location, and setFilePath() treats it as a cue to choose
		// one.
		filePath = pref.getString(FILE_PATH,"");
		external = pref.getBoolean(IS_EXTERNAL,false);
	}
	
	public void unzip(File zipFile) throws ZipException, IOException {
		// 出力先ディレクトリ
		File outDir = null;
		// ZipFileオブジェクトの作成
		ZipFile zip = null;

		// ZIPファイル内エントリクラス
		ZipEntry entry;

		// ディレクトリ名
		final String fileName = zipFile.getName();
		// Output goes into a folder beside the zip, named after it minus its last extension, so
		// "a.zip" unpacks into "a". mkdir() returns false when that folder exists, so unpacking
		// again into the same place throws.
		final String outFileName = fileName.substring(0,
				fileName.lastIndexOf("."));
		outDir = new File(zipFile.getParent(), outFileName);
		if (outDir.mkdir() == false) {
			// ディレクトリ生成に失敗
			throw new FileNotFoundException(outDir + "の生成に失敗しました。");
		}
		zip = new ZipFile(zipFile);
		final String outDirPath = outDir.getCanonicalPath();
		Enumeration<? extends ZipEntry> e = zip.entries();
		// ZIP内エントリの展開
		while (e.hasMoreElements()) {
			// エントリの取得
			entry = e.nextElement();
			// 展開先ファイルのインスタンス化
			final File entryFile = new File(outDir, entry.getName());
			// Comparing canonical paths rejects entries such as "../x" that would resolve outside
			// outDir; an entry equal to outDir itself is allowed.
			final String entryPath = entryFile.getCanonicalPath();
			if (!entryPath.equals(outDirPath)
					&& !entryPath.startsWith(outDirPath + File.separator)) {
				throw new ZipException(entry.getName() + "の展開先が不正です。");
			}
			if (entry.isDirectory()) {
				// ディレクトリの生成
				entryFile.mkdirs();
			} else {
				// ファイルの展開
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				try {
					bis = new BufferedInputStream(zip.getInputStream(entry));
					if (!entryFile.getParentFile().exists()) {
						entryFile.getParentFile().mkdirs();
					}
					bos = new BufferedOutputStream(new FileOutputStream(
							entryFile));
					while (0 < bis.available()) {
						byte[] buf = new byte[bis.available()];
						bos.write(buf, 0, bis.read(buf));
					}
				} catch (FileNotFoundException eio) {
					throw eio;
				} catch (IOException eio) {
					throw eio;
				} finally {
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException ignored) {
						}
					}
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		}
		zip.close();
	}
	
	/**
	 * ダウンロードしたファイルのCRCをチェックするためのメソッド
	 * @param file CRCを値を計算するファイル
	 * @return CRCの値
	 * @throws IOException エラーの場合例外を投げる
	 */
	private long getCRCValue(File file) throws IOException {
		// The value is compared with the hex CRC parsed from download.txt.
		return getCRCFile(file).getValue();
	}
	
	/**
	 * The CRC32 object itself is returned, not only its value, so DownloadTask can go on updating
	 * it with resumed bytes and end with the CRC of the whole file. A missing file throws
	 * FileNotFoundException.
	 */
	private CRC32 getCRCFile(File file) throws IOException {

		CRC32 crc = new CRC32();
		BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(file));
		// The file is read in 100 KB chunks, and only the l bytes actually read go into the CRC.
		byte[] array = new byte[1024 * 100];
		int l;
		while (true) {
			l = bis.read(array);
			if (l < 0) {
				break;
			}
			crc.update(array, 0, l);
		}
		bis.close();
		return crc;
	}
	
	/**
	 * エラー発生を記録し、エラー内容をダイアログで表示する
	 * 
	 * @param message 表示するエラーの内容
	 */
	void dialog(final String message) {
		try {
			// error is set at once on the calling thread, often doInBackground, so onPostExecute
			// and complete() see it before the dialog even appears; runOnUiThread is needed
			// because fragments are shown on the UI thread.
			error = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FragmentManager fragmentManager = getSupportFragmentManager();
					DialogFragment dialogFragment = new ShowDialog(message);
					dialogFragment.show(fragmentManager, "dialog");
				}
				
			});
			
		} catch (Exception e2) {
			NLog.printStackTrace(e2);
		}

	}
	
	/**
	 * Shows an error and ends the process when OK is pressed; the message also goes into the
	 * arguments, so a copy rebuilt by the system through the no-argument constructor still has it.
	 */
	public static class ShowDialog extends DialogFragment {
		
		private String mes;

		public ShowDialog(String mes) {
			this.mes = mes;
			Bundle args = new Bundle();
			args.putString("mes", mes);
			setArguments(args);
		}

		// 画面回転などで作り直すときに使われる
		public ShowDialog() {
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

        	LayoutInflater factory = getActivity().getLayoutInflater();
            View itemView = factory.inflate(android.R.layout.select_dialog_item, null,false);
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setTitle("エラーが発生しました");
        	// The message is read from the arguments, not the field, because a fragment rebuilt by
        	// the system sets only its arguments.
        	mes = getArguments().getString("mes");
        	builder.setMessage(mes);
        	
        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
        	builder.setView(itemView);
        	return builder.create();
		}
		
	}
	
	/**
	 * ダウンロードに使用するAsyncTaskクラス
	 * ダウンロード処理はこのクラスのdoInBackgroundメソッドで行う
	 */
	public class DownloadTask extends AsyncTask<String, Integer, File> {

		private ProgressDialog mProgressDialog;
		private Activity mActivity;
		/**
		 * ダウンロード中のデータを保存するファイルの名前 「temp」固定
		 */
		private final String temporaryName = "temp";
		/**
		 * Running CRC of the full file, including any resumed part, checked against crcList in
		 * onPostExecute.
		 */
		private CRC32 crc;
		
		/**
		 * Set only by the IOException retry path; each retry builds a new DownloadTask, so the
		 * flag starts false again.
		 */
		private boolean retry = false;
		
		public DownloadTask(Activity activity) {
			this.mActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			crc = new CRC32();
			mProgressDialog = new ProgressDialog(mActivity);
			// Shows which file is being fetched, for example (2/5) when index is 1 of five
			// entries.
			mProgressDialog.setMessage("ファイルをダウンロードしています。(" + (index+1) + "/" + downloadPath.size() + ")");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// A temporary maximum; doInBackground replaces it with the real size once the HEAD
			// request returns.
			mProgressDialog.setMax(1);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル", new ProgressDialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling here makes the read loop kill the process at its next chunk.
					cancel(true);
				}
			});
			mProgressDialog.show();
		}
		
		/**
		 * ダウンロード処理を行うメソッド
		 * @param params ダウンロードを行うURL
		 */
		@Override
		protected File doInBackground(String... params) {
			String path = params[0];
			
			File file = null;
			boolean stat = false;
			
			HttpURLConnection con = null;
			
			try {
				URL url = new URL(path);
				
				//ファイルサイズを取得
				int size = getContentSize(path);
				
				// The name is derived the same way as in checkFiles(), so the check and the
				// download agree on the target file.
				String fileName = new File(url.getPath()).getName();
				file = new File(filePath, fileName);
				
				int resumeSize = 0;

				File temporary = new File(filePath, temporaryName);
				if (temporary.exists()) {
					//ダウンロード途中のファイルが存在するのでそこを起点にダウンロード
					crc = getCRCFile(temporary);
					resumeSize = (int) temporary.length();
				} else {
					//ダウンロード途中のファイルが存在しないので新規作成
					try {
						temporary.createNewFile();
					} catch (IOException e) {
						NLog.printStackTrace(e);
					}
				}
			
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				// The request asks only for the missing bytes. For example, with 4000 bytes saved
				// and size 10000 this sends "bytes=4000-10000"; with an unknown size, "bytes=4000-".
				con.setRequestProperty("Range", size < 0 ? String.format("bytes=%d-", resumeSize) : String.format("bytes=%d-%d", resumeSize,size));
				con.setReadTimeout(20000);
				con.setConnectTimeout(20000);
				con.connect();
				
				final int resCode = con.getResponseCode();
				if (resCode == HttpURLConnection.HTTP_OK && resumeSize > 0) {
					//範囲指定が無視され全体が届くので、途中までのデータは捨てて最初から
					new FileOutputStream(temporary).close();
					crc = new CRC32();
					resumeSize = 0;
				}
				
				// The maximum is the full file size, so the saved bytes plus the new ones together
				// fill the bar.
				mProgressDialog.setMax(size);
				
				// Pre-fills the bar with the saved bytes; onProgressUpdate adds every value it
				// gets to the current progress.
				if (resumeSize > 0) {
					//途中から再開するファイルが存在する場合ここで更新
					publishProgress(resumeSize);
				}
				
				// Any 2xx status, or 304, is treated as data to append; a 200 has emptied the temp
				// file above.
				if ((HttpURLConnection.HTTP_OK <= resCode && resCode < 300) || resCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					File localDirectory = new File(filePath);
					localDirectory.mkdir();

					InputStream input = con.getInputStream();
					BufferedInputStream bfis = new BufferedInputStream(input,1024 * 10);
					BufferedOutputStream bfos;
					
					// Both branches open temp in append mode. openFileOutput writes into the app
					// files folder, the same folder getFileStreamPath("") gave filePath, so the
					// two name the same file.
					if (external) {
						FileOutputStream stream = new FileOutputStream(temporary,true);
						bfos = new BufferedOutputStream(stream, 1024 * 10);
					} else {
						FileOutputStream stream = mActivity.openFileOutput(temporaryName,Context.MODE_APPEND);
						bfos = new BufferedOutputStream(stream ,1024 * 10);
					}

					byte[] data = new byte[1024 * 10];
					int readSize;
					while( -1 != (readSize = bfis.read(data))){// 読み込み -1は読み込み終了
						bfos.write(data,0,readSize);
						crc.update(data, 0,readSize);
						publishProgress(readSize);
						// Checked once per chunk of up to 10 KB, so a cancel takes effect after at
						// most one more read.
						if (isCancelled()) {
							//キャンセル時はアプリを即座に終了する
							android.os.Process.killProcess(android.os.Process.myPid());
							return null;
						}
					
					}
					
					bfos.flush();
					bfos.close();
					bfis.close();
					stat = true;
				
				} else if (resCode == HttpURLConnection.HTTP_NOT_FOUND) {
					//ファイルが存在しない時
					dialog("ダウンロードするためのファイルが見つかりません。しばらく時間をおいてお試しください。");
					return null;
				} else if (resCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
					//タイムアウト
					dialog("通信がタイムアウトしました。アプリを再起動してください。");
					return null;
				} else {
					//その他エラー
					NLog.e(TAG,"通信失敗。エラーコード" + resCode);
				}
			} catch (UnknownHostException e) {
				dialog("通信エラーです。しばらく時間をおいてお試しください。");
				NLog.printStackTrace(e);
				return file;
			} catch (IOException e) {
				// retryCount is reset only in onCreate, so it counts failures across all files;
				// five IOExceptions are retried, and the sixth shows the error. temp is kept, so a
				// retry resumes where it stopped.
				if (retryCount < 5) {
					//エラーの場合もう一度リトライする
					retry = true;
					retryCount++;
					NLog.e(TAG, "通信失敗。リトライします(" + retryCount + ")");
					return null;
				} else {
					dialog("ファイルが書き込めませんでした" + "\n" + "十分な空き容量があるか、また通信できる環境か確認してください。");
					NLog.printStackTrace(e);
					return file;
				}
			} catch (Exception ee) {
				dialog("通信中不明なエラーが発生しました。再起動してください。");
				NLog.printStackTrace(ee);
				return file;
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			
			// Renaming turns the finished temp file into its final name; the next file then starts
			// with no temp and begins from zero.
			if (stat) {
				// ファイル書き込み成功
				if (external) {
					//外部ストレージに保存しているので完了時にファイルの移動のみ
					File temp = new File(filePath, temporaryName);
					temp.renameTo(file);
					return file;
				} else {
					File temp = getFileStreamPath(temporaryName);
					temp.renameTo(file);
				}
			}
			return file;
			
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress grows by each value, so a resume from 4000 bytes followed by a 10240-byte
			// chunk reads 4000, then 14240.
			mProgressDialog.setProgress(mProgressDialog.getProgress() + values[0]);
		}

		@Override
		protected void onPostExecute(File result) {
			
			mProgressDialog.dismiss();
			
			// error means a dialog is already showing, and the process ends when it is closed, so
			// nothing more is done.
			if (error) {
				//エラーがある場合はやめる
				return;
			}
			
			if (retry) {
				//リトライ処理
				handler.postDelayed(new Runnable() { //一定時間後
					@Override
					public void run() {
						if (index < downloadPath.size()) {
							download();
						}
					}

				}, (1000 + 1000 * retryCount)); //1秒間隔で回数が増える
					
			} else {
			
				if (result == null) {
					new ShowDialog("ファイルのダウンロードに失敗しました").show(getSupportFragmentManager(), "TAG");
				} else {
					
					// On a mismatch both the final file and temp are deleted, so the next launch
					// downloads from zero. dialog() sets error, which stops complete() and any
					// later task before the game starts.
					if (((crc.getValue() != Long.decode("0x" + crcList.get(index))) && result != null)) {
						if (result.exists()) {
							result.delete();
						}
						
						File temp = new File(filePath, temporaryName);
						if (temp.exists()) {
							temp.delete();
						}
						
						dialog("ファイル" + result.getName() + "が壊れています。" + "\n" + "アプリを再起動すると再ダウンロードされます。");
					}
				
					// index moves past this file before extraction. A failed unzip shows the error
					// dialog, so the game is not started with missing data.
					index++;
					
					// Any name containing ".zip" is unpacked beside the downloaded file.
					if (result.getName().contains(".zip")) {
						//zipファイルの場合UnZip処理を行う
						try {
							unzip(result);
						} catch (ZipException e) {
							NLog.printStackTrace(e);
							dialog("ファイル" + result.getName() + "の展開に失敗しました。");
						} catch (IOException e) {
							NLog.printStackTrace(e);
							dialog("ファイル" + result.getName() + "の展開に失敗しました。");
						}
					}
					
					// This continues the chain from download(); complete() runs after the last
					// entry.
					if (index < downloadPath.size()) {
						download();
					} else {
						complete();
					}
				}
			}
			
		}

		@Override
		protected void onCancelled() {
			// Runs on the UI thread after cancel(); only the progress dialog is closed here, since
			// the read loop ends the process itself.
			try {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				NLog.printStackTrace(e);
			}
			super.onCancelled();
		}
	}

}
