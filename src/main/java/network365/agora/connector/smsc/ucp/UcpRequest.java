/*
 * Base for UCP operations sent as requests, fixing the PDU type to 'O' for each subclass.
 */
package network365.agora.connector.smsc.ucp;

public abstract class UcpRequest
  extends UcpObject
  {
    protected  UcpRequest(int opType)
      {
        super(opType, 'O');
      }
  } // UcpRequest
