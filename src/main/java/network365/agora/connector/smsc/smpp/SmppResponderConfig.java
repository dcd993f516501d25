package network365.agora.connector.smsc.smpp;

import network365.agora.connector.smsc.smpp.protocolobjects.SmppConnectorConfig;

/**
 * The configuration for SMPP responder connectors provides detailed
 * configuration for one instance of a SMPP responder: port, system id, interface version,
 * session limit, bind timeout and retry interval.
 */
final class SmppResponderConfig
extends SmppConnectorConfig
implements Cloneable
{
   /**
    * The constants are 0..2, and setScInterfaceVersion rejects any other value.
    */
   public interface ScInterfaceVersion
   {
      /**
       * SMPP 3.3 Legacy
       */
      public static final int SMPP_3_3_LEGACY = 0;
      
      /**
       * SMPP 3.3
       */
      public static final int SMPP_3_3 = 1;
      
      /**
       * SMPP 3.4
       */
      public static final int SMPP_3_4 = 2;
   }
   
   private static final String DEFAULT_DESCRIPTION = "";
   private static final int DEFAULT_PORT = 0;
   private static final String DEFAULT_SYSTEM_ID = "";
   private static final int DEFAULT_SC_INTERFACE_VERSION = ScInterfaceVersion.SMPP_3_4;
   private static final int DEFAULT_SESSION_MAX = 10;
   /**
    * Stored in milliseconds, but the getter and setter work in whole seconds, so this default
    * reads back as 60.
    */
   private static final int DEFAULT_BIND_TIMEOUT_MILLIS = 60000; // 1 minute
   private static final int DEFAULT_RETRY_INTERVAL_MILLIS = 60000; // 1 minute
   
   private String description = DEFAULT_DESCRIPTION;
   private int port = DEFAULT_PORT;
   private String systemId = DEFAULT_SYSTEM_ID;
   private int scInterfaceVersion = DEFAULT_SC_INTERFACE_VERSION;
   private int sessionMax = DEFAULT_SESSION_MAX;
   private int bindTimeoutMillis = DEFAULT_BIND_TIMEOUT_MILLIS;
   private int retryIntervalMillis = DEFAULT_RETRY_INTERVAL_MILLIS;
         
   /**
    * Create a default configuration instance. 
    */
   public SmppResponderConfig()
   {      
   }
   
   /**
    * Every field of this class is a primitive or an immutable String, so the shallow copy shares
    * nothing mutable declared here.
    */
   public Object clone()
   {
      try
      {
         return super.clone();
      }
      catch(CloneNotSupportedException e)
      {
         // can never happen
         return null;
      }
   }

   /**
    * Optional description of the connector.
    */
   public String getDescription()
   {
      return description;
   }

   /** 
    * @see #getDescription
    */
   public void setDescription(String description)
   {
      this.description = description;
   }

   /**
    * Port number on which to listen for connections (range 0-65535).
    * Default port value is 0.
    */      
   public int getPort()
   {
      return port;
   }

   /**
    * @see #getPort
    * @param portNumber Port number to listen for connect requests.
    * @throws IllegalArgumentException Thrown when <code>portNumber</code> value is outside range
    * 0-65535.
    */
   public void setPort(int portNumber)
   {
      // 0 is accepted as well as being the default. The upper bound is the largest 16-bit port
      // number.
      if (portNumber >= 0 && portNumber <= 65535)
      {
         this.port = portNumber;
      }
      else
      {
         String s = new StringBuffer(128).append("Invalid port number ").append(portNumber)
            .append(". Value must be in the range 0..65535")
            .toString();
         throw new IllegalArgumentException(s);
      }
   }
   
   /**
    * The system id of the connector (at most 15 characters).
    * Default system id is the empty string.
    * @return Current system id
    */
   public String getSystemId()
   {
      return systemId;
   }
   
   /**
    * @see #getSystemId
    * @throws IllegalArgumentException If the system id is too long
    */
   public void setSystemId(String systemId)
   {
      // A null systemId fails here with NullPointerException from length(), before the field is
      // changed.
      if (systemId.length() > 15)
      {
         String s = "The maximum System ID length is 15 characters"; 
         throw new IllegalArgumentException(s);
      }
      
      this.systemId = systemId;
   }
   
   /**
    * The version of the SMPP protocol supported by the SC.
    * Default version is SMPP 3.4
    */
   public int getScInterfaceVersion()
   {
      return scInterfaceVersion;
   }
   
   /**
    * @see #getScInterfaceVersion
    */
   public void setScInterfaceVersion(int version)
   {
      switch(version)
      {
         case ScInterfaceVersion.SMPP_3_3_LEGACY:
         case ScInterfaceVersion.SMPP_3_3:
         case ScInterfaceVersion.SMPP_3_4:
            this.scInterfaceVersion = version;
            break;
         default:
            throw new IllegalArgumentException("Illegal ScInterfaceVersion selected.");
      }
   }
      
   /**
    * The maximum number of sessions that the connector can maintain.
    * The value must be greater than zero. 
    * Default value is 10 sessions.
    */
   public int getSessionMax()
   {
      return sessionMax;
   }
   
   /**
    * @see #getSessionMax
    */
   public void setSessionMax(int max)
   {
      // A value below 1 leaves the current setting unchanged and throws.
      if (max < 1)
      {
         String s = new StringBuffer(64).append("Illegal value ").append(max)
            .append(". Minimum value is 1.").toString();
         
         throw new IllegalArgumentException(s);
      }
         
      this.sessionMax = max;
   }
   
   /**
    * The timeout period for a session to complete the bind request/response handshake.
    * The timeout is measured in seconds.
    */
   public int getBindTimeout()
   {
      // Integer division drops any sub-second part, although the setter only ever stores whole
      // seconds.
      return bindTimeoutMillis / 1000;
   }
   
   /**
    * @see #getBindTimeout
    */
   public void setBindTimeout(int seconds)
   {
      if (seconds < 1)
      {         
         String s = new StringBuffer(64).append("Illegal value ").append(seconds)
            .append(". Minimum value is 1.").toString();
         
         throw new IllegalArgumentException(s);
      }
         
      // For example, setBindTimeout(90) stores 90000 and getBindTimeout() then returns 90.
      this.bindTimeoutMillis = seconds * 1000;
   }
   
   /**
    * The retry interval in seconds.
    */
   public int getRetryInterval()
   {
      // Reads back the value given to setRetryInterval, for example 60 for the default of 60000
      // ms.
      return retryIntervalMillis / 1000;
   }
   
   /**
    * @see #getRetryInterval
    */
   public void setRetryInterval(int seconds)
   {
      if (seconds < 1)
      {         
         String s = new StringBuffer(64).append("Illegal value ").append(seconds)
            .append(". Minimum value is 1.").toString();
         
         throw new IllegalArgumentException(s);
      }
         
      // The value is kept in milliseconds, so setRetryInterval(5) stores 5000.
      this.retryIntervalMillis = seconds * 1000;
   }
}
