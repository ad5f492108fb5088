/*
 * Keeps each screen registered with the application for its lifetime and reacts to two bus events.
 * onCreate adds the activity to MyApplication's activityList and registers a private listener
 * through OttoUtil, and onDestroy undoes both. onResume records the activity as topActivity. The
 * listener finishes the screen when a FinishActivityEvent names its class, and applies the locale
 * from a LanguageEvent. The title-bar helpers only change the visibility and click handling of
 * mLeftBtn, mTitleText and mRightBtn, so a subclass must assign those views before calling them.
 */
package com.ralvalor.safeclient.architecture;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.ottoobj.FinishActivityEvent;
import com.ralvalor.safeclient.ottoobj.LanguageEvent;
import com.ralvalor.safeclient.utils.OttoUtil;
import com.squareup.otto.Subscribe;

/**
 * Base of the app's screens: a title bar (left button goes back), the app's activity list,
 * and the finish and language events of the bus.
 */
public class BaseActivity extends Activity {
    protected ImageView mLeftBtn;
    protected ImageView mRightBtn;
    protected TextView mTitleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.myApplication.activityList.add(this);
        OttoUtil.register(busListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.myApplication.topActivity = this;
    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered before the activity leaves the list, so no bus event
        // reaches a screen that is being torn down.
        OttoUtil.unRegister(busListener);
        MyApplication.myApplication.activityList.remove(this);
        super.onDestroy();
    }

    protected void initLeftBtn() {
        mLeftBtn.setVisibility(View.VISIBLE);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void initTitleText() {
        mTitleText.setVisibility(View.VISIBLE);
    }

    protected void initRightBtn() {
        mRightBtn.setVisibility(View.INVISIBLE);
    }

    /** Otto finds only the methods a registered object's own class declares, so the base's subscribers live here. */
    private final Object busListener = new Object() {
        @Subscribe
        public void onFinishActivityEvent(FinishActivityEvent event) {
            // getClass() gives the runtime subclass, so the event must carry that subclass's fully
            // qualified name; a base class name finishes nothing.
            if (BaseActivity.this.getClass().getName().equals(event.getClassName())) {
                finish();
            }
        }

        @Subscribe
        public void onLanguageEvent(LanguageEvent event) {
            Configuration config = getResources().getConfiguration();
            config.setLocale(event.getLocale());
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            // Only recreate() rebuilds the views already shown, so they pick up the new locale.
            recreate();
        }
    };
}
