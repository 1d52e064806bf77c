package com.pelvaro.vpn.commandprocessor;

import static org.junit.Assert.assertSame;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.UDPPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Results of the tasks a stage hands out (the gateway DNS look-ups) go on to the next stage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SISOCommandProcessorTest {

    @Test
    public void aFailedTaskDoesNotStopTheResultsOfLaterTasks() throws Exception {
        final BlockingQueue<Command> out = new LinkedBlockingQueue<Command>();
        // Two threads: the completion loop holds one, so the tasks run one after the other.
        SISOCommandProcessor stage = new SISOCommandProcessor(null, Executors.newFixedThreadPool(2));
        stage.attach1(new PushStage() {
            @Override
            public void putA(Command cmd) {
                out.add(cmd);
            }
        });
        stage.activate();
        final UDPPacket answer = new UDPPacket();
        answer.setOutport(1);
        try {
            stage.processTask(new Callable<Command>() {
                @Override
                public Command call() {
                    throw new IllegalStateException("look-up failed");
                }
            });
            stage.processTask(new Callable<Command>() {
                @Override
                public Command call() {
                    return answer;
                }
            });
            assertSame(answer, out.poll(10, TimeUnit.SECONDS));
        } finally {
            stage.shutDown();
        }
    }
}
