/*
 * Base for UCP responses, fixing the PDU type to 'R' for each subclass, which onPacketReceived()
 * uses to route them.
 */
package network365.agora.connector.smsc.ucp;

public abstract class UcpResponse
  extends UcpObject
  {
    protected    UcpResponse(int opType)
      {
        super(opType, 'R');
      }
  } // UcpResponse
