/*
 * Checks two rules of the operation classes: a CompositeOperation ends together with the slave it
 * currently holds, and a TimerOperation runs its action before it announces its end.
 * TestSupport.idleFor lets time pass in milliseconds, so the timer's 1000 ms delay is crossed at
 * exactly 999 + 1.
 */
package com.welrotec.mdtlib.operation;

import com.evsania.s4h.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The operation rules the app rests on (TimerOperation posts to the CTHandler looper). */
@RunWith(RobolectricTestRunner.class)
public class OperationRulesTest {

    @Test
    public void compositeEndsWithItsCurrentSlaveOnly() {
        CompositeOperation composite = new CompositeOperation();
        SimpleOperation first = new SimpleOperation(), second = new SimpleOperation();
        composite.setSlave(first);
        // Setting a second slave terminates the first, and the asserts below show that this end
        // does not reach the composite.
        composite.setSlave(second);
        assertTrue("a replaced slave is terminated", first.isEnded());
        assertFalse("its end does not end the composite", composite.isEnded());
        composite.terminate();
        assertTrue("ending the composite ends its slave", second.isEnded());

        CompositeOperation other = new CompositeOperation();
        SimpleOperation slave = new SimpleOperation();
        other.setSlave(slave);
        // Here the slave ends by itself while it is still the current one, which is the case that
        // ends the composite.
        slave.terminate();
        assertTrue("a slave ending by itself ends the composite", other.isEnded());
    }

    @Test
    public void timerRunsItsActionBeforeItEnds() {
        List<String> events = new ArrayList<>();
        CompositeOperation composite = new CompositeOperation();
        SimpleOperation next = new SimpleOperation();
        TimerOperation timer = new TimerOperation(1000, () -> composite.setSlave(next));
        timer.endedEvent().subscribe(() -> events.add("ended"));
        composite.setSlave(timer);
        TestSupport.idleFor(999);
        assertFalse(timer.isEnded());
        // The 1000th millisecond fires the timer. Its action puts next into the composite before
        // the end event, so the composite already sees the timer as replaced.
        TestSupport.idleFor(1);
        // The action replaced the timer before its end was announced, so the composite goes on.
        assertTrue(timer.isEnded());
        assertFalse(composite.isEnded());
        assertFalse(next.isEnded());

        TimerOperation early = new TimerOperation(1000, () -> events.add("action"));
        // Because the timer is terminated before its delay runs out, its action never runs, so the
        // events list holds only "ended" from the first timer.
        early.terminate();
        TestSupport.idleFor(2000);
        assertEquals(List.of("ended"), events);
    }
}
