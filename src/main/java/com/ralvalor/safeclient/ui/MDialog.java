/*
 * Wraps an AlertDialog with a custom title, a message, up to three buttons and an optional
 * embedded view. Setters record each value in fields and return this for chaining, and nothing is
 * built until the first show(). At that point the inner Builder creates the AlertDialog, inflates
 * the layout, replays every recorded value and shows the window. After that, setters also push
 * their value straight into the live views through mBuilder, and later show() calls reshow the
 * same dialog. The dismiss and key listeners are read only during that first build.
 */
package com.ralvalor.safeclient.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvalor.safeclient.R;

public class MDialog {

	private boolean mCanceledOnTouchOutside;
	/**
	 * Defaults to true, so the dialog can be cancelled unless setCancelable(false) is called.
	 */
	private boolean mCancelable = true;
	private int mTitleResId;
	private CharSequence mTitle;
	private int mMessageResId;
	private CharSequence mMessage;
	private AlertDialog mAlertDialog;
	private Context mContext;
	private TextView mPositiveButton;
	private TextView mNegativeButton;
	private TextView mNeutralButton;
	private LinearLayout buttonLayout;
	private LinearLayout mainView;
	private View mBtnLine;
	private View mBtnLine2;
	private View mDialogView;
	/**
	 * Default message gravity; the Builder applies it even when setMessageGravity is never called.
	 */
	private int gravity = Gravity.CENTER_VERTICAL;
	/**
	 * Null until the first show(); setters check it to learn whether a live dialog exists to
	 * update.
	 */
	private Builder mBuilder;
	/**
	 * Set once the Builder has run, so later show() calls reuse mAlertDialog.
	 */
	private boolean mHasShow = false;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private OnKeyListener onKeyListener;

	public void setOnKeyListener(OnKeyListener onKeyListener) {
		this.onKeyListener = onKeyListener;
	}

	public MDialog(Context context) {
		mContext = context;
	}

	public void show() {
		// The first call builds and shows through the Builder constructor. Later calls only
		// reshow, keeping the views and settings already applied.
		if (mHasShow == false) {
			mBuilder = new Builder();
		} else {
			mAlertDialog.show();
		}
		mHasShow = true;
	}

	public MDialog setView(View view) {
		// Stored so the Builder can embed it at first show; after that it replaces the current
		// content of the body container.
		mDialogView = view;
		if (mBuilder != null) {
			mBuilder.setView(view);
		}
		return this;
	}

	public void dismiss() {
		// Acts on the AlertDialog created by the first show().
		mAlertDialog.dismiss();
	}

	public MDialog setTitle(int resId) {
		mTitleResId = resId;
		if (mBuilder != null) {
			mBuilder.setTitle(resId);
		}
		return this;
	}

	public MDialog setTitle(CharSequence title) {
		mTitle = title;
		if (mBuilder != null) {
			mBuilder.setTitle(title);
		}
		return this;
	}

	public MDialog setMessage(int resId) {
		mMessageResId = resId;
		if (mBuilder != null) {
			mBuilder.setMessage(resId);
		}
		return this;
	}

	public MDialog setMessage(CharSequence message) {
		mMessage = message;
		if (mBuilder != null) {
			mBuilder.setMessage(message);
		}
		return this;
	}

	public MDialog setMessageGravity(int gravity) {
		this.gravity = gravity;
		if (mBuilder != null) {
			mBuilder.setMessageGravity(gravity);
		}
		return this;
	}

	public MDialog setNeutralButton(String text, OnClickListener listener) {
		// Each button setter marks its button as shown and records its text and listener; a null
		// listener is stored as given.
		neutralButtonIsShow = true;
		mNeutralButtonTitle = text;
		mNeutralButtonClick = listener;
		if (mBuilder != null) {
			mBuilder.setNeutralButton(text, listener);
		}
		return this;
	}

	public MDialog setPositiveButton(String text, OnClickListener listener) {
		positiveButtonIsShow = true;
		mPositiveButtonTitle = text;
		mPositiveButtonClick = listener;
		if (mBuilder != null) {
			mBuilder.setPositiveButton(text, listener);
		}
		return this;
	}

