package rs.syvilix.heliprint.gui;

import java.awt.event.ComponentAdapter;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The 5-second rescan and the Swing event thread. Alone in its class (and so in its own JVM),
 * because a deadlock leaves the event thread stuck for every later test.
 */
@SpringBootTest
public class EventThreadTests {
	@Autowired
	Window window;

	@Test
	void rescanDoesNotDeadlockWithTheEventThread() throws Exception {
		// the event thread holds the tree lock past a rescan, then takes the frame's monitor
		FutureTask<Void> task = new FutureTask<>(() -> {
			synchronized (window.getTreeLock()) {
				Thread.sleep(6000);
				window.addComponentListener(new ComponentAdapter() {});
			}
			return null;
		});
		SwingUtilities.invokeLater(task);
		task.get(20, TimeUnit.SECONDS);
	}
}
