package com.welrotec.mdtlib.operation;

/**
 * Operation driven by one current slave operation at a time. It ends when its current slave
 * ends by itself; ending it terminates the current slave.
 */
public class CompositeOperation extends SimpleOperation {
    /**
     * The current slave and the listener subscribed to its endedEvent; both are set together and
     * both are null together.
     */
    private Operation _slave;
    private Runnable _slaveEndedListener;

    public CompositeOperation() {
        // Subscribed here, before any subclass listener, so the slave ends before subclass
        // cleanup runs.
        selfEndedEvent().subscribe(new Runnable() {
            @Override
            public void run() {
                dropSlave();
            }
        });
    }

    /**
     * Makes the given operation the current slave. The previous one is detached first and then
     * terminated, which does not end this operation. Null leaves no slave. A slave set on an
     * ended composite is terminated at once; a slave that has already ended ends the composite.
     */
    protected void setSlave(Operation orNull) {
        if (isEnded()) {
            if (orNull != null) {
                orNull.terminate();
            }
            return;
        }
        // Setting the current slave again does nothing. Without this check it would be detached
        // and then terminated as its own predecessor, which would end this composite.
        if (orNull != null && orNull == _slave) {
            return;
        }
        Operation previous = detachSlave();
        // The new slave is in place before the previous one is terminated, so listeners of the
        // previous slave that set a slave themselves are not overwritten afterwards.
        if (orNull != null) {
            _slave = orNull;
            _slaveEndedListener = createSlaveEndedListener(orNull);
            orNull.endedEvent().subscribe(_slaveEndedListener);
        }
        if (previous != null) {
            previous.terminate();
        }
        // A slave that has already ended never fires endedEvent again, so the composite ends here
        // instead. This runs only after the previous slave has been terminated.
        if (orNull != null && orNull.isEnded()) {
            onSlaveEnded(orNull);
        }
    }

    private Runnable createSlaveEndedListener(final Operation slave) {
        return new Runnable() {
            @Override
            public void run() {
                onSlaveEnded(slave);
            }
        };
    }

    /**
     * A slave that is no longer current (replaced while its end was being announced) is ignored.
     */
    private void onSlaveEnded(Operation slave) {
        if (_slave == slave) {
            // Detached before terminate(), so the self-ended cleanup finds no slave to terminate.
            detachSlave();
            terminate();
        }
    }

    private void dropSlave() {
        Operation slave = detachSlave();
        if (slave != null) {
            slave.terminate();
        }
    }

    /**
     * Stops listening to the current slave and leaves no slave; the slave itself keeps running.
     *
     * @return the detached slave, or null.
     */
    private Operation detachSlave() {
        Operation slave = _slave;
        if (slave != null) {
            // After this, a later end of the detached slave can no longer end this composite.
            slave.endedEvent().unsubscribe(_slaveEndedListener);
            _slave = null;
            _slaveEndedListener = null;
        }
        return slave;
    }
}