	public MDialog setNegativeButton(String text, OnClickListener listener) {
		negativeButtonIsShow = true;
		mNegativeButtonTitle = text;
		mNegativeButtonClick = listener;
		if (mBuilder != null) {
			mBuilder.setNegativeButton(text, listener);
		}
		return this;
	}

	public MDialog setCanceledOnTouchOutside(boolean cancel) {
		mCanceledOnTouchOutside = cancel;
		if (mBuilder != null) {
			mBuilder.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
		}
		return this;
	}

	public MDialog setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		if (mBuilder != null) {
			mBuilder.setCancelable(mCancelable);
		}
		return this;
	}
	
	private DialogInterface.OnShowListener onShowListener;

	public MDialog setOnDismissListener(
			DialogInterface.OnDismissListener onDismissListener) {
		// Only recorded, like the key listener: it reaches the AlertDialog during the first build,
		// so setting it after show() does not affect the live dialog.
		mOnDismissListener = onDismissListener;
		return this;
	}

	/**
	 * Button settings that the setters record and the Builder replays; once set, a flag stays
	 * true.
	 */
	private String mPositiveButtonTitle;
	private OnClickListener mPositiveButtonClick;
	private String mNegativeButtonTitle;
	private OnClickListener mNegativeButtonClick;
	private String mNeutralButtonTitle;
	private OnClickListener mNeutralButtonClick;
	private boolean positiveButtonIsShow;
	private boolean negativeButtonIsShow;
	private boolean neutralButtonIsShow;

	/**
	 * Does the actual construction: creating one builds, fills and shows the AlertDialog in one
	 * step, and its setters write into the inflated views.
	 */
	private class Builder {
		private TextView mTitleView;
		private TextView mMessageView;
		private View contentView;

		private Builder() {
			mAlertDialog = new AlertDialog.Builder(mContext,
					R.style.Theme_Transparent).create();
			// Clearing these flags lets the window take focus and input-method focus, and the soft
			// input mode asks for the keyboard to be shown, so edit fields in an embedded view can
			// take typing.
			mAlertDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			mAlertDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			contentView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_mdialog, null);

			mAlertDialog.setView(contentView);

			mTitleView = contentView.findViewById(R.id.mDialog_title);
			mMessageView = contentView.findViewById(R.id.mDialog_message);
			mPositiveButton = contentView.findViewById(R.id.mDialog_ok);
			mNegativeButton = contentView.findViewById(R.id.mDialog_cancel);
			mNeutralButton = contentView.findViewById(R.id.mDialog_neutral);
			buttonLayout = contentView
					.findViewById(R.id.mDialog_btn_layout);
			mainView = contentView.findViewById(R.id.mDialog_view);
			mBtnLine = contentView.findViewById(R.id.mDialog_btn_line);
			mBtnLine2 = contentView.findViewById(R.id.mDialog_btn_line_2);

			// The resource title is applied first and the text title after it, so if both were set
			// the text wins; a resource id of 0 counts as unset.
			if (mTitleResId != 0) {
				setTitle(mTitleResId);
				mTitleView.setVisibility(View.VISIBLE);
			}

			if (mTitle != null) {
				setTitle(mTitle);
				mTitleView.setVisibility(View.VISIBLE);
			}

			// The message follows the same order: a message from setMessage(CharSequence)
			// overrides a resource id.
			if (mMessageResId != 0) {
				setMessage(mMessageResId);
				mMessageView.setVisibility(View.VISIBLE);
			}

			if (mMessage != null) {
				setMessage(mMessage);
				mMessageView.setVisibility(View.VISIBLE);
			}

			setMessageGravity(gravity);

			// Only buttons that were set get text, a listener and visibility; the others keep the
			// layout's own state.
			if (positiveButtonIsShow) {
				setPositiveButton(mPositiveButtonTitle, mPositiveButtonClick);
				mPositiveButton.setVisibility(View.VISIBLE);
			}

			if (negativeButtonIsShow) {
				setNegativeButton(mNegativeButtonTitle, mNegativeButtonClick);
				mNegativeButton.setVisibility(View.VISIBLE);
			}

			if (neutralButtonIsShow) {
				setNeutralButton(mNeutralButtonTitle, mNeutralButtonClick);
				mNeutralButton.setVisibility(View.VISIBLE);
				mNeutralButton
						.setBackgroundResource(R.drawable.selector_dialog_btn);
			}
			// A lone positive or lone negative button gets the single-button background, and
			// neutral gets it only when it is the only button. For example, positive alone ends
			// with bg_mdialog_one_btn.
			if (positiveButtonIsShow && (!negativeButtonIsShow)) {
				mPositiveButton
						.setBackgroundResource(R.drawable.bg_mdialog_one_btn);
			}
			if (negativeButtonIsShow && (!positiveButtonIsShow)) {
				mNegativeButton
						.setBackgroundResource(R.drawable.bg_mdialog_one_btn);
			}
			if (neutralButtonIsShow && (!positiveButtonIsShow)
					&& (!negativeButtonIsShow)) {
				mNeutralButton
						.setBackgroundResource(R.drawable.bg_mdialog_one_btn);
			}

			// Dividers: positive and negative together show mBtnLine, and adding neutral also
			// shows mBtnLine2; neutral with only one of them shows no divider.
			if (negativeButtonIsShow && positiveButtonIsShow) {
				mBtnLine.setVisibility(View.VISIBLE);
			}
			if (negativeButtonIsShow && positiveButtonIsShow && neutralButtonIsShow) {
				mBtnLine.setVisibility(View.VISIBLE);
				mBtnLine2.setVisibility(View.VISIBLE);
			}
			// The button row appears once at least one button has been set.
			if (negativeButtonIsShow || positiveButtonIsShow || neutralButtonIsShow) {
				buttonLayout.setVisibility(View.VISIBLE);
			}
			// The caller's view replaces whatever the body container holds.
			if (mDialogView != null) {
				setView(mDialogView);
			}

			// Listeners and cancel flags are applied before show(), so they hold from the first
			// display.
			mAlertDialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
			if (mOnDismissListener != null) {
				mAlertDialog.setOnDismissListener(mOnDismissListener);
			}
			if(onKeyListener != null){
				mAlertDialog.setOnKeyListener(onKeyListener);
			}
			if(onShowListener != null){
				mAlertDialog.setOnShowListener(onShowListener);
			}
			mAlertDialog.setCancelable(mCancelable);
			// The window type must be set before show() adds the window.
			mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mAlertDialog.show();
			// 调整布局
			final Window window = mAlertDialog.getWindow();
			// Width and dim are changed on the live window attributes after show(). The width
			// comes from the base_308 dimension, and a dimAmount of 0.65 on the 0-to-1 scale
			// darkens what lies behind.
			final WindowManager.LayoutParams lp = window.getAttributes();
			Resources resources = mContext.getApplicationContext().getResources();
			lp.width = resources.getDimensionPixelOffset(R.dimen.base_308);
			lp.dimAmount = 0.65f;
			window.setAttributes(lp);
		}

		public void setTitle(int resId) {
			mTitleView.setText(resId);
		}

		public void setTitle(CharSequence title) {
			mTitleView.setText(title);
		}

		public void setMessage(int resId) {
			mMessageView.setText(resId);
		}

		public void setMessage(CharSequence message) {
			mMessageView.setText(message);
		}

		public void setMessageGravity(int gravity) {
			mMessageView.setGravity(gravity);
		}

		public void setPositiveButton(String text, OnClickListener listener) {
			mPositiveButton.setText(text);
			// A null listener falls back to dismissing the dialog; the negative and neutral
			// buttons have no such fallback.
			if (listener == null) {
				mPositiveButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
			} else {
				mPositiveButton.setOnClickListener(listener);
			}
		}

		public void setNegativeButton(String text, OnClickListener listener) {
			mNegativeButton.setText(text);
			mNegativeButton.setOnClickListener(listener);
		}

		public void setNeutralButton(String text, OnClickListener listener) {
			mNeutralButton.setText(text);
			mNeutralButton.setOnClickListener(listener);
		}

		public void setView(View view) {
			// Clears the container first, so calling setView again swaps the view in place of
			// stacking it.
			mainView.removeAllViews();
			mainView.addView(view);
		}

		public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			mAlertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		}

		public void setCancelable(boolean cancelable) {
			mAlertDialog.setCancelable(cancelable);
		}
	}
}
