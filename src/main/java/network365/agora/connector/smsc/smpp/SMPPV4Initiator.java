/*
 * Runs a client-mode SMPP v4.0 connector as a service thread and exposes its settings to a
 * management console. runService connects to the primary SMSC and checks the session once per
 * second. When the session is lost, it retries the primary, then a failover address if one is set,
 * and finally stops the service and raises an alert. Each connection attempt opens a socket, hands
 * it to a new session with a clone of the shared configuration, and reports the outcome through
 * the status summary. The synchronized getters and setters read and change that same configuration
 * object, so later connection attempts pick up new values. Message counters are bumped by the
 * protected increment methods and read back as Long values.
 */
package network365.agora.connector.smsc.smpp;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import network365.agora.connector.ServiceImpl;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppSessionException;
import network365.agora.snmp.TrapOids;
import network365.management.sdk.statistics.Counter;

/**
Class which implements the main service thread for an SMPP v4.0 session
in client mode.
*/

public final class SMPPV4Initiator extends ServiceImpl
{
   private SmppV4InitiatorConfig       cfg;                  //SMPP session configuration
   /**
    * Running total of messages sent, bumped one at a time by incrementCountOfMessagesSent and read
    * by getCountOfMessagesSent.
    */
   private Counter                     countOfMessagesSent;
   /**
    * Running total of messages received, bumped by incrementCountOfMessagesReceived and read by
    * getCountOfMessagesReceived.
    */
   private Counter                     countOfMessagesReceived;

   /**
    * Starts in the Disconnected. state with a new configuration object and new counters; nothing
    * connects until runService is called.
    */
   public SMPPV4Initiator ()
   {
      super("SMPP V4.0 Initiator");
      cfg = new SmppV4InitiatorConfig();
      setStatusSummary("Disconnected.");
      countOfMessagesSent = new Counter();
      countOfMessagesReceived = new Counter();
   }

   /**
    * Calls increment val times, so a val of 3 adds 3; zero or a negative val adds nothing because
    * the post-decrement test fails at once.
    */
   protected void incrementCountOfMessagesSent (int val) { for (; val-- >0; countOfMessagesSent.increment()); }
   /**
    * Same loop as for sent messages, applied to the received counter.
    */
   protected void incrementCountOfMessagesReceived (int val) { for (; val-- >0; countOfMessagesReceived.increment()); }

