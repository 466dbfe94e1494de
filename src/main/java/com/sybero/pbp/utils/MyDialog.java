/*
 * Builds a title-less Dialog from the dialog_my layout. Builder collects a title, a message, and
 * the text and listener of two buttons, and create sets the layout and binds them. A blank title
 * hides the title view. A button click calls that button's listener with the dialog and then
 * dismisses it, so the listener need not close it.
 */
package com.sybero.pbp.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sybero.pbp.R;

/**
 * The app's alert dialog: a title, a message and a left and a right button.
 * A button is shown only when a listener was given for it.
 */
public class MyDialog extends Dialog {

	/**
	 * Private, so dialogs are made only through Builder.create.
	 */
	private MyDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String message;
		private String leftText;
		private String rightText;
		private DialogInterface.OnClickListener leftListener;
		private DialogInterface.OnClickListener rightListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setLeftText(int textId, DialogInterface.OnClickListener listener) {
			// Resolves the string resource with the builder's context, then stores it as the
			// String overload does.
			return setLeftText(context.getString(textId), listener);
		}

		public Builder setLeftText(String text, DialogInterface.OnClickListener listener) {
			this.leftText = text;
			this.leftListener = listener;
			return this;
		}

		public Builder setRightText(int textId, DialogInterface.OnClickListener listener) {
			return setRightText(context.getString(textId), listener);
		}

		public Builder setRightText(String text, DialogInterface.OnClickListener listener) {
			this.rightText = text;
			this.rightListener = listener;
			return this;
		}

		public MyDialog create() {
			MyDialog dialog = new MyDialog(context);
			// Must come before setContentView, because a window feature cannot be requested once
			// content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_my);

			TextView vTitle = (TextView) dialog.findViewById(R.id.my_dialog_title);
			if (CommonUtils.isNotBlank(title)) {
				vTitle.setText(title);
			} else {
				vTitle.setVisibility(View.GONE);
			}
			((TextView) dialog.findViewById(R.id.my_dialog_message)).setText(message);

			// The left button passes BUTTON_POSITIVE and the right BUTTON_NEGATIVE as the which
			// argument, so one listener can serve both.
			bindButton(dialog, R.id.my_dialog_left, leftText, leftListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, R.id.my_dialog_right, rightText, rightListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * the listener is told first, then the dialog is dismissed
		 */
		private void bindButton(final MyDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			TextView button = (TextView) dialog.findViewById(id);
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
					dialog.dismiss();
				}
			});
		}
	}
}
