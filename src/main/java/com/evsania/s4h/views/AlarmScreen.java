/*
 * Controller for the alarm screen that shows progress of an ongoing alarm reported by the service.
 * On activation it subscribes to step events, reveals the sections for the steps the current alarm
 * plans, then replays the steps already executed so the view catches up. setAlarmStep turns each
 * step into indicator updates on AlarmView, and onAlarmCancel asks the service to stop the alarm.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.annimon.stream.Stream;
import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveServiceConnection;
import com.evsania.s4h.service.EvsaniaServiceInterface;

public final class AlarmScreen<ContextType extends HaveAndroidContext & HaveServiceConnection>
        extends BasicViewController<ContextType, AlarmView>
        implements AlarmViewControllerInterface {

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    protected AlarmView spawnView() {
        return new AlarmView(this);
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);

        // Subscribing before the replay below means a step emitted in between is still delivered
        // rather than lost.
        keepSubscribedWhileActive(service().alarmStepEvent(), this::setAlarmStep);
        context().service().currentAlarmStepsToBeDone()
                .ifPresent(steps -> {
                    // Message alarms also show the GPS section, because the message carries the
                    // position. A call-only alarm shows just the call section, and an empty
                    // Optional reveals nothing.
                    switch (steps) {
                        case MessageAndCall:
                            view().showGPS();
                            view().showMessage();
                            view().showCall();
                            break;
                        case OnlyMessage:
                            view().showGPS();
                            view().showMessage();
                            break;
                        case OnlyCall:
                            view().showCall();
                            break;
                    }
                });

        // Past steps are applied in list order, so for an indicator touched twice the later step's
        // state is the one left showing.
        Stream.of(service().executedAlarmSteps()).forEach(this::setAlarmStep);
    }


    @Override
    public void onAlarmCancel() {
        context().service().alarmStop();
    }

    public EvsaniaServiceInterface service() {
        return context().service();
    }

    final void setAlarmStep(EvsaniaServiceInterface.AlarmStep alarmStep) {
        // A null step is ignored, and a step with no case here leaves the view unchanged.
        if (alarmStep != null) {
            switch (alarmStep) {
                case WaitingForPosition:
                    view().showGpsSending();
                    break;
                case OldPositionUsed:
                case NewPositionUsed:
                    view().showMessageSending();
                    break;
                case NoPositionFound:
                    view().showGPSNotFound();
                    break;
                // Either an HTTP success or an SMS sent with position marks both the message and
                // GPS as sent.
                case SendingPositionHttpSucceed:
                case SentPositionSms:
                    view().showMessageSent();
                    view().showGpsSent();
                    break;
                // For example, an SMS sent without a position marks the message as sent but the
                // GPS as not found.
                case SentSmsWithoutPosition:
                    view().showMessageSent();
                    view().showGPSNotFound();
                    break;
                case SendingHttpWithoutPosition:
                    view().showMessageSending();
                    view().showGPSNotFound();
                    break;
                // A failed position-less HTTP send only marks the GPS as not found, and the
                // message indicator keeps whatever an earlier step set.
                case SendingHttpWithoutPositionFailed:
                    view().showGPSNotFound();
                    break;
                case SendingHttpWithoutPositionSucceed:
                    view().showMessageSent();
                    break;
                case Calling:
                    view().showVoiceCallInitializing();
                    break;
                // Finished is shown as the call being completed.
                case Finished:
                    view().showCallCompleted();
                    break;
            }
        }
    }
}
