/*
 * Android screen shown while an alarm runs. It is inflated from the alarm layout, and its cancel
 * button calls the controller's onAlarmCancel. Callers report progress on three status lines (GPS,
 * message, voice) through the show methods, each of which puts a string resource into one TextView
 * via setStep. Other show methods reveal the message, GPS and call frames. The view keeps no
 * state, so its dumped closure restores nothing.
 */
package com.evsania.s4h.views;

import android.view.View;
import android.widget.TextView;

import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class AlarmView extends BasicView<AlarmViewControllerInterface> implements StatefulView<RestoreStateClosure<AlarmView>> {
    public AlarmView(AlarmViewControllerInterface controller) {
        super(controller, R.layout.view_alarm);

        // The click goes to the controller; the view does no cancel work of its own.
        ViewClickHandler.catchClick(view().findViewById(R.id.alarm_cancel_button), controller::onAlarmCancel);
    }


    /**
     * The view argument is not used, and the closure's recall is empty, so calling recallState
     * after dumpState leaves the screen unchanged.
     */
    private static RestoreStateClosure<AlarmView> dumpState(AlarmView view) {
        return new RestoreStateClosure<AlarmView>() {
            @Override
            public void recall(AlarmView view) {
                // nothing to do here
            }
        };
    }

    public RestoreStateClosure<AlarmView> dumpState() {
        return dumpState(this);
    }

    public void recallState(RestoreStateClosure<AlarmView> state) {
        state.recall(this);
    }


    public void showGpsSending() {
        setStep(R.id.alarm_gps_status, R.string.alarm_sending);
    }

    public void showVoiceCallInitializing() {
        setStep(R.id.alarm_voice_status, R.string.alarm_initializing);
    }

    public void showGpsSent() {
        setStep(R.id.alarm_gps_status, R.string.alarm_sent);
    }

    public void showMessageSent() {
        setStep(R.id.alarm_message_status, R.string.alarm_sent);
    }

    public void showCallCompleted() {
        setStep(R.id.alarm_voice_status, R.string.alarm_call_finished);
    }

    /**
     * These three methods only make frames visible; nothing in this class hides them again.
     */
    public void showMessage() {
        view().findViewById(R.id.message_frame).setVisibility(View.VISIBLE);
    }
    public void showGPS() {
        view().findViewById(R.id.gps_frame).setVisibility(View.VISIBLE);
    }
    public void showCall() {
        view().findViewById(R.id.call_frame).setVisibility(View.VISIBLE);
    }

    public void showGPSNotFound() {
        setStep(R.id.alarm_gps_status, R.string.alarm_failed);
    }

    public void showMessageSending() {
        setStep(R.id.alarm_message_status, R.string.alarm_sending);
    }

    /**
     * The TextView is looked up on every call rather than cached. Because the id is an int,
     * setText treats it as a string resource id.
     */
    private void setStep(int stepViewId, int stepStringId) {
        textView(stepViewId).setText(stepStringId);
    }

    private TextView textView(int resId) {
        return view().findViewById(resId);
    }
}