   /**
    * Service body: it leaves its loop only when serviceShouldRun is false or when every primary
    * and failover attempt has failed, and it stops any session still held before returning.
    */
   protected void runService ()
   {
      String                  host;                 //Host name used for the current connection attempt
      int                     port;                 //Port number used for the current connection attempt
      SmppV4InitiatorSession  session;              //Current SMPP v4.0 session
      // Countdown of attempts left for the address being retried; it is reset from the config
      // before the primary round and again before the failover round.
      int                     reconnectionAttempts;

      //
      //Attempt to connect to SMSC
      //
      host = cfg.getSMSCHost();
      port = cfg.getSMSCPort();
      // The first attempt has no delay before it; if it fails, session stays null and the loop
      // below goes straight into the retry round.
      session = connectSessionIfPossible(host, port);
      // Labelled so that the retry rounds can resume monitoring with continue and the give-up path
      // can leave with break.
      mainLoop:
      while (serviceShouldRun) {

         if (session != null) {
            // While the session's connection listener still runs, the connection is taken as
            // healthy, so the thread only sleeps one second and checks again.
            if (session.isConnectionListenerRunning()) {
               delaySeconds(1);
               continue;
            } else {
               // false skips the "Disconnecting..." step; the status shows the drop at once.
               disconnectSession(session, false);
               // Clearing the reference keeps the final cleanup from stopping this session a
               // second time.
               session = null;
               setStatusSummary("Disconnected.");
            }
         }

         //
         //No session running, retry the primary SMSC
         //
         reconnectionAttempts = cfg.getMaxReconnectionAttempts();
         // Post-decrement allows at most getMaxReconnectionAttempts tries. With 3 attempts and an
         // interval of 10, the primary is tried up to three more times, each after
         // delaySeconds(10). A value of zero or less skips this round entirely.
         while (serviceShouldRun && reconnectionAttempts-- > 0) {
            // The delay comes before each retry, so a just-dropped SMSC gets a full interval
            // before the next connect.
            delaySeconds(cfg.getRetryInterval());
            // Rechecked after the sleep, so a stop request made during the wait is not followed by
            // a new connection.
            if (serviceShouldRun) {
               // Host and port are reread on every try, so a management change to the primary
               // address takes effect on the next attempt.
               host = cfg.getSMSCHost();
               port = cfg.getSMSCPort();
               session = connectSessionIfPossible(host, port);
               if (session != null) {
                  // A new session sends control back to the top of mainLoop, where it is monitored
                  // again.
                  continue mainLoop;
               }
            }
         }

        // The message starts with the last primary address tried; it is logged only after the
        // failover round, when configured, has also failed.
        StringBuffer sb = new StringBuffer(128).append("Example Messaging Gateway failed to connect to SMSC at address [")
                                               .append(host)
                                               .append(":")
                                               .append(port)
                                               .append("]. ");

         //
         //Main attempts to connect to SMSC have failed, try failover adddress if there is one
         //
         if (!cfg.getFailoverSmscHost().equals("")) {

            //
            //Failover address is configured
            //
            reconnectionAttempts = cfg.getMaxReconnectionAttempts();
            // Unlike the primary round, this one tries immediately and sleeps only between
            // attempts: with 3 attempts there are three tries and two waits.
            while (serviceShouldRun && reconnectionAttempts > 0) {

               // Reread each time, so the failover address can also be changed while retries are
               // running.
               host = cfg.getFailoverSmscHost();
               port = cfg.getFailoverSmscPort();
               session = connectSessionIfPossible(host, port);
               if (session != null) {
                  break;
               }
               // Pre-decrement means no wait follows the final failed try; the loop then ends
               // because the count has reached zero.
               if (serviceShouldRun && --reconnectionAttempts > 0) {
                  delaySeconds(cfg.getRetryInterval());
               }
            }

            // Either connected, or here the connection attempt failed too many times
            if (session != null) {
                // Connected to the failover address, so monitoring resumes; if this session later
                // drops, the primary round runs first again.
                continue mainLoop;
            }

            sb.append("Failed to connect to secondary SMSC at address [")
              .append(host)
              .append(":")
              .append(port)
              .append("]. ");
         }
         // Giving up clears serviceShouldRun, then raises the SMSC_CONNECT_FAILED alert with the
         // assembled message before leaving the loop.
         serviceShouldRun = false;
         sb.append("Connector is being stopped.");
         log.alert(TrapOids.SMSC_CONNECT_FAILED, sb.toString());
         break mainLoop;
      }

      //
      //Clean up
      //
      if (session != null) {
         // Passing true shows Disconnecting... and then Disconnected. during a normal shutdown.
         disconnectSession(session, true);
         session = null;
      }
   }

//------------------------------
// Utility for connecting session
//------------------------------
   private SmppV4InitiatorSession connectSessionIfPossible (String host, int port)
   {
      //
      //Create copy of current session configuration
      //
      SmppV4InitiatorConfig   sessCfg = (SmppV4InitiatorConfig)cfg.clone();

      //
      //Connect to SMSC
      //
      log.info(new StringBuffer(128).append("Connecting to ").append(host).append(":").append(port).append("...").toString());
      // Returns a started session or null. Each failure path logs the host and port, sets a status
      // beginning with Disconnected. and returns null, so callers only need to test for null.
      setStatusSummary("Connecting...");
      Socket      socket;
      try {
         // UnknownHostException must be caught before IOException, its superclass, or Java rejects
         // the later catch as unreachable.
         socket = new Socket(host, port);
      } catch (UnknownHostException e) {
         log.error(new StringBuffer(128).append("SMSC Connection : error host ").append(host).append(":").append(port).toString());
         setStatusSummary(new StringBuffer(128)
                                .append("Disconnected. Unknown host ")
                                .append(host)
                                .toString());
         return null;
      } catch (IOException e) {
         log.error(new StringBuffer(128).append("SMSC Connection : error host ").append(host).append(":").append(port).append(", ").append(e.getMessage()).toString());
         setStatusSummary(new StringBuffer(128)
                                .append("Disconnected. I/O error connecting to ")
                                .append(host)
                                .append(":")
                                .append(port)
                                .toString());
         return null;
      } catch (SecurityException e) {

         // SecurityException is unchecked, so it is caught explicitly here to turn a blocked
         // connection into a null result instead of letting it propagate out of runService.
         log.error(new StringBuffer(128).append("SMSC Connection : error host ").append(host).append(":")
                   .append(port).append(", ").append("JVM Security Manager prevented making connection ")
                   .append(e.getMessage()).toString());

         setStatusSummary(new StringBuffer(128)
                                .append("Disconnected. JVM Security Manager prevented connection to ")
                                .append(host)
                                .append(":")
                                .append(port)
                                .toString());
         return null;
      }

      //
      //Get session going
      //
      ConnectionContext       sessCtx = new ConnectionContext(getServiceContext());
      // The session receives the cloned configuration rather than cfg itself, plus a new
      // ConnectionContext built from this service's context and the connectionFactory.
      SmppV4InitiatorSession  session = new SmppV4InitiatorSession(this, sessCtx, sessCfg, connectionFactory);
      log.trace("Starting v4.0 session...");
      try {
         // Hands the connected socket to the session. Both failure paths below call session.stop
         // before returning null, so a half-started session is shut down rather than abandoned.
         session.start(socket);
      } catch (SmppSessionException e) {
         log.error(new StringBuffer(128)
                              .append("SMSC Connection : Host ")
                              .append(host)
                              .append(":")
                              .append(port)
                              .append(", error: failed to start SMPP v4.0 session. ")
                              .append(e.getMessage())
                              .toString());

         setStatusSummary(new StringBuffer(128)
                                .append("Disconnected. Could not establish session, error: ")
                                .append(e.getMessage())
                                .toString());
         session.stop();
         return null;
      } catch (IOException e) {
         log.error(new StringBuffer(128)
                              .append("SMSC Connection : Host ")
                              .append(host)
                              .append(":")
                              .append(port)
                              .append(", error: ")
                              .append(e.getMessage())
                              .toString());

         setStatusSummary(new StringBuffer(128)
                                .append("Disconnected. I/O error connecting to ")
                                .append(host)
                                .append(":")
                                .append(port)
                                .toString());

         session.stop();
         return null;
      }

      //
      //Got session, update status
      //
      log.trace("Session started.");
      // Connected. is set only after start returns without an exception.
      setStatusSummary("Connected.");
      return session;
   }

