package elraZo;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

// Logs to the Android Log and to a file; messages go through a queue
// so that file IO happens on a separate writer thread


public final class ElraZo
{
	private static final String APP_NAME = "AndroidLogger";
	private static final String LOG_FILENAME = "AndroidApplicationLog.txt";
	private static String LOG_PATH = "";
	private Context m_oMainContext = null;
	
	public enum LogMessageStyle {
		//setting options for the style of a message
		  REGULAR,
		  BOLD,
		  ITALIC,
		  COLORED_TEXT,
		  COLORED_BG;
		  
		public static final EnumSet<LogMessageStyle> ALL_OPTS = EnumSet.allOf(LogMessageStyle.class);

		} 
	public enum LogMessageType {
		  REGULAR,
		  WARNING,
		  ERROR,
		  SYSTEM,
		  SYSTEM_HIDDEN,
		  LINE_BREAK;}
		

	//list of all the consumers of this logger - only they are responsible for any typical operations
		//on accepted log messages (for displaying, storing,..)
		private CopyOnWriteArrayList<ILogConsumer> m_lstConsumers;

		private final BlockingQueue<LogMessage> m_oQueue; //queue use to sync logs between the writing thread and other threads
		private final BlockingQueue<LogMessage> m_oDisplayQueue; //fixed size queue of the messages to show in the GUI
		public final int displayQueueFixSize=250; //init this to the max number of messages to show in the GUI (default 250)
		private boolean m_bIsLoggerInitialized = false; //shows if the logger is initialized; must initialize the logger before using it
		private boolean m_bCanWriteLog = false; //shows if the logger can write to a specified location
		private File m_oLogFile; //the file to be written into
		private LogFileWriter m_oFileWriterRunnable; //used in a thread for logging
		
		private static Object m_oSyncObj = new Object(); //used to sync threads when instantiating the object for the first time
		private static volatile ElraZo m_oInstance = null;
		

		
		
	/**
	* Gets the unique instance of this Singleton.
	* 
	* @return The unique instance of this class.
	*/
	public static ElraZo getInstance()
	{
	  // The lock is taken only while no instance exists, and the second check inside it makes
	  // racing first callers share one construction.
	  if (m_oInstance == null)
	  { synchronized (m_oSyncObj)
	    {
	      if (m_oInstance == null)
	      {
	    	  m_oInstance = new ElraZo();
	      }
	    }
	  }
	  return m_oInstance;
	}
	
	/**
	* Constructor of the Singleton. Its visibility is set to private, in order to avoid
	* the instantiation of this class by other objects.
	*/
	private ElraZo()
	{
		m_oQueue = new LinkedBlockingQueue <LogMessage>();
		m_oDisplayQueue = new LinkedBlockingQueue <LogMessage>();
		m_lstConsumers = new CopyOnWriteArrayList<ILogConsumer>();
	}
	
