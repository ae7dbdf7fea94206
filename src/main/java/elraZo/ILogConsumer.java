package elraZo;

/**
 * This is an interface which should be implemented by any 
 * class which wants to be aware of the logs info written by 
 * a logging class.
 *
 */

public interface ILogConsumer {
    /**
     * Called on the logger's writer thread, only for messages flagged for display.
     */
    public void writeMessage(ElraZo.LogMessage oMessage);
}