   /**
    * setStatus decides whether the Disconnecting... and Disconnected. states are shown; runService
    * passes false when it has already detected the drop itself.
    */
   private void disconnectSession (SmppV4InitiatorSession session, boolean setStatus)
   {
      //
      //Disconnect session
      //
      if (setStatus) {
         setStatusSummary("Disconnecting...");
      }
      log.trace("Stopping session...");
      // stop runs between the two status updates, so the console shows Disconnecting... for as
      // long as stopping takes.
      session.stop();

      log.trace("Session stopped.");
      if (setStatus) {
         setStatusSummary("Disconnected.");
      }
   }

//--------------------------------------------------------------------------------
//Methods for management console
//--------------------------------------------------------------------------------
//--------------------
// Read-only attributes
//--------------------
   public synchronized Long getCountOfMessagesSent () { return new Long(countOfMessagesSent.getCount()); }
   /**
    * Counter values are boxed into new Long objects for the management console; these reads are
    * synchronized on this service, like most attributes here.
    */
   public synchronized Long getCountOfMessagesReceived () { return new Long(countOfMessagesReceived.getCount()); }

//--------------------
// Read/write attributes
//--------------------
   public synchronized String getDescription () { return cfg.getDescription(); }
   /**
    * Each setter rejects null through checkNullAttribute before touching cfg, and writes only the
    * shared configuration. Connection attempts clone cfg, so a new value is picked up by the next
    * attempt.
    */
   public synchronized void setDescription (String val) { checkNullAttribute(val, "Description"); cfg.setDescription(val); }
   public synchronized Integer getSMSCMode () { return new Integer(cfg.getSMSCMode()); }
   public synchronized void setSMSCMode (Integer val) { checkNullAttribute(val, "SessionMode"); cfg.setSMSCMode(val.intValue()); }
   public synchronized String getAccountName () { return cfg.getAccountName(); }
   public synchronized void setAccountName (String val) { checkNullAttribute(val, "AccountName"); cfg.setAccountName(val); }
   public synchronized String getAccountPassword () { return cfg.getAccountPassword(); }
   public synchronized void setAccountPassword (String val) { checkNullAttribute(val, "AccountPassword"); cfg.setAccountPassword(val); }
   public synchronized String getQueueName () { return cfg.getQueueName(); }
   public synchronized void setQueueName (String val) { checkNullAttribute(val, "QueueName"); cfg.setQueueName(val); }
   public synchronized Integer getRetryInterval () { return new Integer(cfg.getRetryInterval()); }
   /**
    * runService passes this value to delaySeconds before or between reconnection attempts.
    */
   public synchronized void setRetryInterval (Integer val) {
      checkNullAttribute(val, "RetryInterval");
      cfg.setRetryInterval(val.intValue());
   }
   public synchronized Integer getMaxReconnectionAttempts () { return new Integer(cfg.getMaxReconnectionAttempts()); }
   /**
    * Sets how many tries each of the primary and failover rounds gets. Zero or less makes
    * runService give up as soon as a session is lost or the first connect fails.
    */
   public synchronized void setMaxReconnectionAttempts (Integer val) {
      checkNullAttribute(val, "MaxReconnectionAttempts");
      cfg.setMaxReconnectionAttempts(val.intValue());
   }
   public synchronized String getSMSCHost () { return cfg.getSMSCHost(); }
   public synchronized void setSMSCHost (String val) { checkNullAttribute(val, "SMSCHost"); cfg.setSMSCHost(val); }
   public synchronized Integer getSMSCPort () { return new Integer(cfg.getSMSCPort()); }
   public synchronized void setSMSCPort (Integer val) { checkNullAttribute(val, "SMSCPort"); cfg.setSMSCPort(val.intValue()); }
   public synchronized String getFailoverSMSCHost () { return cfg.getFailoverSmscHost(); }
   /**
    * An empty string turns off the failover round in runService; any other value makes it try this
    * host after the primary round fails.
    */
   public synchronized void setFailoverSMSCHost (String val) { checkNullAttribute(val, "FailoverSMSCHost"); cfg.setFailoverSmscHost(val); }
   public synchronized Integer getFailoverSMSCPort () { return new Integer(cfg.getFailoverSmscPort()); }
   public synchronized void setFailoverSMSCPort (Integer val) { checkNullAttribute(val, "FailoverSMSCPort"); cfg.setFailoverSmscPort(val.intValue()); }
   public synchronized Boolean getKeepAlive () { return new Boolean(cfg.getTcpKeepAlive()); }
   public synchronized void setKeepAlive (Boolean val) { checkNullAttribute(val, "KeepAlive"); cfg.setTcpKeepAlive(val.booleanValue()); }
   public synchronized String getSMSCSystemId () { return cfg.getSMSCSystemId(); }
   public synchronized void setSMSCSystemId (String val) { checkNullAttribute(val, "SMSCSystemId"); cfg.setSMSCSystemId(val); }
   public synchronized String getSMSCSystemType () { return cfg.getSMSCSystemType(); }
   public synchronized void setSMSCSystemType (String val) { checkNullAttribute(val, "SMSCSystemType"); cfg.setSMSCSystemType(val); }
   public synchronized String getSMSCPassword () { return cfg.getSMSCPassword(); }
   public synchronized void setSMSCPassword (String val) { checkNullAttribute(val, "SMSCPassword"); cfg.setSMSCPassword(val); }
   public synchronized String getDefaultSMSCCharset () { return cfg.getSmscDefaultCharset(); }
   public synchronized void setDefaultSMSCCharset (String val) { checkNullAttribute(val, "DefaultSMSCCharset"); cfg.setSmscDefaultCharset(val); }
   public synchronized String getSecondarySMSCCharset () { return cfg.getSmscSecondaryCharset(); }
   public synchronized void setSecondarySMSCCharset (String val) { checkNullAttribute(val, "SecondarySMSCCharset"); cfg.setSmscSecondaryCharset(val); }

