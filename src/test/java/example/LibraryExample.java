/*
 * Uses the library the way an app would: it initializes the logger in the app's external files
 * dir, registers a printing consumer, logs three messages, then prints the log file and the
 * display queue. It then moves two files into a folder that does not exist yet and reads back a
 * private file.
 */
package example;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import AndroidUtils.AndroidCommonUtils;
import elraZo.ElraZo;
import elraZo.ILogConsumer;

/** The library used as an app uses it, with Robolectric as the Android host. Asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	@Test
	public void run() throws Exception {
		Context l_oContext = RuntimeEnvironment.getApplication();
		// Called on the writer thread, so this output can interleave with the test's own prints.
		ILogConsumer l_oConsumer = oMessage -> System.out.println("consumer got: " + oMessage.getMessage());

		ElraZo l_oLogger = ElraZo.getInstance();
		// With true the log goes into the app's first external files dir.
		l_oLogger.init(l_oContext, "example.log", true);
		l_oLogger.registerLogConsumer(l_oConsumer);
		l_oLogger.log("App started");
		l_oLogger.log("Written to the file only", false);
		l_oLogger.log(l_oLogger.new LogMessage("Disk almost full", ElraZo.LogMessageType.WARNING));
		Thread.sleep(500); // the writer thread writes later

		System.out.println("log file " + l_oLogger.getLogFilePath() + ":");
		Files.readAllLines(new File(l_oLogger.getLogFilePath()).toPath()).forEach(System.out::println);
		System.out.println("display queue:");
		for (String l_sEntry : l_oLogger.getMessageQueue()) {
			System.out.println(l_sEntry);
		}

		File l_oFolder = Files.createTempDirectory("example").toFile();
		File[] l_arrFiles = { new File(l_oFolder, "one.txt"), new File(l_oFolder, "two.txt") };
		for (File l_oFile : l_arrFiles) {
			Files.write(l_oFile.toPath(), l_oFile.getName().getBytes(StandardCharsets.UTF_8));
		}
		File l_oMoved = new File(l_oFolder, "moved");
		// The "moved" folder does not exist yet; moveFilesArray creates it.
		AndroidCommonUtils.moveFilesArray(l_arrFiles, l_oMoved.getPath());
		System.out.println("moved: " + String.join(", ", l_oMoved.list()));

		try (FileOutputStream l_oOut = l_oContext.openFileOutput("settings.txt", Context.MODE_PRIVATE)) {
			l_oOut.write("volume=7".getBytes(StandardCharsets.UTF_8));
		}
		// The file must be written first; readFromPrivateFile gives null for a missing name.
		System.out.println("private file: " + AndroidCommonUtils.readFromPrivateFile("settings.txt", l_oContext));
	}
}
