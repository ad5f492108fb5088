/*
 * Builds and shows two kinds of dialog: an MDialog with a title, two message lines and one button,
 * and a spinning loading dialog. The message dialogs inflate a layout and fill its text views,
 * then hand that view to MDialog before show(), and MDialog puts it in place when it first builds
 * its window. The loading dialog is kept in pDialog so that dismissLoadingDialog can close it
 * later.
 */
package com.ralvalor.safeclient.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralvalor.safeclient.Function;
import com.ralvalor.safeclient.R;

public class DialogWrapper {
	/**
	 * Loading dialog from the latest showLoadingDialog call; null when none has been shown or
	 * after dismissLoadingDialog.
	 */
	Dialog pDialog;
	/**
	 * Message dialog from the latest show call. Each call replaces it, and the exit button's
	 * listener reads this field at click time.
	 */
	private MDialog dialog;
	/**
	 * title+clickableMessage1+clickableMessage2
	 * 
	 * @param context
	 * @param title
	 * @param msg1
	 * @param msg2
	 * @param btnName2
	 */
	public void showTitleClickableMessage1BtnDialog(final Context context,
			String title, String msg1, String msg2, String btnName2) {
		// Delegates with left-aligned message text.
		showTitleClickableMessage1BtnDialog(context, title, msg1, msg2,
				btnName2, Gravity.LEFT);
	}

	/**
	 * title+clickableMessage1+clickableMessage2
	 * 
	 * @param context
	 * @param title
	 * @param msg1
	 * @param msg2
	 * @param btnName2
	 * @param gravity
	 */
	public void showTitleClickableMessage1BtnDialog(final Context context,
			String title, String msg1, String msg2, String btnName2, int gravity) {
		dialog = new MDialog(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_click_message, null);
		dialog.setView(view);
		TextView title_tv = view
				.findViewById(R.id.tv_title);
		title_tv.setGravity(Gravity.CENTER);
		title_tv.setText(title);
		TextView message1_tv = view
				.findViewById(R.id.tv_message1);
		message1_tv.setText(msg1);
		message1_tv.setGravity(gravity);

		TextView message2_tv = view
				.findViewById(R.id.tv_message2);
		message2_tv.setText(msg2);
		message2_tv.setGravity(gravity);
		// An empty second message is hidden with INVISIBLE, so its row still takes up space; a
		// null message is not equal to "" and stays visible.
		if ("".equals(msg2)) {
			message2_tv.setVisibility(View.INVISIBLE);
		}

		dialog.setMessageGravity(Gravity.CENTER);
		// The back key cannot cancel the dialog, but a touch outside may still close it. MDialog
		// holds these values until show() builds the window.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		// The button closes the dialog and then passes the context to Function.exitApp; a null
		// context skips that second step.
		dialog.setPositiveButton(btnName2, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (context != null) {
					Function.exitApp(context);
				}
			}

		});
		dialog.show();
	}

	/**
	 * title+clickableMessage1+clickableMessage2
	 * 
	 * @param context
	 * @param title
	 * @param msg1
	 * @param msg2
	 * @param btnName2
	 * @param listener
	 */
	public void showTitleClickableMessage1BtnDialog(final Context context,
			String title, String msg1, String msg2, String btnName2,
			OnClickListener listener) {
		// Same build as the overload above, except that message gravity is fixed to left and the
		// caller's listener handles the click. A null listener makes MDialog's positive button
		// simply dismiss.
		dialog = new MDialog(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.layout_click_message, null);
		dialog.setView(view);
		TextView title_tv = view
				.findViewById(R.id.tv_title);
		title_tv.setGravity(Gravity.CENTER);
		title_tv.setText(title);
		TextView message1_tv = view
				.findViewById(R.id.tv_message1);
		message1_tv.setText(msg1);
		message1_tv.setGravity(Gravity.LEFT);

		TextView message2_tv = view
				.findViewById(R.id.tv_message2);
		message2_tv.setText(msg2);
		message2_tv.setGravity(Gravity.LEFT);
		if ("".equals(msg2)) {
			message2_tv.setVisibility(View.INVISIBLE);
		}

		dialog.setMessageGravity(Gravity.CENTER);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setPositiveButton(btnName2, listener);
		dialog.show();
	}

	/**
	 * 显示正在加载对话框
	 * 
	 * @param context
	 *            父窗口
	 */
	public void showLoadingDialog(Context context) {
		// Inflates the progress layout and starts the rotation on the whole view before it becomes
		// the dialog content.
		View view = LayoutInflater.from(context).inflate(
				R.layout.app_progress_dialog, null);
		pDialog = new Dialog(context, R.style.progressDialog);
		// Cancelable, so the back key can close the dialog without dismissLoadingDialog, which
		// leaves pDialog set.
		pDialog.setCancelable(true);
		final Animation rotateAnimation = AnimationUtils
				.loadAnimation(context, R.anim.my_progress_dialog_rotate);
		view.startAnimation(rotateAnimation);
		pDialog.setContentView(view);
		pDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// The window type is set before show(), since a window's type must be fixed before the
		// window is added.
		pDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		pDialog.show();
	}

	/**
	 * 取消正在加载对话框
	 */
	public void dismissLoadingDialog() {
		// The null check makes repeated calls do nothing, and clearing the field lets the next
		// showLoadingDialog start fresh.
		if (null != pDialog) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

}
