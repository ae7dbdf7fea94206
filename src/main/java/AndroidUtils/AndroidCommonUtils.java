/*
 * Static helpers for an Android app that move files, delete files and run commands through a shell
 * process, read app-private files, report disk sizes, and switch and check mobile data. File moves
 * try a rename first, fall back to a byte copy plus delete, and end at a shell rm when the delete
 * fails. Mobile data is switched by reflection on platform classes, and connectivity is checked
 * either by polling the data state or by waiting on the shared lock object, which a phone-state
 * listener notifies. All methods are static and keep no state except that lock.
 */
package AndroidUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class AndroidCommonUtils {
	
	/**
	 * Log tag used by the connectivity methods.
	 */
	public final static String ANDROID_COMMON_TAG = "AndroidCommonUtils";
	
	/***
	 * 
	 * Moves an array of files to another folder
	 * 
	 * @param arrFiles
	 *            - array of files which need to be relocated
	 * @param DestFolder
	 *            - destination directory to be relocated to
	 **/
	public static void moveFilesArray(File[] arrFiles, String DestFolder) {

		if (arrFiles == null) {

			return;
		}

		String l_sFileName;
		String l_sDestinationFolder = DestFolder;

		// DestFolder must be non-empty, since charAt reads its last character; a trailing
		// separator is added so moveFile can join by plain concatenation, e.g. "/sdcard/dest" plus
		// "a.txt" gives "/sdcard/dest/a.txt".
		if (l_sDestinationFolder.charAt(l_sDestinationFolder.length() - 1) != File.separator
				.charAt(0)) {

			l_sDestinationFolder += File.separator;
		}

		for (File oFile : arrFiles) {

			l_sFileName = oFile.getName();

			// A rename is tried first; when it returns false, for example across file systems, the
			// file is copied and deleted instead.
			if (oFile.renameTo(new File(l_sDestinationFolder, l_sFileName)) == false) {
				moveFile(oFile.getAbsolutePath(), l_sFileName, l_sDestinationFolder);
			}
		}
	}

	/* Method to move a file to another directory. OS specific */
	private static boolean moveFile(String inputPath, String inputFile,
			String outputPath) {

		// Stays true unless copying throws or the fallback shell delete reports failure.
		boolean l_bRet = true;
		InputStream in = null;
		OutputStream out = null;

		try {
			File dir = new File(outputPath);

			if (!dir.exists()) {
				dir.mkdirs();
			}

			in = new FileInputStream(inputPath);
			// outputPath must already end with a separator, as moveFilesArray guarantees.
			out = new FileOutputStream(outputPath + inputFile);

			byte[] buffer = new byte[1024];
			int read;

			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			// Streams are closed and nulled here so the finally block does not close them again.
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

			// delete the original file
			if ((new File(inputPath)).delete() == false) {

				// The copy is kept even when the source cannot be removed; the result then comes
				// from the shell delete.
				l_bRet = deleteFileUsingShell(inputPath);
			}

		} catch (Exception e) {

			e.printStackTrace();
			l_bRet = false;
		} finally {

			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return l_bRet;
	}

	public static boolean deleteFileUsingShell(String filePath) {

		try {

			// The whole path is one argument, so spaces in filePath are not split.
			Process p = Runtime.getRuntime().exec(new String[] { "rm", "-rf", filePath });
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			DataInputStream is = new DataInputStream(p.getErrorStream());

			// available() is read right after the process starts, so this branch runs only if more
			// than one byte of error output is already buffered.
			if (is.available() > 1) {

				// need to be rooted
				Process l_oSU = Runtime.getRuntime().exec("su\n");
				// Running su is used only as a check: bytes already on its error stream make the
				// method return false before rm is run a second time.
				l_oSU.getOutputStream().close(); // su gets no input, so it does not stay waiting
				DataInputStream isSU = new DataInputStream(l_oSU.getErrorStream());

				if (isSU.available() > 1) {

					return false;
				}

				// The second rm is started directly, as before, and judged only by whether its
				// error stream already holds bytes.
				p = Runtime.getRuntime().exec(new String[] { "rm", "-rf", filePath });
				DataInputStream is2 = new DataInputStream(p.getErrorStream());

				if (is2.available() > 1) {

					return false;
				}

				return true;
			}

			// The normal path waits for rm to exit but does not check its exit code.
			os.flush();
			p.waitFor();
		} catch (Exception e) {

			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Returns true only when no error line equals "INVALID" (any case) and each output line is
	 * exactly "SUCCESS"; a command with no output at all also returns true.
	 */
	public static boolean executeCommandViaShell(String sCmd) {
		DataInputStream isErr = null, isRes = null;
		BufferedReader brErr = null, brRes = null;

		try {

			// exec(String) splits sCmd on whitespace, so quoted arguments are not kept together.
			Process process = Runtime.getRuntime().exec(sCmd);
			isErr = new DataInputStream(process.getErrorStream());
			brErr = new BufferedReader(new InputStreamReader(isErr));

			isRes = new DataInputStream(process.getInputStream());

			// Standard output is drained on its own thread while the error stream is read below, so
			// a full output pipe cannot block the command.
			final DataInputStream l_oResStream = isRes;
			final ByteArrayOutputStream l_oResBytes = new ByteArrayOutputStream();
			Thread l_oResDrain = new Thread(new Runnable() {

				@Override
				public void run() {

					byte[] l_arrBuffer = new byte[1024];
					int l_nRead;

					try {
						while ((l_nRead = l_oResStream.read(l_arrBuffer)) != -1) {
							l_oResBytes.write(l_arrBuffer, 0, l_nRead);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			l_oResDrain.start();

			String message = null;

			// Reading stops at the first "INVALID" line and returns false at once.
			while ((message = brErr.readLine()) != null) {

				if (message.equalsIgnoreCase("INVALID") == true) {

					return false;
				}
			}

			// join makes sure all standard output has been collected before it is checked.
			l_oResDrain.join();
			brRes = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(l_oResBytes.toByteArray())));

			// every output line has to report success
			while ((message = brRes.readLine()) != null) {

				if (message.equals("SUCCESS") == true) {
					continue;
				}

				return false;
			}
		} catch (Exception e) {

			e.printStackTrace();

			return false;
		} finally {

			try {
				if (isErr != null) {
					isErr.close();
				}
				if (isRes != null) {
					isRes.close();
				}
				if (brErr != null) {
					brErr.close();
				}
				if (brRes != null) {
					brRes.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	public static String readFromPrivateFile(String filename, Context oContext) {

		// openFileInput throws when the file is missing, so that case ends in the catch and
		// returns null.
		try (FileInputStream fis = oContext.openFileInput(filename)) {

			File file = oContext.getFileStreamPath(filename);

			if ((file != null) && (file.exists())) {

				// The file length is cast to int and read with a single read call; the bytes are
				// decoded with the platform default charset.
				byte[] fileContent = new byte[(int) file.length()];
				fis.read(fileContent);

				return new String(fileContent);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	public static long getTotalRootDiskSpace() {

		// Total size of the system partition in bytes.
		StatFs statFs = new StatFs(Environment.getRootDirectory()
				.getAbsolutePath());

		// The product is taken in long, e.g. 1,000,000 blocks of 4096 bytes gives 4,096,000,000,
		// which is beyond int range.
		return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
	}

	/**
	 * Uses secondary external storage when present, else primary external storage; a null context
	 * or an older SDK goes straight to the primary.
	 */
	public static long getTotalApplicationDiskSpcce(Context oContext) {

		String l_sAppDiskPath = null;

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				&& (oContext != null)) {

			// secondary storage, if the device has one
			File[] l_arrDirs = oContext.getExternalFilesDirs("");

			// Index 0 is primary storage; index 1 is absent or null when no secondary volume is
			// mounted.
			if ((l_arrDirs.length > 1) && (l_arrDirs[1] != null)) {

				l_sAppDiskPath = l_arrDirs[1].getAbsolutePath();
			}
		} else {
			l_sAppDiskPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		// Catches the case where no secondary volume was found.
		if (l_sAppDiskPath == null) {

			l_sAppDiskPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		StatFs statFs = new StatFs(l_sAppDiskPath);

		return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
	}

	/**
	 * Uses available blocks, the space usable by the app, rather than all free blocks.
	 */
	public static long getRootFreeDiskSpace() {

		StatFs statFs = new StatFs(Environment.getRootDirectory()
				.getAbsolutePath());

		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
	}

	/**
	 * Chooses its path the same way as getTotalApplicationDiskSpcce, but returns available rather
	 * than total bytes.
	 */
	public static long getApplicationFreeDiskSpace(Context oContext) {

		String l_sAppDiskPath = null;

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				&& (oContext != null)) {

			// secondary storage, if the device has one
			File[] l_arrDirs = oContext.getExternalFilesDirs("");

			if ((l_arrDirs.length > 1) && (l_arrDirs[1] != null)) {

				l_sAppDiskPath = l_arrDirs[1].getAbsolutePath();
			}
		} else {
			l_sAppDiskPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		if (l_sAppDiskPath == null) {

			l_sAppDiskPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}

		StatFs statFs = new StatFs(l_sAppDiskPath);

		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
	}

	/**
	 * Returns without reporting whether data came up; callers must read the data state themselves.
	 */
	public static void verifyDataConnectivity(long nTimeMS, final Context oContext) throws InterruptedException {

		final TelephonyManager l_oTelMgr = (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);

		// setDataConnectivity itself sleeps 5 seconds before polling starts.
		AndroidCommonUtils.setDataConnectivity(true, oContext);

		// Polls once per second at most nTimeMS/1000 times, e.g. 3500 ms gives 3 checks; under
		// 1000 ms there is no wait at all.
		for (long i = 0, count = (nTimeMS / 1000); (l_oTelMgr.getDataState() != TelephonyManager.DATA_CONNECTED) && (i < count); i++) {

			Thread.sleep(1000);
		}
	}
	
	/**
	 * Static monitor shared by all calls: the listener notifies on it and the waiting thread waits
	 * on it.
	 */
	final static Object m_oLockObject = new Object();
	
	/**
	 * Test method to verify data connectivity. 
	 * **/
	public static boolean verifyDataConnectivityNotWorkingYet(long nTimeMS, Context oContext) {
		
		final TelephonyManager l_oTelMgr = (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);
		Handler l_oHandler = new Handler(oContext.getMainLooper());
		
		PhoneStateListener l_oPhoneStateListener = new PhoneStateListener() {
			@Override public void onDataConnectionStateChanged(int state) {
				
				if (state == TelephonyManager.DATA_CONNECTED) {
					// The listener notifies under the same lock the caller waits on, so a change
					// cannot slip between the caller's check and its wait.
					synchronized (m_oLockObject) {

						if (l_oTelMgr.getDataState() == TelephonyManager.DATA_CONNECTED) {

							m_oLockObject.notifyAll();
						}
					}
				}
			}
		};

		Runnable l_oCloseListener = new Runnable() {

			@Override
			public void run() {

				l_oTelMgr.listen(l_oPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		};

		try {
			
			l_oTelMgr.listen(l_oPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			
			synchronized (m_oLockObject) {

				// The state is checked under the lock before waiting, so a connection that is
				// already up does not block; a timeout of 0 waits with no limit.
				if (l_oTelMgr.getDataState() != TelephonyManager.DATA_CONNECTED) {

					m_oLockObject.wait(nTimeMS);
				}
			}

			// The result is read again after waking, so a timeout and a notify are both judged by
			// the current state.
			return (l_oTelMgr.getDataState() == TelephonyManager.DATA_CONNECTED);
		} catch (Exception e) {

			Log.e(ANDROID_COMMON_TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();

			return false;
		}finally{
			
			// The listener is removed directly and again through a post to the main looper.
			l_oHandler.post(l_oCloseListener);
			if(l_oPhoneStateListener != null){
				
				l_oTelMgr.listen(l_oPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}

	/** Switches mobile data on or off through hidden system APIs **/
	public static void setDataConnectivity(boolean enable, final Context oContext) {
		
		try {

			// Newer SDKs use ConnectivityManager; others use the object that getITelephony
			// returns.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				ConnectivityManager cm = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				Class ConnectivityManagerClass = Class.forName(cm.getClass().getName());
				Method[] methods = ConnectivityManagerClass.getDeclaredMethods();
				
				for (Method m : methods) {

					if ("setMobileDataEnabled".compareTo(m.getName()) == 0) {

						Class[] params = m.getParameterTypes();
						m.setAccessible(true);

						// Only an overload with fewer than two parameters is invoked, and the loop
						// stops at the first one called; if none matches, nothing is switched.
						if (params.length < 2) {

							m.invoke(cm, enable);
							Log.v(ANDROID_COMMON_TAG, (enable ? "Enabled" : "Disabled") + " data connectivity.");
							break;
						}
					}
				}

			} else {
				final TelephonyManager telephonyManager = (TelephonyManager) oContext.getSystemService(Context.TELEPHONY_SERVICE);
				final Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
				final Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");

				getITelephonyMethod.setAccessible(true);

				// The stub's runtime class is searched, so the enable and disable methods must be
				// declared on that exact class.
				final Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
				final Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());

				Method dataConnSwitchmethod = null;
				
				if (!enable) {

					dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");
				} else {
					dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");
				}

				dataConnSwitchmethod.setAccessible(true);
				dataConnSwitchmethod.invoke(ITelephonyStub);
			}
			
			// Every path that does not throw blocks the caller for 5 seconds after the switch.
			Thread.sleep(5000);
		} catch (Exception e) {

			// Failures are only logged; the caller gets no sign that the switch did not happen.
			Log.e(ANDROID_COMMON_TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
	}
	
}
