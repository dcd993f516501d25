package network365.agora.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import network365.agora.api.TransactionAbortedException;
import network365.agora.utils.ParameterCheck;

/**
 * Represents a collection of local MqServer instances.
 * All local queue servers make MQ-related services and servers available through this interface
 */
public class MqServerPool
{
  /**
   * Guards theServerPool. The getter and setter both lock it, so a pool set by one thread is seen
   * by others.
   */
  public static final Object serverPoolLock = new Object();
  public static MqServerPool theServerPool;

  /**
   * Servers in the order they were added. Guarded by this pool's monitor.
   */
  private LinkedList registeredQueueServers = new LinkedList();
  /**
   * Start position for openWriteSession. It is reduced modulo the current server count before use,
   * so it stays in range after removals; with 3 servers an index of 5 starts at 2.
   */
  private int roundRobinIndex = 0;
  /**
   * Read/write requests still waiting for a session, keyed by their wait context. A server added
   * later is offered each of them.
   */
  private HashMap rwSessionRequestMap = new HashMap();


  /**
   * Gets the pool of queue servers.
   */
  public static final MqServerPool getServerPool()
  {
    synchronized (serverPoolLock) {
      return theServerPool;
    }
  }


  /**
   * Sets the MqServerPool to use at runtime
   */
  public static final void setServerPool(MqServerPool serverPool)
  {
    synchronized (serverPoolLock) {
      theServerPool = serverPool;
    }
  }


  //-----------------------------------------------------------------------------

  /**
   * Encapsulates an async read/write session open request.
   */
  private static class RwSessionRequest
  {
    //Context:
    QualityOfServiceInfo qosInfo;
    MqQueueInfo readQueueInfo;
    MqRwSessionWaitContext waitCtx;

    RwSessionRequest(QualityOfServiceInfo qos, MqQueueInfo rqi, MqRwSessionWaitContext ctx)
    {
      this.qosInfo = qos;
      this.readQueueInfo = rqi;
      this.waitCtx = ctx;
    }
  }


  //-----------------------------------------------------------------------------

  /**
   * Constructs a new, empty pool.
   */
  MqServerPool()
  {
  }


  /**
   * Adds a new queue server and 
   * triggers connection attempts for sessions that are waiting.
   */
  final void addServer(MqServer server)
  {
    ParameterCheck.isNotNull(server, "server");
    synchronized (this) {
      // The add and the replay share this lock with openReadWriteSession's snapshot-and-register
      // step. A concurrently added server is either in that snapshot or sees the registered
      // request here.
      registeredQueueServers.addLast(server);
      //Trigger connection attempts for sessions that are already waiting
      Iterator iter = rwSessionRequestMap.values().iterator();
      while (iter.hasNext()) {
        RwSessionRequest req = (RwSessionRequest)iter.next();
        synchronized (req.waitCtx) {
          // A failure from one request is ignored, so the remaining pending requests are still
          // offered.
          try {
            server.asyncOpenReadWriteSession(req.qosInfo, req.readQueueInfo, req.waitCtx);
          } catch (TransactionAbortedException e) {
            //ignore
          }
        }
      }
    }
  }


  /**
   * Removes a queue server from the pool.
   */
  final void removeServer(MqServer server)
  {
    ParameterCheck.isNotNull(server, "server");
    synchronized (this) {
      registeredQueueServers.remove(server);
    }
  }


  /**
   * Opens a write session.
   * @return a new write session, or null if no connected servers are available
   */
  final MqWriteSession openWriteSession(QualityOfServiceInfo qosInfo)
  {
    ParameterCheck.isNotNull(qosInfo, "qosInfo");

    int serversTried = 0;
    MqServer mqServer = null;

    synchronized (this) {
      // Works on a fixed snapshot, so the loop bound stays valid for this call.
      MqServer[] mqServers = new MqServer[registeredQueueServers.size()];
      mqServers = (MqServer[])registeredQueueServers.toArray(mqServers);

      // Visits each server at most once, starting at the round-robin position. With 3 servers and
      // index 5 the order is 2, 0, 1.
      while (serversTried < mqServers.length) {
        //try next servers
        roundRobinIndex %= mqServers.length;
        mqServer = mqServers[roundRobinIndex++];

        //The server could have disconnected since it was added to the pool

        if (mqServer.isConnected() && (!mqServer.getDecommissioningMode())) {
          // The index has already moved on, so the next call starts at the following server.
          return mqServer.openWriteSession(qosInfo);
        }

        serversTried++;
      }
    }

    // Reached when the pool is empty, or every server is disconnected or decommissioning.
    return null;
  }


  /**
   * Opens a read-write session.
   * If one can be opened immediately, the session is returned. Otherwise the session-request 
   * is queued and the calling thread is blocked until a response is available.
   * @return the opened session
   */
  final MqReadWriteSession openReadWriteSession(QualityOfServiceInfo qosInfo, MqQueueInfo readQueueInfo,
      MqRwSessionWaitContext waitCtx)
  {
    ParameterCheck.isNotNull(qosInfo, "qosInfo");
    ParameterCheck.isNotNull(readQueueInfo, "readQueueInfo");
    ParameterCheck.isNotNull(waitCtx, "waitCtx");

    MqReadWriteSession pendingSession;
    // Holding the monitor of waitCtx keeps asynchronous responses from notifying
    // before this thread has started waiting.
    synchronized (waitCtx) {
      // Both monitors stay held while requests are sent and registered, so no response can be
      // delivered in between.
      synchronized (this) {
        MqServer[] mqServers = new MqServer[registeredQueueServers.size()];
        mqServers = (MqServer[])registeredQueueServers.toArray(mqServers);

        //try servers synchronously first
        for (int i = 0; i < mqServers.length; i++) {
          // Synchronous attempts go in list order, not round-robin. The first non-null session
          // wins.
          MqReadWriteSession session = mqServers[i].openReadWriteSession(qosInfo, readQueueInfo);
          if (session != null) {
            return session;
          }
        }

        //failed to open a session synchronously. Send a request to all servers
        for (int i = 0; i < mqServers.length; i++) {
          try {
            mqServers[i].asyncOpenReadWriteSession(qosInfo, readQueueInfo, waitCtx);
          } catch (TransactionAbortedException e) {
            //ignore
          }
        }

        //If the refCount on waitCtx is 0 at this point then none of the servers
        //accepted the request.
        //So return null since a pending request cannot be satisfied.
        if (waitCtx.getRefCount() == 0) {
          return null;
        }

        // Registered so that servers added while this thread waits also receive the request.
        rwSessionRequestMap.put(waitCtx, new RwSessionRequest(qosInfo, readQueueInfo, waitCtx));
      }

      //request is pending at the servers
      //need to wait for a response
      waitCtx.clearSession();
      waitCtx.setState(1); //waiting

      //keep waiting if interrupted
      while (true) {
        try {
          // Only the monitor of waitCtx is released here; this pool's lock is not held. Interrupts
          // are swallowed and the wait resumes. Any notify ends the wait, and the result may be
          // null.
          waitCtx.wait();
        } catch (InterruptedException e) {
          continue;
        }

        pendingSession = waitCtx.getSession();
        break;
      }
    }

    synchronized (this) {
      // Removed once woken, so servers added later are not asked again.
      rwSessionRequestMap.remove(waitCtx);
    }

    return pendingSession;
  }
}
