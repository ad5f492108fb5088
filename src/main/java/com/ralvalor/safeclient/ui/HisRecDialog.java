/*
 * Shows a dialog with one line of text and a back button that cancels it. Text set at any time is
 * kept and appears once the view exists.
 */
package com.ralvalor.safeclient.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvalor.safeclient.R;

public class HisRecDialog extends Dialog{
	Context context;
	TextView dialog_text = null;
	Button dialog_btn_back = null;
	/**
	 * Pending text, kept so that onCreate can apply a value set before the first show().
	 */
	String text;
	
	public HisRecDialog(Context context) {
		super(context);
		this.context = context;
	}

	public HisRecDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_his_rec);
		
		// Views exist only after onCreate, which runs on the first show(); setMessage applies a text set earlier.
		dialog_text = findViewById(R.id.dialog_text);
		setMessage();
		
		dialog_btn_back = findViewById(R.id.dialog_button_back);
		dialog_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses cancel() rather than dismiss(), so any cancel listener runs before the
				// dialog closes.
				cancel();
			}
		});
	}
	
	public void setMessage(){
		// Before onCreate the view is null, so the text waits in the field.
		if (null == dialog_text) {
			return;
		}
		dialog_text.setText(text);
	}
	/**
	 * 设置text内容
	 * @param text
	 */
	public void setText(String text){
		this.text = text;
		setMessage();
	}
}