	//starts a file writer if it can write to a log file
	// if it cannot, or the file cannot be opened, it sets the logger instance to null
	private void initLoggerFileWriter(){
		if (m_bCanWriteLog){
			try {
				m_oFileWriterRunnable = new LogFileWriter (m_oQueue, m_oLogFile, m_lstConsumers);
				new Thread(m_oFileWriterRunnable).start();
			} catch (IOException e) {
				e.printStackTrace();
				m_oInstance = null;
			}
		}
		else{
			// Clearing the singleton makes init leave m_bIsLoggerInitialized false, so this object
			// keeps dropping messages and the next getInstance builds a fresh logger.
			m_oInstance = null;
		}	
	}
	//creates a new log file
	private boolean createLogFile(String sPath, String sFilename){
		boolean l_bCanWriteLog = true;
		String l_sLogPath;
		String l_sFilename;
		
		//make sure to initialize the values with non null string
		if (sPath == null){
			sPath = "";
		}
		if (sFilename == null){
			sFilename = "";
		}
		
		// Empty or null parts fall back to defaults, e.g. init(null, null) logs to
		// AndroidApplicationLog.txt in the external storage root.
		if (sPath.equals("")){
			l_sLogPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else{
			l_sLogPath = sPath;
		}
		if (sFilename.equals("")){
			l_sFilename = LOG_FILENAME;
		}
		else{
			l_sFilename = sFilename;
		}
		
		try{
			// Building a File does not create anything on disk; the writer's FileWriter creates
			// the file in append mode when it opens it.
			m_oLogFile = new File(l_sLogPath, l_sFilename);
		}
		catch (Exception e1) {
			// Error - cannot write to the log file anyway
			e1.printStackTrace();
			l_bCanWriteLog = false;
		}
		
		return l_bCanWriteLog;
	}
	
	//creates a new log file (uses the default getExternalStorageDirectory().getAbsolutePath() for location
		private boolean createLogFile(){
			boolean l_bCanWriteLog = true;
			String l_sLogPath;
			
			//if logPath has not been set yet 
			if (LOG_PATH.equals("")){
				l_sLogPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			else{
				l_sLogPath = LOG_PATH;
			}
			
			try{
				m_oLogFile = new File(l_sLogPath,LOG_FILENAME);
			}
			catch (Exception e1) {
				// Error - cannot write to the log file anyway
				e1.printStackTrace();
				l_bCanWriteLog = false;
			}
			
			return l_bCanWriteLog;
		}

		public void init(){
			//if a log file writer has already been started up
			if (m_bIsLoggerInitialized){
				return;
			}
			
			m_bCanWriteLog = createLogFile();
			
			initLoggerFileWriter();
			// Stays false when no file could be set up.
			m_bIsLoggerInitialized = (m_oInstance != null);
		}
		
		//use this to initialize the logger beforehand
		public void init(String sFullPath, String sFilename){
			//if a log file writer has already been started up
			if (m_bIsLoggerInitialized){
				return;
			}
			
			m_bCanWriteLog = createLogFile(sFullPath, sFilename);
			initLoggerFileWriter();
			m_bIsLoggerInitialized = (m_oInstance != null);
		}
		
		//@param1 - context; @param2 - filename; @param3 - true to use the app's external files dir
		public void init(Context oMainContext, String sFileName, boolean bUseExternalStorage){
			//if a log file writer has already been started up
			if (m_bIsLoggerInitialized){
				return;
			}
			
			m_oMainContext = oMainContext;
			String l_sFileLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			
			// oMainContext must be non-null, since it is dereferenced here whatever
			// bUseExternalStorage is.
			File l_arrDirs[] = oMainContext.getExternalFilesDirs("");
			
			if (sFileName == null){
				sFileName = LOG_FILENAME;
			}
			
			//if using external storage is on and the app's external files dirs are available, the first one is used
			// otherwise the default external storage directory is used
			if (bUseExternalStorage && !(l_arrDirs == null) && (l_arrDirs[0] != null))  { 
				// Only the first of the app's external files dirs is used.
				l_sFileLocation = l_arrDirs[0].getAbsolutePath();
			} 
			
			if (sFileName.equals("")){
				sFileName = LOG_FILENAME;
			}
			m_bCanWriteLog = createLogFile(l_sFileLocation, sFileName);
			initLoggerFileWriter();
			m_bIsLoggerInitialized = (m_oInstance != null);
		}
		
		
		// Adds the fixed size dispay queue with a new message - removes an old one if needed
		private void addNewMessageToDisplayQueue(LogMessage oMessage){
			 //if the display queue if filled - remove an old element
			 if (m_oDisplayQueue.size() >= displayQueueFixSize){
				 m_oDisplayQueue.remove();
			 }
			 
			 // The message itself is queued, so a display entry reads "<time> text".
			 m_oDisplayQueue.add(oMessage);
		}
		
		//default - logs a message and display it on GUI
		public void log(String sMessage){
			this.log(sMessage, true);
		}
		
		public void log(LogMessage oMessage){
			this.log(oMessage,true);
		}
		
		public void log(LogMessage oMessage, boolean bUpdateGUI){
			try {
				//do not log if the logger is not initialized
				if (!m_bIsLoggerInitialized){
					// Messages sent before init are dropped, not buffered.
					Log.e(APP_NAME, "Error: logger is not initialized, cannot log yet. Please " +
							"use init() of any form to initialize it first.");
					return;
				}
				
				//ensure the message should be displayed
				if (bUpdateGUI){
					// The display queue is filled on the caller's thread; file output and consumer
					// notification happen later on the writer thread.
					addNewMessageToDisplayQueue(oMessage);
				}
				
				// The queue is unbounded, so put only waits if the thread is interrupted.
				m_oQueue.put(oMessage);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		
		public void log(String sMessage, boolean bUpdateGUI){
			// bUpdateGUI also sets the message's display flag, which decides whether consumers are
			// notified.
			this.log(new LogMessage(sMessage, bUpdateGUI),bUpdateGUI);
		}
		
		public boolean registerLogConsumer(ILogConsumer oLogConsumer){
			boolean result = false;

			if (oLogConsumer != null){
				// Duplicates are accepted: a consumer added twice is notified twice, and each
				// unregister removes one entry.
				result = m_lstConsumers.add(oLogConsumer);
			}
			else{
				Log.e(APP_NAME, "Error registering a consumer; received a null one");
			}
			
			return result;
		}
		
		public boolean unregisterLogConsumer(ILogConsumer oLogConsumer){
			boolean result = false;

			if (oLogConsumer != null){
				result = m_lstConsumers.remove(oLogConsumer);
			}
			else{
				Log.e(APP_NAME, "Error unregistering a consumer; received a null one");
			}
			
			return result;
		}

		public String getLogFilePath(){
			return (m_oLogFile == null)? "" : m_oLogFile.getPath(); 
		}
		
		class LogFileWriter implements Runnable{
			private final BlockingQueue<LogMessage> m_oMessageQueue;
			private final FileWriter m_oFileWriter;
			private String m_sLastLogRecord;
			
			LogFileWriter(BlockingQueue<LogMessage> oQueue, File oFile, CopyOnWriteArrayList<ILogConsumer> lstConsumers) throws IOException {
			    m_oMessageQueue = oQueue;
			    // Append mode keeps earlier sessions' entries.
			    m_oFileWriter = new FileWriter(oFile,true);
			    m_sLastLogRecord="";
		    }

			@Override
			public void run() {
				try {
					LogMessage l_oLogMessage; //get a message out of the queue
					String l_sMessage; //used to build the actual message that gets stored
					
					// always check the queue for new elements
					while(true){
						// Blocks until a message arrives, so the thread idles without polling.
						l_oLogMessage = m_oMessageQueue.take(); //get a message out of the queue
						
						l_sMessage = l_oLogMessage.getMessage() + "\n";
						m_oFileWriter.append(l_sMessage);
						// Flushing each record keeps the file current if the process dies.
						m_oFileWriter.flush();
						
						//if this message needs to be displayed on GUI
						if (l_oLogMessage.getIsDisplayOnGUI()){
							// Holds the last displayed record including its trailing newline;
							// hidden messages do not change it.
							m_sLastLogRecord = l_sMessage;
							
							//Notify all subscribed decoupled consumers
							for (ILogConsumer iLogConsumer : m_lstConsumers) {
								try{
									iLogConsumer.writeMessage(l_oLogMessage);
								}
								catch (Exception e){
									Log.e(APP_NAME, "Error with "+iLogConsumer.toString() +" while " +
											"accepting an incoming message.", e);
								}
							}
						}
						Log.v(APP_NAME, l_sMessage); //print with log.verbose
					}
			    } catch (Exception e) {
				    // Any other exception ends the loop, and later queued messages are never
				    // written.
				    e.printStackTrace();
			    }			
			}
			
			public String getLastLogRecord(){
				return this.m_sLastLogRecord;
			}
			
		}
		
		//for when you want to get only the latest
		public String getLastLogRecord(){
			// Empty until a writer thread exists or a displayed message has been written.
			String l_sResult = "";
			if (m_oFileWriterRunnable != null 
					&& m_oFileWriterRunnable.getLastLogRecord() != null){ 
				l_sResult = m_oFileWriterRunnable.getLastLogRecord();
			}
			
			return l_sResult;
		}
		
		public String[] getMessageQueue(){
			LogMessage l_arrMessages[] = m_oDisplayQueue.toArray(new LogMessage[0]);
			String l_arrMessageQueue[] = new String[l_arrMessages.length];
			for (int i = 0; i < l_arrMessages.length; i++){
				l_arrMessageQueue[i] = l_arrMessages[i].getMessage();
			}
			
			return l_arrMessageQueue;
		}

		public void resetLogFile(){
			// Without the append flag this truncates the file to the single reset line;
			// messages still queued are appended after it.
			try (FileWriter l_oFileWriter = new FileWriter(m_oLogFile)) {
				String l_sMessage;
				
				l_sMessage = "Logger: Log file reset.\n"; 
				l_oFileWriter.append(l_sMessage);
				l_oFileWriter.flush();
				
				//when the log file is reset, the display queues should be reset too!
				m_oDisplayQueue.clear();
			} 
			catch (IOException e){
				e.printStackTrace();
			}
		}
			
		

		//Represents a single message data object
		public class LogMessage
		{
			private final String m_sMessage; //can store the original message without any decorating
			private boolean m_bIsDisplayOnGUI;
			private LogMessageType m_oType = LogMessageType.REGULAR;
			EnumSet<LogMessageStyle> m_oStyle; //Options could be bold/italic/color, etc
			/**
			 * Zero unless a color is given or the type is ERROR or SYSTEM.
			 */
			private int m_nColor;
			
			// Constructors
			// Including the color (OVERRIDES TYPE)
			public LogMessage(String msg, LogMessageType oType, int nColor)
			{
		        // The color is set after the type defaults, so it overrides them, e.g. an ERROR
		        // message with a given color is not red.
		        this(msg,oType); //calls the other constructor with same number of params
		        //override with selected color
		        this.m_nColor = nColor;
			}
			
			//for extra clarity to the user - type is used to create the message object
			public LogMessage(String msg, LogMessageType oType)
			{
				// call the default constructor to init the message's core properties
				this(msg,true);
				
		        this.m_oType = oType;
		        //set the color according to the specified type of message (ignored if the color field is set separately)
				switch (oType) {
					
					case REGULAR:
						this.m_oStyle = EnumSet.of(LogMessageStyle.REGULAR);
						break;
					case SYSTEM_HIDDEN:
						//System steps that ARE NOT SHOWN in the display
						this.m_bIsDisplayOnGUI = false;
						break;
			        case WARNING:
			            this.m_oStyle = EnumSet.of(LogMessageStyle.ITALIC, LogMessageStyle.BOLD);
						break;
					case ERROR:
						//Error messages will be red by default
						this.m_oStyle = EnumSet.of(LogMessageStyle.BOLD, LogMessageStyle.COLORED_TEXT);
						this.m_nColor = Color.RED;
						break;
					case SYSTEM:
						this.m_oStyle = EnumSet.of(LogMessageStyle.COLORED_BG);
						//System steps get decorated by default
						this.m_nColor = Color.LTGRAY;
						break;
				    // LINE_BREAK ends up here with a regular style.
				    default:
				  		//by default, display them normally
				  		this.m_oStyle = EnumSet.of(LogMessageStyle.REGULAR);
				        break;
		        }
			}
			
			public LogMessage(String msg, boolean isDisplayOnGUI)
			{
				//prepend the time
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy H:mm:ss:SSS");
				// Hours are not zero-padded and milliseconds follow a colon, so the prefix width
				// varies.
				this.m_sMessage = sdf.format(System.currentTimeMillis())+" "+msg;
				this.m_bIsDisplayOnGUI = isDisplayOnGUI;
			}
			
			// Getters
			public String getMessage(){
				return this.m_sMessage;
			}
			
			public boolean getIsDisplayOnGUI(){
				return this.m_bIsDisplayOnGUI;
			}

			// gets the type of a message
			public LogMessageType getMessageType(){
				return this.m_oType;
			}
			
			//get the style of a message
			public EnumSet<LogMessageStyle> getMessageStyle(){
				return this.m_oStyle;
			}
			
			//get the color of a message
			public int getMessageColor(){
				return this.m_nColor;
			}
			
		}	
		
		
}