   public Boolean getConvertAsciiToWideEnabled()
   {
       return new Boolean(cfg.getConvertAsciiToWideEnabled());
   }

   public void setConvertAsciiToWideEnabled(Boolean val)
   {
       checkNullAttribute(val, "ConvertAsciiToWideEnabled");
       cfg.setConvertAsciiToWideEnabled(val.booleanValue());
   }

   public synchronized String getUserDcsToCharsetMap () { return cfg.getDcsToCharsetMapString(); }
   public synchronized void setUserDcsToCharsetMap (String val) { checkNullAttribute(val, "UserDcsToCharsetMap"); cfg.setDcsToCharsetMapString(val); }
   public synchronized String getUserCharsetToDcsMap () { return cfg.getCharsetToDcsMapString(); }
   public synchronized void setUserCharsetToDcsMap (String val) { checkNullAttribute(val, "UserCharsetToDcsMap"); cfg.setCharsetToDcsMapString(val); }
   public synchronized Integer getSMSCBatchSize () { return new Integer(cfg.getRecipientBatchSize()); }
   public synchronized void setSMSCBatchSize (Integer val) { checkNullAttribute(val, "SMSCBatchSize"); cfg.setRecipientBatchSize(val.intValue()); }
   public synchronized String getSMSCReceiverListenAddress () { return cfg.getSMSCReceiverListenAddress(); }
   public synchronized void setSMSCReceiverListenAddress (String val) { checkNullAttribute(val, "SMSCReceiverListenAddress"); cfg.setSMSCReceiverListenAddress(val); }
   public synchronized Integer getSMSCReceiverListenTON () { return new Integer(cfg.getSMSCReceiverListenTON()); }
   public synchronized void setSMSCReceiverListenTON (Integer val) { checkNullAttribute(val, "SMSCReceiverListenTON"); cfg.setSMSCReceiverListenTON(val.intValue()); }
   public synchronized Integer getSMSCReceiverListenNPI () { return new Integer(cfg.getSMSCReceiverListenNPI()); }
   public synchronized void setSMSCReceiverListenNPI (Integer val) { checkNullAttribute(val, "SMSCReceiverListenNPI"); cfg.setSMSCReceiverListenNPI(val.intValue()); }
   public synchronized Integer getEnquireLinkInterval () { return new Integer(cfg.getEnquireLinkInterval()); }
   public synchronized void setEnquireLinkInterval (Integer val) { checkNullAttribute(val, "EnquireLinkInterval"); cfg.setEnquireLinkInterval(val); }
   public synchronized Integer getOperationResponseTimeout () { return new Integer(cfg.getResponseTimeout()); }
   public synchronized void setOperationResponseTimeout (Integer val) { checkNullAttribute(val, "OperationResponseTimeout"); cfg.setResponseTimeout(val); }
   public synchronized Integer getSMSCMessageSubmissionDelayMillis () { return new Integer(cfg.getSMSCMessageSubmissionDelayMillis()); }
   public synchronized void setSMSCMessageSubmissionDelayMillis (Integer val) { checkNullAttribute(val, "SMSCMessageSubmissionDelayMillis"); cfg.setSMSCMessageSubmissionDelayMillis(val.intValue()); }

