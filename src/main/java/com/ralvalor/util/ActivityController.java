/*
 * Keeps one shared list of identification screens. Screens add and remove themselves, and
 * finishOcrActivities finishes every listed screen and then empties the list.
 */
package com.ralvalor.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The open screens of the identification steps, closed together when an application ends. */
public class ActivityController {
    private static final ActivityController INSTANCE = new ActivityController();
    private final List<Activity> ocrActivities = new ArrayList<>();

    public static ActivityController getInstance() {
        return INSTANCE;
    }

    public void addOcrActivity(Activity activity) {
        ocrActivities.add(activity);
    }

    public void removeOcrActivity(Activity activity) {
        ocrActivities.remove(activity);
    }

    public void finishOcrActivities() {
        // Iterates over a copy, so removeOcrActivity calls made while screens finish do not change
        // the list being looped over.
        for (Activity activity : new ArrayList<>(ocrActivities)) {
            activity.finish();
        }
        ocrActivities.clear();
    }
}
