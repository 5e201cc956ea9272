package com.evsania.s4h.service;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.domain.Location;
import com.evsania.domain.PositionSending;
import com.evsania.s4h.bluetooth.BluetoothButtonManager;

import java.util.List;

/**
 * Сервисный интерфейс приложения.
 */

public interface EvsaniaServiceInterface {

    /**
     * Constants are grouped by phase in the order an alarm proceeds: start, locating, which
     * position was used, sending attempts, calling, finish.
     */
    public enum AlarmStep {
        Started,

        WaitingForPosition,

        /**
         * These three mirror SendPosition.Freshness Stored, New and NoLocation.
         */
        OldPositionUsed,
        NoPositionFound,
        NewPositionUsed,

        // Действия при попытке отправить через HTTP
        SendingPositionHttp,
        SendingPositionHttpSucceed,
        SendingPositionHttpFailed,

        /**
         * Only reached when no position was found. Sending the position has its own HTTP constants
         * above.
         */
        SendingHttpWithoutPosition,
        /**
         * SMS has no failed step here, because the SMS fallback reports success as soon as the
         * message is handed off.
         */
        SentPositionSms,

        SendingHttpWithoutPositionSucceed,
        SendingHttpWithoutPositionFailed,
        SentSmsWithoutPosition,

        Calling,
        Finished
    }

    /**
     * A periodic sending mode, holding its interval in minutes and whether sending is under way.
     */
    class Periodic {
        public Periodic(int timeInMinutes, boolean sending) {
            _minutes = timeInMinutes;
            _sending = sending;
        }

        public int minutes() {
            return _minutes;
        }

        public boolean isSending() {
            return _sending;
        }

        private int _minutes;
        private boolean _sending;
    }

    Subscription<Runnable> manualPositionSucceed();
    Subscription<Runnable> manualPositionFailed();
    PositionSending positionSending();
    Subscription<Runnable> positionSendingChanged();
    Subscription<Receiver<AlarmStep>> alarmStepEvent();
    Subscription<Receiver<EvsaniaService.BluetoothState>> bluetoothStatusChanged();
    /**
     * Empty when no alarm is in progress.
     */
    Optional<EvsaniaService.AlarmType> currentAlarmStepsToBeDone();
    /**
     * Lists the steps already passed for the current alarm, in the order they ran, for display
     * after the fact.
     */
    List<AlarmStep> executedAlarmSteps();
    boolean isAlarmActivated();
    Location lastLocation();

    /**
     * Запускает любой вид сигнала тревоги.
     */
    void alarmStart();

    /**
     * Останавливает сигнал тревоги.
     */
    void alarmStop();

    /**
     * Завершает работу сервиса.
     */
    void terminate();

    /**
     * Отправляет текущее местоположение.
     */
    void sendPosition();

    /**
     * Отменяет отправку текущего местоположения.
     */
    void cancelSendPosition();

    /**
     * Возвращает текущий режим работы периодической отправки координат, или
     * <code>Optional.empty()</code>, если периодическая отправка неактивна.
     */
    Optional<Periodic> currentPeriodic();

    /**
     * Включает/отключает, в зависимости от параметра, режим периодической отправки
     * координат на время текущей отправки координат.
     * <p>
     * Если периодической отправки в данный момент не происходит, то ничего не делает.
     */
    void stopPeriodicIfItSending(boolean sending);

    /**
     * Объект, предоставляющий возможность отложить включение тревоги.
     */
    DelayedAlarm delayedAlarm();

    /**
     * Интерфейс, дающий возможность отложить включение тревоги.
     */
    interface DelayedAlarm {
        /**
         * Возвращает, может ли быть в данный момент отложена тревога.
         * @return <code>true</code>, если тревога сейчас может быть отложена.
         */
        boolean isPossible();

        /**
         * Включает отложенный сигнал тревоги.
         */
        void enable();

        /**
         * Отключает уже включенный сигнал тревоги.
         */
        void disable();
    }

    /**
     * Empty when no Bluetooth button manager is available.
     */
    Optional<BluetoothButtonManager> bluetoothButtonManager();
}
