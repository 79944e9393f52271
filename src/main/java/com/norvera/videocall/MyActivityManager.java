/*
 * Keeps one shared list of open activities. Screens add and remove themselves, and
 * finishAllActivity finishes every activity still listed and then empties the list.
 */
package com.norvera.videocall;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open screens, so that logout can close every one of them.
 */
public class MyActivityManager {
    private static final MyActivityManager instance = new MyActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    public static MyActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivity() {
        // Loops over a copy, so the list can change during the loop without breaking the
        // iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
