/*
 * Tests the ElraZo singleton logger. Its init methods pick the log file path. log queues
 * timestamped messages, which a writer thread later appends to the file and hands to registered
 * ILogConsumer objects, while a bounded display queue keeps recent shown entries. Before each test
 * the private static m_oInstance is cleared by reflection, so getInstance builds a fresh logger.
 * Because writing happens later on another thread, file checks poll through waitForLine.
 * LogMessage is an inner class, so instances are made with m_oLogger.new.
 */
package elraZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import elraZo.ElraZo.LogMessage;
import elraZo.ElraZo.LogMessageStyle;
import elraZo.ElraZo.LogMessageType;

@RunWith(RobolectricTestRunner.class)
public class ElraZoTest {

	/**
	 * Matches the timestamp prefix: three dot-separated two-digit fields, a space, a one- or
	 * two-digit hour, minutes, seconds, three-digit milliseconds and a trailing space.
	 */
	private static final String TIME = "\\d\\d\\.\\d\\d\\.\\d\\d \\d{1,2}:\\d\\d:\\d\\d:\\d{3} ";

	@Rule
	public TemporaryFolder m_oTemp = new TemporaryFolder();

	private ElraZo m_oLogger;
	private File m_oLogFile;

	/** Collects what a consumer receives on the writer thread. */
	static class Consumer implements ILogConsumer {
		/**
		 * Copy-on-write because the writer thread adds entries while the test thread reads them.
		 */
		final List<LogMessage> m_lstMessages = new CopyOnWriteArrayList<LogMessage>();

		@Override
		public void writeMessage(LogMessage oMessage) {
			m_lstMessages.add(oMessage);
		}
	}

	@Before
	public void clearSingleton() throws Exception {
		// Without nulling the static field, getInstance would return the logger an earlier test
		// already initialized.
		Field l_oInstance = ElraZo.class.getDeclaredField("m_oInstance");
		l_oInstance.setAccessible(true);
		l_oInstance.set(null, null);
		m_oLogger = ElraZo.getInstance();
	}

	private void initInTemp() {
		m_oLogger.init(m_oTemp.getRoot().getPath(), "test.log");
		m_oLogFile = new File(m_oTemp.getRoot(), "test.log");
	}

	/** Waits until the writer thread has written a line ending with sEnd. */
	private String[] waitForLine(String sEnd) throws Exception {
		// Up to 100 tries 50 ms apart, about 5 s; requiring the newline means a half-written line
		// never matches.
		for (int i = 0; i < 100; i++) {
			if (m_oLogFile.exists()) {
				String l_sText = new String(Files.readAllBytes(m_oLogFile.toPath()), StandardCharsets.UTF_8);
				if (l_sText.contains(sEnd + "\n")) {
					return l_sText.split("\n");
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("never written: " + sEnd);
	}

	@Test
	public void initPutsTheFileWhereItSays() throws Exception {
		m_oLogger.init();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AndroidApplicationLog.txt").getPath(), m_oLogger.getLogFilePath());

		clearSingleton();
		initInTemp();
		// A second init on an initialized logger is ignored, so the path stays at test.log.
		m_oLogger.init(m_oTemp.getRoot().getPath(), "other.log");
		assertEquals(m_oLogFile.getPath(), m_oLogger.getLogFilePath());

		Context l_oContext = RuntimeEnvironment.getApplication();
		clearSingleton();
		// With true the file goes into the app's first external files dir.
		m_oLogger.init(l_oContext, "app.log", true);
		assertEquals(new File(l_oContext.getExternalFilesDirs("")[0], "app.log").getPath(), m_oLogger.getLogFilePath());

		clearSingleton();
		// A null name with false falls back to the same default as the no-argument init.
		m_oLogger.init(l_oContext, null, false);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "AndroidApplicationLog.txt").getPath(), m_oLogger.getLogFilePath());

		// no app external files dir available: the external storage root is used
		clearSingleton();
		m_oLogger.init(new ContextWrapper(l_oContext) {
			@Override
			public File[] getExternalFilesDirs(String sType) {
				return new File[] { null };
			}
		}, "app.log", true);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "app.log").getPath(), m_oLogger.getLogFilePath());

