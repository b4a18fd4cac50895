/*
 * Checks DevBaseReceiver.start() as a blocking wait for DevBase's reply broadcast. A reply whose
 * res is _DEVB_OK makes it return "1", and a reply sent before the wait begins still counts. With
 * no reply, it returns "-1" after sixty seconds of main-looper time.
 */
package com.dialog.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevBaseReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Runs start() off the main thread, as the app does, and waits until it blocks. */
    CompletableFuture<String> start(DevBaseReceiver receiver) throws InterruptedException {
        CompletableFuture<String> answer = new CompletableFuture<>();
        // start() blocks, so it runs on its own thread and its result completes the future.
        Thread caller = new Thread(() -> answer.complete(receiver.start()));
        caller.start();
        // Polls every 5 ms until the caller is parked, so the broadcast that follows reaches a
        // caller that is already waiting.
        while (caller.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return answer;
    }

    @Test
    public void startReturnsTheResOfDevBasesReply() throws Exception {
        CompletableFuture<String> answer = start(new DevBaseReceiver(app));
        app.sendBroadcast(new Intent(DevBaseConstants.DEVB_INTENT_ACTION).putExtra("res", DevBaseConstants._DEVB_OK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", answer.get());
    }

    @Test
    public void aReplyBeforeTheWaitIsNotLost() throws Exception {
        DevBaseReceiver receiver = new DevBaseReceiver(app);
        app.sendBroadcast(new Intent(DevBaseConstants.DEVB_INTENT_ACTION).putExtra("res", DevBaseConstants._DEVB_OK));
        shadowOf(Looper.getMainLooper()).idle();
        // The five-second bound makes a lost early reply fail the test quickly instead of hanging
        // until start gives up.
        assertEquals("1", CompletableFuture.supplyAsync(receiver::start).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void startReturnsAFatalErrorWhenNoReplyComesInTime() throws Exception {
        CompletableFuture<String> answer = start(new DevBaseReceiver(app));
        // idleFor moves the looper's clock forward. 59 seconds is not yet enough; one more second
        // reaches the limit and start returns "-1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(false, answer.isDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("-1", answer.get());
    }
}