   /**
    * Formats the codes as uppercase hexadecimal without a prefix, joined by a comma and a space:
    * {0x58, 0x14} gives "58, 14", and an empty array gives an empty string.
    */
   public synchronized String getTransientSmppErrorCodes ()
   {
      int[]          codes = cfg.getTransientSmppErrorCodes();
      StringBuffer   b = new StringBuffer(128);
      for (int i=0; i<codes.length; i++) {
         b.append(Integer.toString(codes[i], 16).toUpperCase());
         if (i < codes.length-1) {
            b.append(", ");
         }
      }

      return b.toString();
   }

   /**
    * Parses the format the getter produces: it splits on commas, trims each token and reads it as
    * hexadecimal, so " 58,14 " gives {0x58, 0x14}.
    */
   public void setTransientSmppErrorCodes (String val)
   {
      checkNullAttribute(val, "TransientSmppErrorCodes");
      // StringTokenizer drops empty pieces between adjacent commas, so "58,,14" still yields two
      // codes. A blank piece such as "58, ,14" trims to an empty token and fails parsing.
      StringTokenizer   tokenizer = new StringTokenizer(val, ",");
      // The array is sized from countTokens before parsing; this matches the loop below because
      // the same tokenizer supplies the tokens.
      int[]             codes = new int[tokenizer.countTokens()];
      String            t;
      for (int i=0; tokenizer.hasMoreTokens(); ) {
         t = tokenizer.nextToken().trim();
         try {
            codes[i++] = Integer.parseInt(t, 16);
         } catch (NumberFormatException e) {
            // Any bad token throws before setTransientSmppErrorCodes is reached, so the stored
            // codes are left unchanged.
            throw new IllegalArgumentException(new StringBuffer(128)
                                                    .append("Invalid integer token [")
                                                    .append(t)
                                                    .append("] in value [")
                                                    .append(val)
                                                    .append("].")
                                                    .toString());
         }
      }

      cfg.setTransientSmppErrorCodes(codes);
   }

