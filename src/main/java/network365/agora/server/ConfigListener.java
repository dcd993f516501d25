package network365.agora.server;

/**
Allows components to receive a notification when configuration
element is about to be added or deleted, giving an opportunity
to throw an exception to suppress the change.
*/
public interface ConfigListener {
    /**
    @param childName The child name.
    @exception Exception if the entry should not be created
    */
    public void childCreated(String childName) throws Exception;

    /**
    @param childName The child name.
    */
    public void childDeleted(String childName);
}
