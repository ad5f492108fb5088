/*
 * Static helpers that start view animations. One plays a rotation loaded from an XML animation
 * resource. The other shakes a view sideways using keyframes on its horizontal translation.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ralvalor.safeclient.certcreation.R;

/** * @Description 动画工具类
 */
public class AnimUtil {

    /**
     * 旋转动画
     */
    public static void rotate(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.rotate));
    }

    /**
     * 震动动画
     * @param v
     */
    public static void nope(View v) {
        // The shake amplitude comes from a dimension resource, converted to whole pixels.
        int moveDis = v.getResources().getDimensionPixelOffset(R.dimen.dp4);
        // Keyframes alternate left and right at fractions 0.10 through 0.90, 0.16 apart, and start
        // and end at zero offset so the view finishes where it began.
        PropertyValuesHolder nope = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.10f, -moveDis),
                Keyframe.ofFloat(.26f, moveDis),
                Keyframe.ofFloat(.42f, -moveDis),
                Keyframe.ofFloat(.58f, moveDis),
                Keyframe.ofFloat(.74f, -moveDis),
                Keyframe.ofFloat(.90f, moveDis),
                Keyframe.ofFloat(1f, 0f));
        // Over 500 ms, each 0.16 step takes about 80 ms.
        ObjectAnimator.ofPropertyValuesHolder(v, nope).setDuration(500).start();
    }
}