		// a file that cannot be opened leaves the logger uninitialized, so nothing is queued
		clearSingleton();
		m_oLogger.init(new File(m_oTemp.getRoot(), "missing").getPath(), "test.log");
		m_oLogger.log("lost");
		assertEquals(0, m_oLogger.getMessageQueue().length);
	}

	@Test
	public void logAppendsTimestampedLinesInOrderAfterInit() throws Exception {
		// Logged before init, so it must not reach the file; the count of 4 below proves it was
		// dropped.
		m_oLogger.log("too early");
		initInTemp();
		m_oLogger.log("first");
		// The false argument still writes to the file; the consumer and queue tests show it only
		// hides the message from display.
		m_oLogger.log("second", false);
		m_oLogger.log(m_oLogger.new LogMessage("third", LogMessageType.WARNING));
		m_oLogger.log(m_oLogger.new LogMessage("fourth", true), false);
		String[] l_arrLines = waitForLine("fourth");
		assertEquals(4, l_arrLines.length);
		String[] l_arrTexts = { "first", "second", "third", "fourth" };
		for (int i = 0; i < 4; i++) {
			assertTrue(l_arrLines[i], l_arrLines[i].matches(TIME + l_arrTexts[i]));
		}
	}

	@Test
	public void consumersGetDisplayedMessagesWhileRegistered() throws Exception {
		initInTemp();
		Consumer l_oKept = new Consumer();
		Consumer l_oDropped = new Consumer();
		assertTrue(m_oLogger.registerLogConsumer(l_oKept));
		assertTrue(m_oLogger.registerLogConsumer(l_oDropped));
		// A null consumer is refused with false.
		assertFalse(m_oLogger.registerLogConsumer(null));
		m_oLogger.log("shown");
		m_oLogger.log("hidden", false);
		waitForLine("hidden");
		// From here on the dropped consumer gets nothing, so it keeps only "shown", while the kept
		// one gets shown, once and later: 3 messages, with hidden never delivered.
		assertTrue(m_oLogger.unregisterLogConsumer(l_oDropped));
		// a consumer that unregisters itself while being notified does not stop the writer
		m_oLogger.registerLogConsumer(new ILogConsumer() {
			@Override
			public void writeMessage(LogMessage oMessage) {
				m_oLogger.unregisterLogConsumer(this);
			}
		});
		m_oLogger.log("once");
		m_oLogger.log("later");
		waitForLine("later");
		assertEquals(3, l_oKept.m_lstMessages.size());
		assertTrue(l_oKept.m_lstMessages.get(2).getMessage().endsWith(" later"));
		assertEquals(1, l_oDropped.m_lstMessages.size());
		assertTrue(l_oDropped.m_lstMessages.get(0).getMessage().endsWith(" shown"));
	}

	@Test
	public void messageQueueKeepsTheNewestDisplayedEntries() throws Exception {
		initInTemp();
		// 260 shown messages overflow the 250-entry queue, so the oldest ten are dropped and it
		// holds m10 to m259.
		for (int i = 0; i < 260; i++) {
			m_oLogger.log("m" + i);
		}
		m_oLogger.log("not shown", false);
		// Read before waiting for the writer, so the queue is expected to be filled during the log
		// calls themselves.
		String[] l_arrQueue = m_oLogger.getMessageQueue();
		assertEquals(250, l_arrQueue.length);
		assertTrue(l_arrQueue[0].endsWith(" m10"));
		assertTrue(l_arrQueue[249].endsWith(" m259"));
		waitForLine("not shown");
		// The last record is m259, not the later hidden "not shown" line, so only shown messages
		// update it.
		assertTrue(m_oLogger.getLastLogRecord().matches(TIME + "m259\n"));
	}

	@Test
	public void resetLogFileLeavesOnlyTheResetLine() throws Exception {
		initInTemp();
		m_oLogger.log("before reset");
		waitForLine("before reset");
		m_oLogger.resetLogFile();
		// After the reset the file holds nothing but the reset line, and the display queue is
		// empty too.
		assertEquals("Logger: Log file reset.", String.join("\n", waitForLine("Logger: Log file reset.")));
		assertEquals(0, m_oLogger.getMessageQueue().length);
	}

	@Test
	public void typedMessagesCarryStyleAndColourToConsumers() throws Exception {
		initInTemp();
		Consumer l_oConsumer = new Consumer();
		m_oLogger.registerLogConsumer(l_oConsumer);
		m_oLogger.log(m_oLogger.new LogMessage("error", LogMessageType.ERROR));
		m_oLogger.log(m_oLogger.new LogMessage("system", LogMessageType.SYSTEM));
		m_oLogger.log(m_oLogger.new LogMessage("warning", LogMessageType.WARNING));
		m_oLogger.log(m_oLogger.new LogMessage("blue error", LogMessageType.ERROR, Color.BLUE));
		m_oLogger.log(m_oLogger.new LogMessage("hidden", LogMessageType.SYSTEM_HIDDEN));
		waitForLine("hidden");
		List<LogMessage> l_lstGot = l_oConsumer.m_lstMessages;
		// SYSTEM_HIDDEN is never delivered, so 4 of the 5 messages arrive.
		assertEquals(4, l_lstGot.size());
		assertEquals(LogMessageType.ERROR, l_lstGot.get(0).getMessageType());
		// Each type brings its own default style and colour, and an explicit colour, as in the
		// fourth message, overrides the default.
		assertEquals(EnumSet.of(LogMessageStyle.BOLD, LogMessageStyle.COLORED_TEXT), l_lstGot.get(0).getMessageStyle());
		assertEquals(Color.RED, l_lstGot.get(0).getMessageColor());
		assertEquals(EnumSet.of(LogMessageStyle.COLORED_BG), l_lstGot.get(1).getMessageStyle());
		assertEquals(Color.LTGRAY, l_lstGot.get(1).getMessageColor());
		assertEquals(EnumSet.of(LogMessageStyle.BOLD, LogMessageStyle.ITALIC), l_lstGot.get(2).getMessageStyle());
		assertEquals(Color.BLUE, l_lstGot.get(3).getMessageColor());
	}
}
