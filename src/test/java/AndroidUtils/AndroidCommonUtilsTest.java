/*
 * Exercises AndroidCommonUtils under Robolectric: moving files, deleting through the shell,
 * running shell commands, reading private files, disk-space queries and switching mobile data.
 * setUp takes the application context and the shadow of its TelephonyManager before each test. The
 * data-connectivity tests register OldDeviceConnectivityManager as the connectivity service; that
 * fake and the tests set the shadow's data state, which the utility then reads back. File tests
 * work inside a TemporaryFolder, so each test starts with an empty root that is removed
 * afterwards.
 */
package AndroidUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidCommonUtilsTest {

	@Rule
	public TemporaryFolder m_oTemp = new TemporaryFolder();

	private Application m_oContext;
	/**
	 * Shared by setUp, the fake manager and the connector thread; the state set here is what
	 * getDataState on the context's TelephonyManager reports.
	 */
	private ShadowTelephonyManager m_oTelephony;

	/**
	 * Stands in for an older device whose ConnectivityManager still has the hidden
	 * setMobileDataEnabled (SDK 35 has none): it records the flag and sets the data state.
	 */
	public static class OldDeviceConnectivityManager extends ConnectivityManager {
		/**
		 * A Boolean rather than a boolean, so null means the switch was never called and the tests
		 * can tell false from untouched.
		 */
		Boolean m_bEnabled;
		private final ShadowTelephonyManager m_oTelephony;

		OldDeviceConnectivityManager(Context oContext, ShadowTelephonyManager oTelephony) {
			// IConnectivityManager.Default is the AIDL no-op stub, so the superclass gets a
			// service object without a real system service behind it.
			super(oContext, new IConnectivityManager.Default());
			m_oTelephony = oTelephony;
		}

		public void setMobileDataEnabled(boolean bEnabled) {
			m_bEnabled = bEnabled;
			// Mirrors the switch into the telephony shadow, so code that checks the data state
			// after switching sees the change.
			m_oTelephony.setDataState(bEnabled ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
		}
	}

	@Before
	public void setUp() {
		m_oContext = RuntimeEnvironment.getApplication();
		m_oTelephony = shadowOf((TelephonyManager) m_oContext.getSystemService(Context.TELEPHONY_SERVICE));
	}

	private File newFile(File oFolder, String sName, String sText) throws Exception {
		File l_oFile = new File(oFolder, sName);
		// The folder must already exist; Files.write creates or truncates only the file itself.
		Files.write(l_oFile.toPath(), sText.getBytes(StandardCharsets.UTF_8));
		return l_oFile;
	}

	/**
	 * Checks both that the source is gone and that a same-named file in the target holds the text,
	 * so a plain copy fails this check.
	 */
	private void assertMoved(File oSource, File oFolder, String sText) throws Exception {
		assertFalse(oSource.exists());
		assertEquals(sText, new String(Files.readAllBytes(new File(oFolder, oSource.getName()).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void moveFilesArrayMovesIntoExistingAndNewFolders() throws Exception {
		File l_oSource = m_oTemp.newFolder("source");
		File l_oA = newFile(l_oSource, "a.txt", "alpha");
		File l_oB = newFile(l_oSource, "b.txt", "beta");
		File l_oExisting = m_oTemp.newFolder("existing");
		// The target path ends in a separator and must still resolve to that folder.
		AndroidCommonUtils.moveFilesArray(new File[] { l_oA }, l_oExisting.getPath() + File.separator);
		assertMoved(l_oA, l_oExisting, "alpha");

		// renameTo fails into a folder that does not exist yet: copy and delete
		File l_oNew = new File(m_oTemp.getRoot(), "new/deeper");
		AndroidCommonUtils.moveFilesArray(new File[] { l_oB }, l_oNew.getPath());
		assertMoved(l_oB, l_oNew, "beta");

		// A null array is accepted and changes nothing: the folder still holds only b.txt.
		AndroidCommonUtils.moveFilesArray(null, l_oNew.getPath());
		assertArrayEquals(new String[] { "b.txt" }, l_oNew.list());
	}

	@Test
	public void deleteFileUsingShellRemovesAFolder() throws Exception {
		File l_oFolder = m_oTemp.newFolder("doomed");
		newFile(l_oFolder, "inside.txt", "x");
		// Deleting a folder that has contents must succeed, so the removal is recursive.
		assertTrue(AndroidCommonUtils.deleteFileUsingShell(l_oFolder.getPath()));
		assertFalse(l_oFolder.exists());

		// a space in the path stays part of the one path given to rm
		File l_oNeighbour = newFile(m_oTemp.getRoot(), "my", "kept");
		File l_oSpaced = newFile(m_oTemp.newFolder("my files"), "f.txt", "x");
		assertTrue(AndroidCommonUtils.deleteFileUsingShell(l_oSpaced.getPath()));
		assertFalse(l_oSpaced.exists());
		assertTrue(l_oNeighbour.exists());
	}

	private boolean runScript(String sScript) throws Exception {
		// The script is written to a file named by its hash code and run as "sh <path>", so
		// semicolons and redirections never appear in the command string itself.
		return AndroidCommonUtils.executeCommandViaShell("sh " + newFile(m_oTemp.getRoot(), "s" + sScript.hashCode() + ".sh", sScript).getPath());
	}

	@Test
	public void executeCommandViaShellJudgesTheOutput() throws Exception {
		// Together these asserts set the rule: only SUCCESS lines, or no output at all, give true;
		// stderr output, any other line or an unknown command give false.
		assertTrue(runScript("echo SUCCESS; echo SUCCESS"));
		assertTrue(runScript("true"));
		assertFalse(runScript("echo invalid >&2"));
		assertFalse(runScript("echo SUCCESS; echo done"));
		assertFalse(AndroidCommonUtils.executeCommandViaShell("no-such-command-here"));

		// more output than a pipe holds must not block the command
		FutureTask<Boolean> l_oLong = new FutureTask<Boolean>(() -> runScript("yes SUCCESS | head -n 100000"));
		// A daemon thread with a 20 s timeout makes a hang fail the test instead of keeping the
		// JVM alive; 100000 lines of "SUCCESS\n" are 800000 bytes, far beyond a usual pipe buffer.
		Thread l_oRunner = new Thread(l_oLong);
		l_oRunner.setDaemon(true);
		l_oRunner.start();
		assertTrue(l_oLong.get(20, TimeUnit.SECONDS));
	}

	@Test
	public void readFromPrivateFileReadsTextOrNull() throws Exception {
		// openFileOutput writes into the app's private files folder, which is where
		// readFromPrivateFile looks the name up.
		try (FileOutputStream l_oOut = m_oContext.openFileOutput("notes.txt", Context.MODE_PRIVATE)) {
			l_oOut.write("private text".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("private text", AndroidCommonUtils.readFromPrivateFile("notes.txt", m_oContext));
		assertNull(AndroidCommonUtils.readFromPrivateFile("missing.txt", m_oContext));
	}

	@Test
	public void rootDiskSpaceIsTheRootVolumes() {
		// registerStats takes block count, free blocks and available blocks, and ShadowStatFs uses
		// 4096-byte blocks, so the total is 409600 and the free value follows the available count
		// 20, not the free count 30.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 30, 20);
		assertEquals(100L * 4096, AndroidCommonUtils.getTotalRootDiskSpace());
		assertEquals(20L * 4096, AndroidCommonUtils.getRootFreeDiskSpace());
	}

	@Test
	public void applicationDiskSpaceIsTheSecondaryVolumeElsePrimary() throws Exception {
		// With only the primary volume the results come from it: 50 blocks give 204800 bytes
		// total, and 5 available blocks give 20480 free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 50, 10, 5);
		assertEquals(50L * 4096, AndroidCommonUtils.getTotalApplicationDiskSpcce(m_oContext));
		assertEquals(5L * 4096, AndroidCommonUtils.getApplicationFreeDiskSpace(m_oContext));

		final File l_oSecondary = m_oTemp.newFolder("sdcard");
		ShadowStatFs.registerStats(l_oSecondary, 70, 40, 30);
		// With two external dirs reported, the expected 70 and 30 blocks show that the second
		// entry is measured, not the first.
		Context l_oTwoVolumes = new ContextWrapper(m_oContext) {
			@Override
			public File[] getExternalFilesDirs(String sType) {
				return new File[] { Environment.getExternalStorageDirectory(), l_oSecondary };
			}
		};
		assertEquals(70L * 4096, AndroidCommonUtils.getTotalApplicationDiskSpcce(l_oTwoVolumes));
		assertEquals(30L * 4096, AndroidCommonUtils.getApplicationFreeDiskSpace(l_oTwoVolumes));
	}

	private OldDeviceConnectivityManager installOldDevice() {
		OldDeviceConnectivityManager l_oManager = new OldDeviceConnectivityManager(m_oContext, m_oTelephony);
		// The application's base context is a ContextImpl whose shadow answers getSystemService,
		// so registering the fake here makes the utility's lookup of CONNECTIVITY_SERVICE return
		// it.
		ShadowContextImpl l_oShadow = Shadow.extract(m_oContext.getBaseContext());
		l_oShadow.setSystemService(Context.CONNECTIVITY_SERVICE, l_oManager);
		return l_oManager;
	}

	@Test
	public void setDataConnectivityCallsTheHiddenSwitch() {
		OldDeviceConnectivityManager l_oManager = installOldDevice();
		AndroidCommonUtils.setDataConnectivity(false, m_oContext);
		assertEquals(Boolean.FALSE, l_oManager.m_bEnabled);
	}

	@Test
	public void verifyDataConnectivitySwitchesDataOn() throws Exception {
		OldDeviceConnectivityManager l_oManager = installOldDevice();
		// Starting disconnected, the call must switch data on; the fake then reports
		// DATA_CONNECTED, which both asserts check.
		m_oTelephony.setDataState(TelephonyManager.DATA_DISCONNECTED);
		AndroidCommonUtils.verifyDataConnectivity(3000, m_oContext);
		assertEquals(Boolean.TRUE, l_oManager.m_bEnabled);
		assertEquals(TelephonyManager.DATA_CONNECTED, ((TelephonyManager) m_oContext.getSystemService(Context.TELEPHONY_SERVICE)).getDataState());
	}

	@Test
	public void verifyDataConnectivityNotWorkingYetWaitsForTheListener() throws Exception {
		// The whole test must finish within 10 s, which shows the last call returns on the
		// listener callback instead of waiting out its 20000 ms.
		long l_nStart = System.currentTimeMillis();
		m_oTelephony.setDataState(TelephonyManager.DATA_CONNECTED);
		assertTrue(AndroidCommonUtils.verifyDataConnectivityNotWorkingYet(20000, m_oContext));

		m_oTelephony.setDataState(TelephonyManager.DATA_DISCONNECTED);
		// Disconnected with nothing changing, the call gives false once its 200 ms run out.
		assertFalse(AndroidCommonUtils.verifyDataConnectivityNotWorkingYet(200, m_oContext));

		// After 500 ms this thread sets the state and calls the listener the utility registered
		// with the shadow, waking the waiting call.
		Thread l_oConnector = new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			m_oTelephony.setDataState(TelephonyManager.DATA_CONNECTED);
			m_oTelephony.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		});
		l_oConnector.start();
		assertTrue(AndroidCommonUtils.verifyDataConnectivityNotWorkingYet(20000, m_oContext));
		assertTrue(System.currentTimeMillis() - l_nStart < 10000);
	}
}
