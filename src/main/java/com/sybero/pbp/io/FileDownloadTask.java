/*
 * Downloads one URL into a named file in the public Downloads folder, showing a horizontal
 * progress dialog that cannot be dismissed. When it finishes it passes one of four status codes to
 * a listener. execute takes the URL as params[0] and the file name as params[1]. The background
 * loop publishes percentages, which onProgressUpdate applies to the dialog on the UI thread.
 * onPostExecute calls the listener first and then dismisses the dialog.
 */
package com.sybero.pbp.io;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.sybero.pbp.R;
import com.sybero.pbp.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloadTask extends AsyncTask<String, Integer, Integer> {

	public static final String TAG = LogUtils
			.makeLogTag(FileDownloadTask.class);
	/**
	 * Result codes returned by doInBackground and passed unchanged to onDownloadComplete.
	 */
	public static final int DOWNLOAD_OK = 0;
	public static final int STORAGE_UNMOUNTED = 1;
	public static final int CONNECTION_FAIL = 2;
	public static final int UNKNOWN_ERROR = 3;

	private ProgressDialog dialog;
	private OnDownloadCompleteListener listener;

	public FileDownloadTask(Context context, OnDownloadCompleteListener listener) {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(R.string.downloading);
		dialog.setProgress(100);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		listener.onDownloadComplete(result);
		dialog.dismiss();
	}

	@Override
	protected Integer doInBackground(String... params) {

		String url = params[0];
		String fileName = params[1];
		InputStream in = null;
		FileOutputStream out = null;
		// Only MEDIA_UNMOUNTED is rejected up front; other storage states go on to the request.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_UNMOUNTED)) {
			return STORAGE_UNMOUNTED;
		}
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Any status other than 200 gives UNKNOWN_ERROR without reading the body.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return UNKNOWN_ERROR;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			// getContentLength is negative when the length is unknown, and the progress then stays
			// at 0 until the final publish.
			long total = httpEntity.getContentLength();
			in = httpEntity.getContent();
			if (in != null) {
				File folder = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (!folder.exists()) {
					// mkdir creates only the last path level.
					folder.mkdir();
				}
				File apkFile = new File(folder, fileName);
				out = new FileOutputStream(apkFile);
				byte[] buffer = new byte[1024];
				int count = 0;
				int length = -1;
				int progress;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
					count += length;
					// Float division keeps the percentage from truncating to 0. For example, count
					// 512000 with total 1024000 gives 0.5 × 100 = 50.
					progress = total > 0 ? (int) (count / (float) total * 100) : 0;
					LogUtils.LOGD(TAG, "Downloading... " + count + "/" + total
							+ " = " + progress);
					publishProgress(progress);
				}
			}
			out.flush();
		} catch (IOException e) {
			LogUtils.LOGE(TAG, "Failed to connect " + url);
			return CONNECTION_FAIL;
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Failed to download file:" + e.toString());
			return UNKNOWN_ERROR;
		} finally {
			// Runs on every exit, including the early returns above, so whichever streams were
			// opened get closed.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "Failed to close file output stream");
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtils.LOGE(TAG, "Failed to close file");
				}
			}
		}
		// Sets the bar to 100 even when the content length was unknown.
		publishProgress(100);
		return DOWNLOAD_OK;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	public static interface OnDownloadCompleteListener {
		public void onDownloadComplete(int value);
	}

}