   /**
    * Exposes the same status summary that runService and connectSessionIfPossible update.
    */
   public synchronized String getSMPPConnectionStatus () { return getStatusSummary(); }
   /**
    * Delegates to the inherited startup mode, marked final and synchronized here.
    */
   public final synchronized Integer getStartupMode () { return super.getStartupMode(); }
   public synchronized void setStartupMode (Integer startupMode) { super.setStartupMode(startupMode); }

   public String getRecipientMsnSuffix ()
   {
       return cfg.getRecipientMsnSuffix();
   }

   public void setRecipientMsnSuffix (String suffix)
   {
       cfg.setRecipientMsnSuffix(suffix);
   }

   public Boolean getAdditionalParametersEnabled()
   {
       return new Boolean(cfg.getAdditionalParametersEnabled());
   }

   public void setAdditionalParametersEnabled (Boolean enabled)
   {
       checkNullAttribute(enabled, "AdditionalParametersEnabled");
       cfg.setAdditionalParametersEnabled(enabled);
   }

   public Integer getBindParameterFacilitiesMask ()
   {
       return new Integer(cfg.getBindParameterFacilitiesMask());
   }

   public void setBindParameterFacilitiesMask (Integer mask)
   {
       checkNullAttribute(mask, "BindParameterFacilitiesMask");
       cfg.setBindParameterFacilitiesMask(mask.intValue());
   }

   public Integer getSubmitSmParameterMessageClass()
   {
       return new Integer(cfg.getSubmitSmParameterMessageClass());
   }

   public void setSubmitSmParameterMessageClass (Integer messageClass)
   {
       checkNullAttribute(messageClass, "SubmitSmParameterMessageClass");
       cfg.setSubmitSmParameterMessageClass(messageClass.intValue());
   }

   public Integer getSubmitSmParameterMessagingMode()
   {
       return new Integer(cfg.getSubmitSmParameterMessagingMode());
   }

