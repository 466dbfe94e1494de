/*
 * Static helpers shared across the app: blank-string checks, number and date formatting, image
 * thumbnails, asset and internal-file reading, keyboard hiding, a device id and a lazily created
 * WeChat API. Most dialog and toast helpers build on MainApplication.currActivity, so an activity
 * must be current when they run. The showAlert, showAlertDialog and showMyDialog overloads funnel
 * into showDialog or showMyDialogDetial. Persistent values go through the private "cache"
 * SharedPreferences file, which the read, save, grade, device-id and user-info helpers all share.
 * Static state consists of the isShow flag and builder for the duplicate-login warning, plus the
 * cached tencentApi instance.
 */
package com.sybero.pbp.utils;

import static com.sybero.pbp.utils.LogUtils.LOGD;
import static com.sybero.pbp.utils.LogUtils.LOGE;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybero.pbp.R;
import com.sybero.pbp.app.MainApplication;
import com.sybero.pbp.ui.activities.LoginActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
	/** 日志标记 */
	public static final String TAG = LogUtils.makeLogTag(CommonUtils.class);

	/** 微信公众号信息 */
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";

	/** 获取actionBarSize的资源Ids */
	private static final int[] RES_IDS_ACTION_BAR_SIZE = { R.attr.actionBarSize };
	
	/** 用于检查是否包含中文的正则表达式 */
	private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]+");
	
	/**
	 * 提醒类型：提示框、吐司
	 */
	public enum ALERT_TYPE {
		/**
		 * Passed to showAlert(ALERT_TYPE, int), where TOAST gives a long toast and DIALOG gives an
		 * alert with only an OK button.
		 */
		TOAST,
		DIALOG,
	}

	/** 判断dialog是否显示 */
	private static boolean isShow = false;

	/** 重复登录提示框的构建器 */
	private static AlertDialog.Builder builder;

	/**
	 * Only null and the zero-length string count as blank; a string of spaces such as "  " is not
	 * blank.
	 */
	public static boolean isBlank(String input) {
		return input == null || input.length() == 0;
	}

	/**
	 * Exact negation of isBlank, so whitespace-only input counts as not blank.
	 */
	public static boolean isNotBlank(String input) {
		return input != null && input.length() > 0;
	}

	/**
	 * 获取当前主题下的actionBarSize
	 * 
	 * @param context
	 */
	public static int calculateActionBarSize(Context context) {
		// Each lookup step falls back to 0 when it yields null, so callers get 0 rather than an
		// exception.
		if (context == null) {
			return 0;
		}
		Resources.Theme curTheme = context.getTheme();
		if (curTheme == null) {
			return 0;
		}
		TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
		if (att == null) {
			return 0;
		}
		// Reads index 0 with a default of 0 when the theme does not define the attribute; the cast
		// truncates, e.g. 56.9 becomes 56.
		float size = att.getDimension(0, 0);
		// Recycling must come after the value is read, since the TypedArray may not be used
		// afterwards.
		att.recycle();
		return (int) size;
	}

	/**
	 * 读取指定的json文件
	 * 
	 * @param ctx
	 * @param file
	 * @return
	 */
	public static String readAssetJsonFile(Context ctx, String file) {
		// Stays null when opening or reading the asset throws, so callers must handle a null
		// result.
		String ret = null;
		InputStream is = null;
		try {
			// 打开指定的文件
			is = ctx.getAssets().open(file);
			// 读取内容
			byte[] data = new byte[is.available()];
			// The buffer is sized from available() and filled by a single read, then decoded as
			// UTF-8.
			is.read(data);
			ret = new String(data, Charset.forName("utf-8"));
		} catch (IOException e) {
			LOGD(TAG, "Failed to read json file:" + file, e);
		} finally {
			// 关闭文件
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOGD(TAG, "Failed to close stream", e);
				}
			}
		}
		return ret;
	}

	/**
	 * 显示提示信息
	 * @param resid
	 */
	public static void showAlertDialog(int resid) {
		// The only button is OK, and its listener just dismisses the dialog.
		showAlert(
				resid,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
		);
	}

	/**
	 * 显示提示信息
	 * @param msg
	 */
	public static void showAlertDialog(String msg) {
		showAlert(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 显示提示信息
	 * @param resid
	 * @param ok
	 */
	public static void showAlert(int resid, OnClickListener ok) {
		// Passes null as the negative listener, so showDialog adds no cancel button.
		showDialog(resid, ok, null);
	}

	/**
	 * 显示提示信息
	 * @param msg
	 * @param ok
	 */
	public static void showAlert(String msg, OnClickListener ok) {
		showDialog(msg, ok, null);
	}

	/**
	 * 显示提示信息
	 * @param reason
	 * @param listener
	 */
	public static void showMyDialog(String reason, OnClickListener listener) {
		// Passes null as the second listener, so only the left button is added.
		showMyDialogDetial(reason, listener, null);
	}

	/**
	 * 显示提示信息
	 * @param title
	 * @param reason
	 * @param left
	 * @param right
	 * @param listener
	 */
	public static void showMyDialog(String title, String reason, String left, String right, OnClickListener listener) {
		showMyDialogDetial(title, reason, left, right, listener, null);
	}

	/**
	 * 显示提示信息
	 * @param title
	 * @param reason
	 * @param left
	 * @param right
	 * @param listener
	 * @param listener2
	 */
	public static void showMyDialog(int title, int reason, int left, int right, OnClickListener listener, OnClickListener listener2) {
		// Resolves all four resource ids against MainApplication.currActivity, so that activity
		// must be set before this is called.
		showMyDialogDetial((String) MainApplication.currActivity.getText(title), (String) MainApplication.currActivity.getText(reason), (String) MainApplication.currActivity.getText(left),
				(String) MainApplication.currActivity.getText(right), listener, listener2);
	}

	/**
	 * 显示提示信息
	 * @param reason
	 * @param listener
	 * @param listener2
	 */
	public static void showMyDialog(String reason, OnClickListener listener, OnClickListener listener2) {
		showMyDialogDetial(reason, listener, listener2);
	}

	/**
	 * 对话框确认后执行操作的接口
	 */
	public interface Dialogsubmit {
		/**
		 * Called from the confirm button of showNativeDialog with the still-open dialog; the
		 * implementation decides whether to dismiss it.
		 */
		void dosubmit(Dialog dialog);
	}

	/**
	 * 显示提示信息
	 * @param msg
	 * @param context
	 * @param dialogsubmit
	 */
	public static void showNativeDialog(String msg, Context context, final Dialogsubmit dialogsubmit) {
		// The inflated layout must provide the tv_content, cancel and check views looked up below.
		final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_check_and_cancel, null);
		final Dialog dialog = new AlertDialog.Builder(context).create();
		// show() comes before setContentView because AlertDialog installs its own content when
		// first shown, which would replace a layout set earlier.
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);// 点击Dialog外侧不消失
		dialog.getWindow().setContentView(layout);
		TextView tv_content = (TextView) layout.findViewById(R.id.tv_content);
		tv_content.setText(msg);
		TextView cancel = (TextView) layout.findViewById(R.id.cancel);
		TextView check = (TextView) layout.findViewById(R.id.check);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Confirm does not dismiss; the callback receives the dialog and must close it itself,
		// while cancel dismisses directly.
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogsubmit.dosubmit(dialog);
			}
		});
	}

	/**
	 * 显示提示信息
	 * @param msg
	 * @param positiveListener
	 * @param negativeListener
	 */
	public static void showDialog(int msg, OnClickListener positiveListener, OnClickListener negativeListener) {

		// Buttons are added only for non-null listeners, so passing two nulls leaves a dialog with
		// no buttons that can still be closed with the back key.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.currActivity);
		builder.setMessage(msg);
		if (positiveListener != null) {
			builder.setPositiveButton(R.string.confirm, positiveListener);
		}
		if (negativeListener != null) {
			builder.setNegativeButton(R.string.cancel, negativeListener);
		}
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 显示提示信息
	 * @param msg
	 * @param positiveListener
	 * @param negativeListener
	 */
	public static void showDialogNo(int msg, OnClickListener positiveListener, OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.currActivity);

		builder.setMessage(msg);
		if (positiveListener != null) {
			builder.setPositiveButton(R.string.confirm, positiveListener);
		}
		if (negativeListener != null) {
			builder.setNegativeButton(R.string.cancel, negativeListener);
		}
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// Unlike showDialog, this also disables the back key, so the dialog closes only through a
		// button the caller supplied.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 显示提示信息
	 * @param msg
	 * @param positiveListener
	 * @param negativeListener
	 */
	public static void showMyDialogDetial(String msg, OnClickListener positiveListener, OnClickListener negativeListener) {
		// Button labels come from fixed string resources: the left one for the positive listener,
		// the right one for the negative listener.
		MyDialog.Builder builder = new MyDialog.Builder(MainApplication.currActivity);

		builder.setMessage(msg);
		if (positiveListener != null) {
			builder.setLeftText(R.string.register_success_mydialog_setinfo, positiveListener);
		}
		if (negativeListener != null) {
			builder.setRightText(R.string.register_success_mydialog_skip, negativeListener);
		}
		MyDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 显示提示信息
	 * @param title
	 * @param msg
	 * @param left
	 * @param right
	 * @param positiveListener
	 * @param negativeListener
	 */
	public static void showMyDialogDetial(String title, String msg, String left, String right, OnClickListener positiveListener, OnClickListener negativeListener) {
		MyDialog.Builder builder = new MyDialog.Builder(MainApplication.currActivity);

		builder.setTitle(title);
		builder.setMessage(msg);
		if (positiveListener != null) {
			// The left and right texts are ignored when their listener is null, and with both null
			// the dialog cannot be closed at all.
			builder.setLeftText(left, positiveListener);
		}
		if (negativeListener != null) {
			builder.setRightText(right, negativeListener);
		}
		MyDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 显示提示信息
	 * @param msg
	 * @param positiveListener
	 * @param negativeListener
	 */
	public static void showDialog(String msg, OnClickListener positiveListener, OnClickListener negativeListener) {
		// Same flow as the int overload, but with an already resolved message string.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.currActivity);

		builder.setMessage(msg);
		if (positiveListener != null) {
			builder.setPositiveButton(R.string.confirm, positiveListener);
		}
		if (negativeListener != null) {
			builder.setNegativeButton(R.string.cancel, negativeListener);
		}
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/** 显示重登录提示信息 */
	public static void showDuplicateWarning(String resp) {
		// Falls back to an empty time when resp is not valid JSON or lacks lastLoginTime, so the
		// format string still gets an argument.
		String msg = "";
		try {
			msg = new JSONObject(resp).optString("lastLoginTime");
		} catch (JSONException e) {
			LOGE(TAG, "Failed to parse error msg");
		}
		// Prevents a second warning from stacking on the first when several responses report a
		// duplicate login.
		if (!isShow) {
			isShow = true;
			builder = new AlertDialog.Builder(MainApplication.currActivity);
			builder.setMessage(String.format(MainApplication.getContext().getString(R.string.duplicate_login_warning), msg));
			builder.setTitle(R.string.duplicate_login_title);
			builder.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Clears the cached user data before opening the login screen.
					MainApplication.removeUserCache(); // 移除用户信息
					// 重登录
					Intent intent = new Intent(MainApplication.currActivity, LoginActivity.class);
					MainApplication.currActivity.startActivity(intent);
					isShow = false;
				}
			});
			builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Clears the cached user data, finishes the current activity and then ends the
					// whole process with System.exit.
					MainApplication.removeUserCache(); // 移除用户信息
					// 不重登录
					MainApplication.currActivity.finish();
					System.exit(0);
					isShow = false;
				}
			});
			// Touches outside are disabled below, so cancelling here means the back key, and the
			// flag is reset so a later warning can appear.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					isShow = false;
				}
			});
			// 设置触摸dialog外侧不消失
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/** 本地提示，包括吐司、提示框 */
	public static void showAlert(ALERT_TYPE method, int msg) {
		// DIALOG goes through showAlertDialog, so that path ends in showDialog with only an OK
		// button.
		switch (method) {
			case DIALOG:
				showAlertDialog(msg);
				break;
			case TOAST:
				Toast.makeText(MainApplication.currActivity, msg, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
	}

	/** 从缓存中读取字符串，如果不存在，返回默认值 */
	public static String readStringFromCache(String key,String defaultBack) {
		// Uses the same private "cache" file as saveStringToCache, isGraduating, getDeviceId and
		// saveUserInfor.
		SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
		return pref.getString(key, defaultBack);
	}
	public static String readStringFromCache(String key) {
		// A missing key yields the empty string.
		return readStringFromCache(key,"");
	}

	/** 将key,value存入缓存中 */
	public static void saveStringToCache(String key, String content) {
		// A blank key or content means nothing is written, so this cannot store an empty value.
		if (isBlank(key) || isBlank(content)) {
			return;
		}
		Editor editor = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE).edit();
		editor.putString(key, content);
		// commit() writes synchronously before returning.
		editor.commit();
	}

	/** 判断是否为毕业生 */
	public static boolean isGraduating(SharedPreferences pref) {
		if (pref == null) {
			pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
		}
		// A missing grade reads as -2, which is not in the list below, so it counts as not
		// graduating.
		int grade = pref.getInt("grade", -2);
		// Only these five stored values return true.
		if (grade == -1 || grade == 2 || grade == 8 || grade == 11 || grade == 14) {
			return true;
		}
		return false;
	}

	/** 自动隐藏键盘 */
	public static void closeIme(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the focused view, so nothing is hidden when no view has
		// focus.
		if (imm != null && imm.isActive() && activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/** 计算两个日期之前差多少天 */
	public static int daysBetween(Date fromDate, Date toDate) throws ParseException {
		long from = fromDate.getTime();
		long to = toDate.getTime();
		// The difference is divided into whole days before the absolute value is taken, so partial
		// days are dropped: 36 hours gives 1, and so does -36 hours.
		return (int) (Math.abs((to - from) / (1000 * 60 * 60 * 24)));
	}

	/** 获取SD卡路径 */
	public static String getSDPath() {
		File sdDir = null;
		// The directory is looked up only when the storage state equals MEDIA_MOUNTED.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		return sdDir.toString();
	}

	/**
	 * 获取指定路径的缩略图
	 * 
	 * @param imagePath
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight and loads no pixels; width and height
		// must be positive because they are divisors below.
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;

		int h = options.outHeight;
		int w = options.outWidth;
		int widthRatio = w / width;
		int heightRatio = h / height;
		int sampleSize;
		// The smaller ratio keeps both sides at least the target size, e.g. a 4000x3000 file with
		// a 200x200 target gives ratios 20 and 15, so the sample size is 15.
		if (widthRatio < heightRatio) {
			sampleSize = widthRatio;
		} else {
			sampleSize = heightRatio;
		}
		// An image smaller than the target gives ratio 0, which is raised to 1 so the image
		// decodes at full size.
		if (sampleSize <= 0) {
			sampleSize = 1;
		}
		options.inSampleSize = sampleSize;

		bitmap = BitmapFactory.decodeFile(imagePath, options);
		// 利用ThumbnailUtils来创建缩略图，这里要指定要缩放哪个Bitmap对象
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * 将数字金额格式化为每三位通分一个逗号，如“12,000,000.00”
	 * @param number 数字字符串
	 * @return  格式化后的字符串
	 */
	public static String formatNumber(String number) {
		// Null and empty input are returned unchanged.
		if (isBlank(number)) {
			return number;
		}

		// 分割整数和小数部分
		String intPart = number;
		String decimalPart = null;

		if (number.contains(".")) {
			String[] splited = number.split("\\.");
			intPart = splited[0];
			decimalPart = splited[1];
		}

		// Integer parts shorter than four digits need no separator, e.g. "999.50" comes back as it
		// is.
		if (isBlank(intPart) || intPart.length() < 4) {
			return number;
		}

		StringBuilder sb = new StringBuilder();
		// 从后向前开始遍历
		int counter = 0;
		// Walks from the last digit and puts a comma before every third one: for "1234567.89" the
		// builder holds "765,432,1", which reverses to "1,234,567" and then gets ".89" appended.
		for (int i = intPart.length() - 1; i >= 0; i--) {
			if (counter != 0 && counter % 3 == 0) {
				sb.append(",").append(intPart.charAt(i));
			}
			else {
				sb.append(intPart.charAt(i));
			}
			counter++;
		}

		// 生成结果
		if (decimalPart != null) {
			number = sb.reverse().append(".").append(decimalPart).toString();
		}
		else {
			number = sb.reverse().toString();
		}

		return number;
	}

	/**
	 * 验证名称中是否含有中文字符
	 * @param nameStr
	 * @return
	 */
	static public boolean containChinese(String nameStr) {
		// find() succeeds on the first matching character anywhere, e.g. "Li明" returns true.
		Matcher matcher = CHINESE_PATTERN.matcher(nameStr);
		return matcher.find();
	}

	/**
	 * 保存内容到文件
	 * @param contents
	 * @param fileName
	 */
	static public void saveContents(String contents, String fileName) {
		FileOutputStream outputStream = null;
		try {
			// MODE_PRIVATE replaces any existing file with this name in the app's internal
			// storage; errors are logged and not rethrown.
			outputStream = MainApplication.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(contents.getBytes());
		}
		catch (Exception e) {
			LOGE(TAG, "Failed to write file to internal space!", e);
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (IOException e) {
					LOGE(TAG, "Failed to close output stream", e);
				}
			}
		}
	}

	/**
	 * 读取文件内容
	 * @param fileName  文件名
	 * @return 文件内容
	 */
	static public String readContents(String fileName) {
		// Stays null when the file is missing or cannot be read.
		String ret = null;
		FileInputStream inputStream = null;
		try {
			inputStream = MainApplication.getContext().openFileInput(fileName);
			byte[] data = new byte[inputStream.available()];
			inputStream.read(data);
			ret = new String(data, Charset.forName("utf-8"));
		}
		catch (Exception e) {
			LOGE(TAG, "Failed to write file to internal space!", e);
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
					LOGE(TAG, "Failed to close input stream", e);
				}
			}
		}
		return ret;
	}

	/**
	 * Created on the first call to registerTencentApi and returned by every later call.
	 */
	private static IWXAPI tencentApi;

	/**
	 * 注册微信
	 * @return
	 */
	static public IWXAPI registerTencentApi() {
		if (tencentApi == null) {
			tencentApi = WXAPIFactory.createWXAPI(MainApplication.getContext(), WX_APP_ID, true);
			tencentApi.registerApp(WX_APP_ID);
		}
		return tencentApi;
	}

	public static String getDeviceId() {
		Context mContext = MainApplication.getContext();
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony device id is preferred, and the Android ID is used only when that id is
		// null.
		String deviceId = tm.getDeviceId();

		// 获取Android ID
		String androidId = Secure.getString(mContext.getContentResolver(), Secure.ANDROID_ID);

		if (deviceId != null) {
			androidId = deviceId;
		} else {
			// A matching Android ID is replaced by a fresh random UUID, which differs on each
			// call, so the stored token changes every time.
			if ("9774d56d682e549c".equals(androidId)) {
				androidId = UUID.randomUUID().toString();
			}
		}

		Editor editor = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE).edit();
		// Whichever id was chosen is stored as "token" in the cache preferences on every call.
		editor.putString("token", androidId);
		editor.commit();

		return androidId;
	}

	/**
	 * 保存用户信息：登陆成功后，手势启用时，
	 * 1.首次手势启用，认证成功后
	 * 2.已经设置了手势，每天第一次
	 *   1）重新请求（手势过期）
	 *   2）二次校验
	 * @param mobile
	 * @param password
	 * @param otherInfor
	 */
	static public void saveUserInfor (String mobile,String password,JSONObject otherInfor){
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", mobile);
		map.put("password", password);
		// optString turns a missing field into an empty string, so every listed key is always
		// written.
		map.put("userId", otherInfor.optString("userId"));	//保存userId
		map.put("userName", otherInfor.optString("userName"));
		map.put("encryptRandom", otherInfor.optString("encryptRandom"));
		map.put("userRealName", otherInfor.optString("userRealName"));	//保存用户真实姓名
		map.put("enterpriseName",otherInfor.optString("enterpriseName"));
		map.put("menu",otherInfor.optString("menu"));
		map.put("companyPoint",otherInfor.optString("companyPoint"));
		map.put("perfectType",otherInfor.optString("perfectType"));
		map.put("enterpriseId",otherInfor.optString("enterpriseId"));
		map.put("canSign", otherInfor.optString("canSign"));
		
		SharedPreferences pref = MainApplication.getContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// All keys go into one editor and are committed together before the login flag is set.
		for (String key : map.keySet()) {
			editor.putString(key, map.get(key));
		}
		editor.commit();
		MainApplication.setLogin(true);
	}
	
	public static boolean isRunningForeground (Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
	    // Looks only at the top activity of the most recent task.
	    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
	    String currentPackageName = cn.getPackageName();
	    if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName()))
	    {
	        return true ;
	    }

	    return false ;
	}
	
	/**
	 * 浮点数保留两位
	 * @param value
	 * @return
	 */
	 public static String floatChange(String value){
		 DecimalFormat fnum;
		 // Empty input is returned as it is; anything else is parsed as a float and printed with
		 // two decimals, e.g. "5" gives "5.00" and ".5" gives "0.50", while non-numeric text
		 // throws NumberFormatException.
		 if(!"".equals(value)){
			 Float floatValue = Float.parseFloat(value);
			 fnum = new DecimalFormat("##0.00"); 
			 value = fnum.format(floatValue);
		 }
		 return value;
	 }

	public static String getJson(Context mContext, String fileName) {
		StringBuilder sb = new StringBuilder();
		AssetManager am = mContext.getAssets();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open(fileName)));
			String next = "";
			while (null != (next = br.readLine())) {
				// Lines are joined without separators, so line breaks in the asset are dropped.
				sb.append(next);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			// 若加载json文件错误时要释放StringBuilder
			sb.delete(0, sb.length());
		}
		// After a read error the builder has been emptied, so the result is the empty string.
		return sb.toString().trim();
	}
}
