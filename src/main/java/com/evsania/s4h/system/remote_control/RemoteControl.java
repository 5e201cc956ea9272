/*
 * Applies remote configuration messages to device settings and triggers remote actions. The
 * constructor registers one handler per feature code with a builder. A setting handler gets a
 * setter and a getter on the settings objects, and an action handler gets a call into the context.
 * processIncomingMessage drops a fixed prefix and then walks the text. For each feature code it
 * finds, it passes the text between the code and the next '#' to the matching handler, then skips
 * past the following '&'. The CONF action sends the context a map of feature values produced by
 * the builder.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;
import com.evsania.push.firebase.EvsaniaRemoteMessage;
import com.evsania.s4h.configuration.LimitedInt;
import com.evsania.s4h.configuration.ValueLimitedBySet;
import com.evsania.s4h.dispatch.MandownSettings;
import com.evsania.s4h.dispatch.PositionSenderSettings;
import com.evsania.s4h.dispatch.SettingsManager;

import java.util.List;
import java.util.Map;

public final class RemoteControl {

    private final RemoteControlContext mContext;
    /**
     * Handlers in registration order; the parser takes the first one whose code the remaining text
     * starts with.
     */
    final List<RemoteMessageHandler<?>> _handlers;
    /**
     * Called anew on each dumpConfig to build the feature-to-value map sent to the context.
     */
    private final Supplier<Map<Feature, String>> _configDump;

    public RemoteControl(RemoteControlContext context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        mContext = context;

        SettingsManager sm = context.settings();

        MandownSettings mandown = sm.mandownSettings();
        LimitedInt mandownSensitivity = mandown.mandownSensitivity();

        PositionSenderSettings positionSender = sm.positionSenderSettings();
        ValueLimitedBySet<Integer, Integer> trackingIntervalInMinutes = positionSender.trackingMinutesInterval();

        LimitedInt hotkeyPresses = sm.hotkeyPresses();

        // The builder calls this with each change it reports, and it forwards feature, old value
        // and new value to the context as a confirmation.
        RemoteControlHandlersBuilder builder = new RemoteControlHandlersBuilder(change ->
                mContext.sendValueSetConfirmation(change.feature(), change.originalValue(), change.newValue())
        );
        builder.string(Feature.ALNO, sm::setAlarmCallNumber, sm::alarmCallNumber);
        builder.string(Feature.VMNO, sm::setVoiceMemoNumber, sm::voiceMemoNumber);
        builder.string(Feature.LANO, sm::setActivityNumber, sm::activityNumber);
        builder.bool(Feature.MDFE, mandown::setMandownEnabled, mandown::isMandownEnabled);
        builder.integer(Feature.MDSL, mandownSensitivity::set, mandownSensitivity::get);
        builder.bool(Feature.NMFE, mandown::setNonMovementEnabled, mandown::nonMovementEnabled);
        builder.integer(Feature.NMTS, mandown::setNonMovementTime, mandown::nonMovementTime);
        builder.string(Feature.ALSE, sm::setAlarmServerAddress, sm::alarmServerAddress);
        builder.string(Feature.ALSC, sm::setAlarmServerScript, sm::alarmServerScript);
        builder.string(Feature.ALPO, sm::setAlarmServerPort, sm::alarmServerPort);
        builder.bool(Feature.SKFE, mandown::setShakeEnabled, mandown::shakeEnabled);
        builder.integer(Feature.SFST, mandown::setShakeSensitivity, mandown::shakeSensitivity);
        builder.integer(Feature.SFSL, mandown::setShakeTime, mandown::shakeTime);
        // GPSF holds the inverse of the position sender's sending flag
        builder.bool(Feature.GPSF, status -> positionSender.setSend(!status), () -> !positionSender.isSending());
        builder.bool(Feature.TKFE, positionSender::setSend, positionSender::isSending);
        builder.integer(Feature.TKFT, trackingIntervalInMinutes::setClosestElement, trackingIntervalInMinutes::value);
        builder.string(Feature.SMNO, sm::setAlarmSmsNumber, sm::alarmSmsNumber);
        // VCNO uses the same setter and getter as ALNO, so both codes read and write the alarm
        // call number.
        builder.string(Feature.VCNO, sm::setAlarmCallNumber, sm::alarmCallNumber);
        builder.string(Feature.LISE, sm::setLicenseServerAddress, sm::licenseServerAddress);
        builder.string(Feature.LISC, sm::setLicenseServerScript, sm::licenseServerScript);
        builder.string(Feature.LIPO, sm::setLicenseServerPort, sm::licenseServerPort);
        builder.bool(Feature.LSFE, sm::setLoudspeakerEnabled, sm::loudspeakerEnabled);
        builder.integer(Feature.LSFT, sm::setLoudspeakerDelay, sm::loudspeakerDelay);
        builder.bool(Feature.MVFE, sm::setMapVisibility, sm::mapVisibility);
        builder.bool(Feature.VBFE, sm::setVibrationEnabled, sm::vibrationEnabled);
        builder.bool(Feature.ASFE, sm::setAutostartEnabled, sm::isAutostartEnabled);
        builder.string(Feature.SAMP, sm::setPinAdvancedMenu, sm::pinAdvancedMenu);
        builder.string(Feature.SUAP, sm::setUserPin, sm::userPin);
        builder.bool(Feature.NTFE, sm::setNotificationsEnabled, sm::notificationsEnabled);
        builder.integer(Feature.DAAT, hotkeyPresses::set, hotkeyPresses::get);
        builder.bool(Feature.DAPB, sm::setHotkeyEnabled, sm::hotkeyEnabled);
        builder.bool(Feature.ASUF, sm::setSmsFallbackEnabled, sm::isSmsFallbackEnabled);
        builder.action(Feature.EXAP, mContext::closeApp);
        builder.action(Feature.EXVP, mContext::startVerification);
        builder.action(Feature.CCMP, mContext::sendPosition);
        builder.action(Feature.CCAC, mContext::startAlarm);
        // The method reference is only invoked when a CONF message is handled, which happens after
        // the constructor has assigned _configDump.
        builder.action(Feature.CONF, this::dumpConfig);

        _handlers = builder.handlers();
        _configDump = builder.configDump();
    }

    final void dumpConfig() {
        mContext.sendConfigDump(_configDump.get());
    }

    /**
     * Messages without the exact "ANDG24Set," prefix are ignored. For example,
     * "ANDG24Set,ALNO123#&MDFE1#" leaves "ALNO123#&MDFE1#". ALNO gets "123", the text after the
     * '&' is "MDFE1#", MDFE gets "1", and with no further '&' the text becomes empty.
     */
    public void processIncomingMessage(EvsaniaRemoteMessage remoteMessage) {
        final String message = remoteMessage.messageString();
        if (!message.startsWith("ANDG24Set,")) return;

        // Holds the unparsed text as a cursor that consumeArg moves forward; it reads _handlers
        // from the enclosing instance.
        class Parser {
            private String remaining;

            public Parser(String remaining) {
                this.remaining = remaining;
            }

            public boolean haveMore() {
                return remaining.length() > 0;
            }

            /**
             * Matches by prefix only, so the code must sit at the very start of the remaining
             * text.
             */
            public Optional<RemoteMessageHandler<?>> findHandler() {
                return Stream.of(_handlers)
                        .filter(handler -> remaining.startsWith(handler.code()))
                        .findFirst();
            }

            /**
             * ALNO's key length serves as the code length for every feature, and all keys here
             * have four characters. A '#' right after the code, as in "MDFE#", counts as an
             * argument and yields an empty string.
             */
            public boolean hasArg() {
                return remaining.indexOf('#') >= Feature.ALNO.key().length();
            }

            public String consumeArg() {
                // The argument ends at the first '#', so a value can never contain '#'.
                String result = remaining.substring(Feature.ALNO.key().length(), remaining.indexOf('#'));
                int next = remaining.indexOf('&', remaining.indexOf('#'));
                // Skipping to just past the first '&' after the '#' moves on to the next feature,
                // so an '&' inside the value is kept in it. Without an '&' the rest is dropped,
                // which ends the loop.
                remaining = next == -1 ? "" : remaining.substring(next + 1);
                return result;
            }
        }

        // The prefix is a fixed string, so its length gives the start of the first feature code.
        Parser parser = new Parser(message.substring("ANDG24Set,".length()));
        // Each handler runs before the next feature is parsed, so features handled before a
        // stopping point below stay applied.
        while (parser.haveMore()) {
            Optional<RemoteMessageHandler<?>> handler = parser.findHandler();
            if (!handler.isPresent()) {
                // Stop at the first unrecognized feature
                return;
            }
            if (!parser.hasArg()) {
                // Stop at the first feature without a terminated argument
                return;
            }
            handler.get().handle(parser.consumeArg());
        }
    }

    /**
     * Remote feature codes; each key is the same text as its constant's name.
     */
    public enum Feature {
        ALNO("ALNO"),
        VMNO("VMNO"),
        LANO("LANO"),
        MDFE("MDFE"),
        MDSL("MDSL"),
        NMFE("NMFE"),
        NMTS("NMTS"),
        ALSE("ALSE"),
        ALSC("ALSC"),
        ALPO("ALPO"),
        SKFE("SKFE"),
        SFST("SFST"),
        SFSL("SFSL"),
        GPSF("GPSF"),
        TKFE("TKFE"),
        TKFT("TKFT"),
        SMNO("SMNO"),
        VCNO("VCNO"),
        LISE("LISE"),
        LISC("LISC"),
        LIPO("LIPO"),
        LSFE("LSFE"),
        LSFT("LSFT"),
        MVFE("MVFE"),
        VBFE("VBFE"),
        ASFE("ASFE"),
        SAMP("SAMP"),
        SUAP("SUAP"),
        NTFE("NTFE"),
        DAAT("DAAT"),
        DAPB("DAPB"),
        ASUF("ASUF"),
        EXAP("EXAP"),
        EXVP("EXVP"),
        CCMP("CCMP"),
        CCAC("CCAC"),
        CONF("CONF");

        private final String _key;

        Feature(String key) {
            _key = key;
        }

        public String key() {
            return _key;
        }
    }
}