   public void setSubmitSmParameterMessagingMode (Integer messagingMode)
   {
       checkNullAttribute(messagingMode, "SubmitSmParameterMessagingMode");
       cfg.setSubmitSmParameterMessagingMode(messagingMode.intValue());
   }

   public Integer getSubmitSmParameterTelematicInterworking()
   {
       return new Integer(cfg.getSubmitSmParameterTelematicInterworking());
   }

   public void setSubmitSmParameterTelematicInterworking (Integer telematicInterworking)
   {
       checkNullAttribute(telematicInterworking, "SubmitSmParameterTelematicInterworking");
       cfg.setSubmitSmParameterTelematicInterworking(telematicInterworking.intValue());
   }

   public Integer getSubmitSmParameterSmDefaultMessageId()
   {
       return new Integer(cfg.getSubmitSmParameterSmDefaultMessageId());
   }

   public void setSubmitSmParameterSmDefaultMessageId (Integer messageId)
   {
       checkNullAttribute(messageId, "SubmitSmParameterSmDefaultMessageId");
       cfg.setSubmitSmParameterSmDefaultMessageId(messageId.intValue());
   }

   public String getSubmitSmParameterPrivacyAuthenticationString()
   {
       // The byte-array parameters from here on are shown and set as space-separated two-digit
       // hex, converted by byteToHexString and hexStringToByte.
       return byteToHexString(cfg.getSubmitSmParameterPrivacyAuthenticationString());
   }

   public void setSubmitSmParameterPrivacyAuthenticationString (String privacyAuthenticationString)
   {
       checkNullAttribute(privacyAuthenticationString, "SubmitSmParameterPrivacyAuthenticationString");
       // Null is rejected first; an empty string then stores an empty array, and malformed hex
       // throws IllegalArgumentException before cfg is changed.
       cfg.setSubmitSmParameterPrivacyAuthenticationString(hexStringToByte(privacyAuthenticationString));
   }

   public String getSubmitSmParameterPDCMessageClass()
   {
       return byteToHexString(cfg.getSubmitSmParameterPDCMessageClass());
   }

   public void setSubmitSmParameterPDCMessageClass (String messageClass)
   {
       checkNullAttribute(messageClass, "SubmitSmParameterPDCMessageClass");
       cfg.setSubmitSmParameterPDCMessageClass(hexStringToByte(messageClass));
   }

   public String getSubmitSmParameterPDCPresentationOptions()
   {
       return byteToHexString(cfg.getSubmitSmParameterPDCPresentationOptions());
   }

   public void setSubmitSmParameterPDCPresentationOptions (String presentationOptions)
   {
       checkNullAttribute(presentationOptions, "SubmitSmParameterPDCPresentationOptions");
       cfg.setSubmitSmParameterPDCPresentationOptions(hexStringToByte(presentationOptions));
   }

   public String getSubmitSmParameterPDCAlertingMechanism()
   {
       return byteToHexString(cfg.getSubmitSmParameterPDCAlertingMechanism());
   }

   public void setSubmitSmParameterPDCAlertingMechanism (String alertingMechanism)
   {
       checkNullAttribute(alertingMechanism, "SubmitSmParameterPDCAlertingMechanism");
       cfg.setSubmitSmParameterPDCAlertingMechanism(hexStringToByte(alertingMechanism));
   }

   public String getSubmitSmParameterPDCTeleservice()
   {
       return byteToHexString(cfg.getSubmitSmParameterPDCTeleservice());
   }

   public void setSubmitSmParameterPDCTeleservice (String teleservice)
   {
       checkNullAttribute(teleservice, "SubmitSmParameterPDCTeleservice");
       cfg.setSubmitSmParameterPDCTeleservice(hexStringToByte(teleservice));
   }

   public String getSubmitSmParameterPDCPredefinedMessage()
   {
       return byteToHexString(cfg.getSubmitSmParameterPDCPredefinedMessage());
   }

   public void setSubmitSmParameterPDCPredefinedMessage (String predefinedMsgString)
   {
       checkNullAttribute(predefinedMsgString, "SubmitSmParameterPDCPredefinedMessage");
       cfg.setSubmitSmParameterPDCPredefinedMessage(hexStringToByte(predefinedMsgString));
   }

