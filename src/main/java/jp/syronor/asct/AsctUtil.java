/*
 * Checks that a remote page answers before showing it full screen in a WebView with a close button
 * laid over the host activity. checkAndShowWebview shows a progress dialog and sends a GET from an
 * AsyncTask worker thread. If the status is below 400, it posts the WebView creation to the UI
 * thread; otherwise it resets showWeb, runs the close callback and shows an error dialog.
 * removeWebview takes both views down and runs the same callback. The activity is held through a
 * weak reference, so every UI call goes through context().
 */
package jp.syronor.asct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsctUtil {

	/**
	 * The same address is both probed by the HttpGet and loaded into the WebView, so changing it
	 * changes both.
	 */
	private static final String ASCT_URL = "http://www.vendor.example/asct/asct.html";

	private ProgressDialog pd;
	private WebView webView;
	private Button closeButton;
	/**
	 * Set to true when a request starts, not when the page appears, so a second
	 * checkAndShowWebview does nothing while a request is pending or the page is open; it is reset
	 * on failure and in removeWebview.
	 */
	private boolean showWeb = false;
	private WeakReference<Activity> context;
	/**
	 * Run both when the user closes the page and when the request fails, so the caller gets one
	 * notice either way.
	 */
	private Runnable onCloseWebview = null;

	public AsctUtil(Activity context) {
		this.context = new WeakReference<Activity>(context);
	}

	public void setOnCloseWebview(Runnable run) {
		onCloseWebview = run;
	}
	
	public void removeWebview() {
		// Guarded by showWeb, so a back key and a button tap on the same page run the teardown and
		// callback only once.
		if(showWeb) {
			showWeb = false;
			// Loading is stopped and both clients are detached before the views leave their
			// parents.
			webView.setVisibility(View.GONE);
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			
			closeButton.setVisibility(View.GONE);
			((ViewGroup) webView.getParent()).removeView(webView);
			((ViewGroup) closeButton.getParent()).removeView(closeButton);
			if(onCloseWebview != null) {
				onCloseWebview.run();
			}
		}
	}

	private void showWebview() {

		// Posted to the UI thread because checkAndShowWebview calls this from doInBackground on a
		// worker thread.
		context().runOnUiThread(new Runnable() {
			public void run() {
				webView = new WebView(context()) {
					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event) {
						switch(keyCode){
						case KeyEvent.KEYCODE_DPAD_UP:
							pageUp(false);
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							pageDown(false);
							break;
						case KeyEvent.KEYCODE_BACK:
							removeWebview();
						}
						return super.onKeyUp(keyCode, event);
					}
				};
				// FILL_PARENT makes the page cover the whole content area on top of the activity's
				// existing views.
				context().addContentView(webView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

				webView.loadUrl(ASCT_URL);

				closeButton = new Button(context());
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeWebview();
					}
				});
				closeButton.setText("閉じる");
				
				// Added after the WebView so the button draws above it, at the right edge.
				FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
				context().addContentView(closeButton,param);

				// The WebView takes focus so that its onKeyUp receives the arrow and back keys.
				webView.setFocusable(true);
				webView.requestFocus();

			}
		});
	}

	public void checkAndShowWebview() {
		if(!showWeb) {
			showWeb = true;
			// onPreExecute and onPostExecute run on the UI thread; doInBackground runs on a worker
			// thread.
			AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					showProgress("通信中です・・・");
					super.onPreExecute();
				}
				@Override
				protected void onPostExecute(Void result) {
					removeProgress();
					super.onPostExecute(result);
				}
				@Override
				protected Void doInBackground(Void... arg0) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(ASCT_URL);
					try {
						HttpResponse response;
						response = httpclient.execute(httpget);
						// A status of 200 leads to showWebview, while 404 or 500 takes the error
						// path.
						if(response.getStatusLine().getStatusCode() >= 400) {	//3XX は Redirect だが、リダイレクト先に到達するとhttpclient が判断してくれる
							if(onCloseWebview != null)
								onCloseWebview.run();
							showWeb = false;
							showDialog("通信できませんでした。通信状況をご確認ください。");
						} else {
							showWebview();
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						if(onCloseWebview != null)
							onCloseWebview.run();
						showWeb = false;
						showDialog("通信できませんでした。通信状況をご確認ください。");
					} catch (IOException e) {
						e.printStackTrace();
						if(onCloseWebview != null)
							onCloseWebview.run();
						showWeb = false;
						showDialog("通信できませんでした。通信状況をご確認ください。");
					} catch (Exception e) {
						e.printStackTrace();
						if(onCloseWebview != null)
							onCloseWebview.run();
						showWeb = false;
						showDialog("通信できませんでした。通信状況をご確認ください。");
					}

					return null;

				}

			};
			at.execute();
		}
	}

	/**
	 * Any dialog already shown is dismissed first, so at most one progress dialog is tracked;
	 * setCancelable(false) keeps the user from closing it.
	 */
	public void showProgress(final String message) {

		context().runOnUiThread(new Runnable() {
			public void run() {
				if(pd != null)
					pd.dismiss();
				pd = new ProgressDialog(context());
				pd.setMessage(message);
				pd.setCancelable(false);
				pd.show();
			}
		});
	}
	public void removeProgress() {

		context().runOnUiThread(new Runnable() {
			public void run() {
				if(pd != null)
					pd.dismiss();
				pd = null;
			}
		});
	}
	
	/**
	 * The builder is set up on the calling thread, and only the show step is posted to the UI
	 * thread; the OK button with no listener just closes the dialog.
	 */
	public void showDialog(final String str) {
		final AlertDialog.Builder ab = new AlertDialog.Builder(context());
		ab.setMessage(str);
		ab.setTitle("");
		ab.setPositiveButton("OK", null);

		context().runOnUiThread(new Runnable() {
			public void run() {
				ab.create().show();
			}
		});
	}
	/**
	 * Returns null once the activity has been garbage collected.
	 */
	private Activity context() {
		return context.get();
	}
}
