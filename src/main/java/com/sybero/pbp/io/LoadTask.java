/*
 * Sends a batch of DataRequests and waits on a background thread until each one has delivered a
 * response or the timeout passes, with a spinner dialog shown meanwhile. Each request gets a
 * reference to this task, and DataRequest.deliverResponse calls countDown. The latch therefore
 * reaches zero only when every response has arrived. The listener receives true only in that case,
 * and it is called from the background thread.
 */
package com.sybero.pbp.io;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sybero.pbp.utils.LogUtils;
import com.sybero.pbp.widget.CustomProgressDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoadTask extends AsyncTask<DataRequest, Integer, Boolean> {
	public static final String TAG = LoadTask.class.getSimpleName();
	private CustomProgressDialog progressDialog;
	private CountDownLatch countDown;
	private OnLoadCompleteListener listener;
	private long timeout;

	public LoadTask(Context context, long timeout) {
		progressDialog = new CustomProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.timeout = timeout;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(DataRequest... requests) {
		// create the latch before sending so that early responses are counted
		countDown = new CountDownLatch(requests.length);
		for (DataRequest request : requests) {
			request.setTask(this);
			RequestManager.addRequest(request, request.getTag());
		}
		boolean completed = false;
		try {
			// await returns false on timeout. An interrupt leaves completed false as well.
			completed = countDown.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			LogUtils.LOGD(TAG, "LoadTask is interrupted!");
		}
		progressDialog.dismiss();
		if (listener != null) {
			listener.onLoadComplete(completed);
		}
		// Always TRUE; the real outcome is passed through the listener.
		return Boolean.TRUE;
	}

	public void countDown() {
		// Guards against a call before doInBackground has built the latch. Error deliveries never
		// count down, so one failed request makes await wait out the full timeout and report
		// false.
		if (countDown != null && countDown.getCount() != 0) {
			countDown.countDown();
		}
	}

	public OnLoadCompleteListener getOnLoadCompleteListener() {
		return listener;
	}

	public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
		this.listener = listener;
	}

	public static interface OnLoadCompleteListener {
		public void onLoadComplete(boolean result);
	}

}
