/*
 * Keeps registered ConfigListener objects and tells each of them, in registration order, when a
 * named child is created or deleted.
 */
package network365.agora.server;

import java.util.Iterator;
import java.util.Vector;

public class NotifyingConfig
{
  private Vector listeners = new Vector();

  public void registerConfigListener(ConfigListener listener)
  {
    listeners.add(listener);
  }

  public void unregisterConfigListener(ConfigListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * An exception from any listener ends the loop and propagates, so the listeners after it are not
   * told.
   */
  protected void notifyChildCreated(String childName) throws Exception
  {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ((ConfigListener)it.next()).childCreated(childName);
    }
  }

  protected void notifyChildDeleted(String childName)
  {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ((ConfigListener)it.next()).childDeleted(childName);
    }
  }

}
