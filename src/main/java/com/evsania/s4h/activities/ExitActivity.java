package com.evsania.s4h.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evsania.s4h.service.EvsaniaService;

/**
 * Ends the application: the main service is stopped and the app's task is cleared. The activity
 * itself only serves to clear the task and finishes as soon as it is created.
 */
public class ExitActivity extends Activity {

    /**
     * Stops EvsaniaService, then starts this activity in a cleared task, which finishes every
     * other activity of the app before this one removes the task.
     */
    public static void exitApplication(Context context) {
        // The service is stopped first, because clearing the task ends only the activities and
        // would leave the service running.
        context.stopService(new Intent(context, EvsaniaService.class));

        Intent intent = new Intent(context, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finishAndRemoveTask also removes the task from the recents list, so no empty task of the
        // app stays behind.
        finishAndRemoveTask();
    }
}