   public String getSubmitSmParameterOriginatorSubaddress()
   {
       return byteToHexString(cfg.getSubmitSmParameterOriginatorSubaddress());
   }

   public void setSubmitSmParameterOriginatorSubaddress (String subaddressString)
   {
       checkNullAttribute(subaddressString, "SubmitSmParameterSubaddressOriginator");
       cfg.setSubmitSmParameterOriginatorSubaddress(hexStringToByte(subaddressString));
   }

   public String getSubmitSmParameterDestinationSubaddress()
   {
       return byteToHexString(cfg.getSubmitSmParameterDestinationSubaddress());
   }

   public void setSubmitSmParameterDestinationSubaddress (String subaddressString)
   {
       checkNullAttribute(subaddressString, "SubmitSmParameterSubaddressDestination");
       cfg.setSubmitSmParameterDestinationSubaddress(hexStringToByte(subaddressString));
   }

   /**
    * Writes each byte as two uppercase hex digits followed by a space, then trims the last space:
    * {0x0A, (byte)0xF3} gives "0A F3", and an empty array gives "".
    */
   private String byteToHexString (byte[] aByteArray)
   {
       String hexStr = "0123456789ABCDEF";
       // A capacity of three characters per byte fits two digits and a separator.
       StringBuffer sb = new StringBuffer(aByteArray.length * 3);
       for (int i = 0; i < aByteArray.length; i++) {
           // The mask strips the sign bits the shift carries in for negative bytes: (byte)0xF3 is
           // -13, -13 >> 4 is -1, and -1 & 0xF is 15, which gives F.
           sb.append(hexStr.charAt((aByteArray[i] >> 4) & 0xF)); // upper nibble
           sb.append(hexStr.charAt(aByteArray[i] & 0xF)); // lower nibble
           sb.append(' ');
       }
       return sb.toString().trim();
   }

   /**
    * Inverse of byteToHexString: null or empty input gives an empty array; otherwise each
    * space-separated token must be exactly two hex digits, in either case.
    */
   private byte[] hexStringToByte (String aHexString)
   {
       if (aHexString == null || aHexString.equals("")) {
           return new byte[0];
       }
       // Only the space character separates tokens, so tabs or commas end up inside a token and
       // fail the length or digit check; runs of spaces are skipped.
       StringTokenizer tokenizer = new StringTokenizer(aHexString, " ");
       byte[] ret = new byte[tokenizer.countTokens()];
       for (int i = 0; tokenizer.hasMoreTokens(); ) {
           // Upper-casing lets lowercase input such as "f3" pass charToByte.
           String token = tokenizer.nextToken().toUpperCase();
           if (token.length() != 2) {
               throw new IllegalArgumentException(new StringBuffer(128)
                                                      .append("Illegal token [")
                                                      .append(token)
                                                      .append("] in hex string [")
                                                      .append(aHexString)
                                                      .append("].")
                                                      .toString());
           }
           // High nibble first: for "F3", 15 << 4 is 240, which the cast stores as -16, bit
           // pattern 0xF0.
           ret[i] = (byte)(charToByte(token.charAt(0)) << 4);
           // OR-ing in the low nibble 3 gives 0xF3. charToByte returns only 0 to 15, so the OR
           // cannot disturb the high nibble. The index advances only here, after both digits have
           // converted.
           ret[i++] |= charToByte(token.charAt(1));
       }
       return ret;
   }

   /**
    * Maps one uppercase hex digit to 0 to 15; anything else, including a lowercase letter passed
    * directly, throws IllegalArgumentException.
    */
   private byte charToByte(char c)
   {
       if (c >= '0' && c <= '9') {
           return (byte)(c - '0');
       } if (c >= 'A' && c <= 'F') {
           return (byte)((c - 'A') + 10);
       } else {
           throw new IllegalArgumentException(new StringBuffer().append("Invalid hex char [").append(c).append("]").toString());
       }
   }
}
