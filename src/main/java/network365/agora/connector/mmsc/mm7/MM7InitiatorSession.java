/*
 * Runs a worker thread that takes outgoing messages from an Agora session one at a time. Each
 * submit request is encoded to MM7 by the transcoder and sent to the MMSC over a new
 * RelayConnection, and the MMSC's answer goes back to the original sender as an Agora message.
 * Most settings can be changed only while shouldRun is false. startSession checks the required
 * settings and starts the thread; stopSessionAndWait clears the flag, closes the session,
 * interrupts the thread and joins it. Each loop pass builds a COMMIT/BACKOFF mask that decides
 * whether the session is committed or rolled back and whether the thread sleeps
 * retryIntervalMillis before the next receive.
 */
package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.content.ContentException;
import com.openwave.mms.mm7.APIException;
import com.openwave.mms.mm7.ErrorCode;
import com.openwave.mms.mm7.FaultResponse;
import com.openwave.mms.mm7.RelayConnection;
import com.openwave.mms.mm7.Request;
import com.openwave.mms.mm7.Response;
import com.openwave.mms.mm7.SubmitRequest;
import com.openwave.mms.mm7.SubmitResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import network365.agora.api.Address;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.connector.Session;
import network365.agora.api.server.ServiceContext;

class MM7InitiatorSession extends Thread {
	private static final String THREAD_NAME = "MM7 Initiator Session";
 	
	private ServiceContext serviceContext;
    private Session agoraSession;
    private MM7MessageTranscoder mmsTranscoder = new MM7MessageTranscoder();
    
    
	private String mmscHostname;
    private int mmscPort = -1;
    private String mmscUsername;
    private String mmscPassword;

    private Socket mmscConnection;
    private long  retryIntervalMillis;
    
    /**
     * Written by stopSessionAndWait on the caller's thread and read by run on the worker thread.
     * volatile makes the cleared value visible, so the loop ends once the current pass finishes.
     */
    private volatile boolean shouldRun;

    /**
     * Bit mask of loop outcomes. Because COMMIT is 1 and BACKOFF is 2, a value of 2 means roll
     * back and sleep, 1 means commit with no sleep, and 3 would mean both. Assigning BACKOFF
     * outright drops the COMMIT bit, while |= keeps it.
     */
    private static class OperationStatus {
        public static final int COMMIT = 1;
        public static final int BACKOFF = 2;

        public static boolean shouldCommit(int mask) {
            return (mask & COMMIT) != 0;
        }

        public static boolean shouldBackOff(int mask) {
            return (mask & BACKOFF) != 0;
        }
    }
    
    MM7InitiatorSession() {
        super(THREAD_NAME);
    }
    
    /**
     * Like the other shouldRun-guarded setters, this silently ignores the call once the thread is
     * running, so configuration cannot change under the worker. MM7Initiator calls every setter
     * before startSession.
     */
    synchronized void setServiceContext(ServiceContext serviceContext) {
        if (!shouldRun) {
            this.serviceContext = serviceContext;
        }
    }
    
    synchronized void setSession(Session smppSession) {
        if (!shouldRun) {
        	this.agoraSession = smppSession;
        }
    }
    
    synchronized void setMmscAddress(String hostname, int port) {
        if (!shouldRun) {
        	this.mmscHostname = hostname;
        	this.mmscPort = port;
        }
    }

    synchronized void setRetryIntervalMillis(long value){
        if (!shouldRun) {
        	this.retryIntervalMillis = value;
        }
    }
    
    public void setMmscTcpKeepAlive(boolean keepAlive) {
    } 

    /**
     * A second call after a successful start does nothing because shouldRun is already true.
     * mmscPort must not still hold its -1 sentinel. The username and password are not checked.
     * shouldRun is set before super.start() so the new thread's loop condition is true from its
     * first check.
     */
    synchronized void startSession() throws Exception {
        if (!shouldRun) {
            if (serviceContext == null
             || agoraSession == null
             || mmscHostname == null
             || mmscPort == -1) 
            {
        		throw new Exception("Insufficient configuration"); 
            } 
            else {
                shouldRun = true;
        		super.start();
            }
        }
    }
    
    /**
     * Does nothing unless the thread was started. The interrupt cuts a back-off sleep short; run
     * swallows that InterruptedException and then sees shouldRun false.
     */
    void stopSessionAndWait() {
        if (shouldRun) {
            shouldRun = false;
        	agoraSession.close();
            interrupt();
            boolean interrupted;

            // join is retried whenever the calling thread is itself interrupted, so this method
            // returns only after run has exited. The caller's interrupt status is not restored.
            do {
                interrupted = false;
                try {
                    super.join();
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            } while (interrupted);

            // Cleared only after the join, so the worker never finds this field null while it is
            // still running.
            agoraSession = null;
        }
    }
   
    boolean isConnected()
    {
    	if (mmscConnection != null)
    		return true;
    	else
    		return false;
    }

    // Processing loop
    //
    public void run() {
    	serviceContext.logEvent(65, "MM7 initiator session thread started.");
    	while (shouldRun){
    		Message agoraMessage = null;
    		Request mmsSubmitMessage = null;
    	    List routableList = new ArrayList();
    	    List unroutableList = new ArrayList();
    		int opStatus;
            
    		try {
    			serviceContext.logEvent(55, "Waiting for the outgoing MDP message...");
    			// Each pass handles exactly one received message, and the pass always ends in
    			// either a commit or a rollback of the session.
    			agoraMessage = agoraSession.receive();
    			
    			serviceContext.logEvent(55, "Outgoing MDP message received. Encoding to MM7 message...");
    			mmsTranscoder.encodeTransactionID(agoraMessage);
    			String type = mmsTranscoder.encodeMessageType(agoraMessage);
    			
    			if(type == "MM7_SUBMIT_REQ")
    			{
    				mmsSubmitMessage = mmsTranscoder.encodeSubmitRequest( agoraMessage);
    			}
    			
    			// mmsSubmitMessage stays null for every message type other than a submit request.
    			// Such messages are committed without being sent to the MMSC.
    			if(mmsSubmitMessage != null)
    			{
    				serviceContext.logEvent(55, "Outgoing MDP message encoded to MM7 message. ");
    				opStatus = submitEncodedMessage((SubmitRequest)mmsSubmitMessage, agoraMessage);
    			}
    			else
    			{
    				serviceContext.logEvent(55, "Outgoing MDP message had no routable recipients");
    				opStatus = OperationStatus.COMMIT;
    			}
            } catch (IOException eee) {
                serviceContext.logEvent(70, "Problems encoding the MDP message to MM7 message: " + eee.toString());
                unroutableList.addAll(routableList);
                opStatus = OperationStatus.COMMIT;
            }  catch (ConnectionException ce) {
                serviceContext.logEvent(70, "Problems connecting to the MDP server: " + ce.toString());
                opStatus = OperationStatus.BACKOFF;
            } catch (Exception ioe) {
                serviceContext.logEvent(70, "Problems connecting to the MMSC: " + ioe.toString());
                opStatus = OperationStatus.BACKOFF;
    		} catch (Throwable th) {
                serviceContext.logEvent(80, "Unrecognized problems in the MM7InitiatorSession: " + th.toString());
    			unroutableList.addAll(routableList);
    			opStatus = OperationStatus.COMMIT;    		
    		}
            
            // An NDR is sent only when the pass is going to commit, there are unroutable
            // recipients, and a message was actually received.
            if(OperationStatus.shouldCommit(opStatus) && (unroutableList.size() != 0) && (agoraMessage != null))
            {
                serviceContext.logEvent(55, "Preparing the NDR message...");
            	
                Message ndrMsg = prepareNdr(agoraMessage, unroutableList);
                if (ndrMsg != null) {
                    try {
                        serviceContext.logEvent(55, "Sending NDR message...");
                        agoraSession.send(ndrMsg);
                        serviceContext.logEvent(55, "NDR message successfully sent.");
                    } catch (ConnectionException e) {
                        serviceContext.logEvent(80,
                                new StringBuffer(128).append("Unexpected error submitting NDR message; discarding.  ")
                            .append("Exception: ").append(e.toString()).toString());
                        // Replacing the mask with BACKOFF clears the COMMIT bit. The received
                        // message is therefore rolled back below instead of committed, which also
                        // undoes the NDR.
                        opStatus = OperationStatus.BACKOFF;
                    }
                } 
                else 
                {
                    serviceContext.logEvent(70, "Could not prepare NDR; discarding");
                }
            }
            
            if (OperationStatus.shouldCommit(opStatus)) {
                try {
                    serviceContext.logEvent(55, "Commiting the MDP session...");
                    agoraSession.commit();
                    serviceContext.logEvent(55, "MDP session successfully commited.");
                } catch (ConnectionException ce) {
                    serviceContext.logEvent(70, "Problems commiting the MDP session: " + ce.toString());
                    // A failed commit sets the mask to BACKOFF, so the rollback block below still
                    // runs in this same pass.
                    opStatus = OperationStatus.BACKOFF;
                }
            }
            // Runs both when no commit was wanted and when the commit just failed.
            if (!OperationStatus.shouldCommit(opStatus)) {
                try {
                    serviceContext.logEvent(55, "Rolling back the MDP session...");
                	agoraSession.rollback();
                    serviceContext.logEvent(55, "MDP session successfully rolled back.");
                } catch (ConnectionException ce) {
                    serviceContext.logEvent(70, "Problems commiting the MDP session: " + ce.toString());
                    opStatus |= OperationStatus.BACKOFF;
                }
            }

            // Checking shouldRun skips the sleep once a stop has been requested, so the join in
            // stopSessionAndWait is not delayed by a full retry interval.
            if (OperationStatus.shouldBackOff(opStatus) && shouldRun) {
            	try {
                    serviceContext.logEvent(65, "Failed operation will be retried in "+retryIntervalMillis+" ms.");
            		Thread.sleep(retryIntervalMillis);
            	} catch(InterruptedException ie) {
            	}
            }            
    	}
        serviceContext.logEvent(65, "EAIF initiator session thread exiting.");

    }  
    
    /**
     * Opens a fresh sender connection for each message. It sends the request, relays the decoded
     * response to the original sender through the Agora session, and then maps the MMSC status
     * code onto an OperationStatus mask.
     */
    private int submitEncodedMessage(SubmitRequest mmsMessage, Message agoraMessage)  throws IOException, APIException, ContentException
    {
    	RelayConnection conn = null;
    	Response response = null;
    	int opStatus = 7777;
    	
    	try {
    		
            serviceContext.logEvent(65, "Opening connection to the MMSC...");
            conn = RelayConnection.createSender(mmscHostname, mmscUsername, mmscPassword);
            if(conn != null)
            {
            
            	serviceContext.logEvent(55, "Connection to the MMSC successfully opened.");
            	// keep the raw response so a fault can be inspected below
            	response = conn.sendRequest(mmsMessage);
            	// When the MMSC answers with a fault, this cast throws ClassCastException. The
            	// catch below then reads the same response object as a FaultResponse.
            	SubmitResponse sresponse = (SubmitResponse)response;
                String status_text = sresponse.getStatusText();
                ErrorCode status_code = sresponse.getStatusCode();
                int responce_code = status_code.getCode();
                sresponse.getTransactionID();
                sresponse.getMessageID();
                sresponse.getMM7Version();

                Message agoraMM7ResponceMessage = MessageFactory.createMessage();
                mmsTranscoder.decodeSubmitResponse( agoraMM7ResponceMessage, sresponse);
                // addressed to the sender of the message, and correlated with its id
                try {
                    // If the original message has no FROM, the exception skips both this line and
                    // the correlation line, and the response is still sent without a recipient or
                    // correlation id.
                    agoraMM7ResponceMessage.setPropertySetArray(Prop.TO, agoraMessage.getPropertySetArrayReadOnly(Prop.FROM));
                    agoraMM7ResponceMessage.setStringArray(Prop.CORRELATION_ID, new String[] {agoraMessage.getString(Prop.MESSAGE_ID)});
                } catch (PropertyNotFoundException e) {
                }
                // The response message goes out before the status code is examined, so the sender
                // is told of every submit response whatever its code.
                agoraSession.send(agoraMM7ResponceMessage);            	

                // Codes 205, 206, 1000 and 1100 commit. Only 205 and 206 are logged as a success.
                switch (responce_code)
            	{
	            	case 205:
	            	case 206:
	            		serviceContext.logEvent(55, "Message has been successfully sent. Response code: " + responce_code + " " +  "Response message: " + status_text);
	            		opStatus = OperationStatus.COMMIT;
	            		break;
	            	case 1000:
	            		opStatus = OperationStatus.COMMIT;
	            		break;
	            	case 1100:
	            		opStatus = OperationStatus.COMMIT;
	              		break;
	          	}
            
                printResponse(sresponse);
            } // end if
    	}
        catch (ClassCastException e)
    	{
    		// the MMSC answered with a fault instead of a submit response
    		FaultResponse resp = (FaultResponse)response;            		
	           
            ErrorCode status_code = resp.getStatusCode();
            int responce_code = status_code.getCode();
            switch(responce_code)
            {
	            // The listed codes are treated as temporary and set BACKOFF; any other code is
	            // permanent and commits. For example, a fault code of 503 rolls the message back
	            // and sleeps, while 400 is committed.
	            case 200:
	            case 201:
	            case 202:	            	
	            case 500:
	            case 501:
	            case 502:
	            case 503:
	            case 504:
	            case 505:
	            case 597:
	            case 599:
	            	serviceContext.logEvent(55,
	            			"Temporary problems sending MMS message. Response code: " + responce_code + " " + "Response message: " + status_code);
					opStatus = OperationStatus.BACKOFF;
					break;
			  default:

	            	serviceContext.logEvent(55, 
	            			"Permanent problems sending MMS message. Response code: " + responce_code + " " + "Response message: " + status_code);
					opStatus = OperationStatus.COMMIT;
					break;
            }
    	}    		
    	catch (MalformedURLException e) {
            // An unusable MMSC address or an API failure backs off, so the message is rolled back
            // and tried again on a later pass.
            serviceContext.logEvent(70, "Connection to the MMSC failed: " + e.toString());
            e.printStackTrace();
            opStatus = OperationStatus.BACKOFF;
		} catch (APIException e) {
            serviceContext.logEvent(70, "Connection to the MMSC failed: " + e.toString());
			e.printStackTrace();
			opStatus = OperationStatus.BACKOFF;
		} catch (ConnectionException e) {
			e.printStackTrace();
		} catch (MM7TranscoderException e) {
			e.printStackTrace();
		}
    	return opStatus;
    }   
    
    /**
     * Builds a delivery-status message addressed to the original sender. It returns null when the
     * original has no FROM, and the caller then logs and discards it.
     */
    private final Message prepareNdr(Message message, List unroutableList) {
        
    	Message ndr = MessageFactory.createMessage();
            
        try {
            ndr.setPropertySetArray(Prop.TO, message.getPropertySetArrayReadOnly(Prop.FROM));
        } catch(PropertyNotFoundException ex) {
            serviceContext.logEvent(70, "Problems preparing NDR. No originator address in original message.");
            return null;
        }
        // Every entry in unroutableList must be an Address, or toArray throws ArrayStoreException.
        Address[] failedRecipients = (Address[])unroutableList.toArray(new Address[0]);
        ndr.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, failedRecipients);
        
        String[] correlationIDs;
        try {
            String[] tmp = message.getStringArray(Prop.CORRELATION_ID);
            // Slot 0 is reserved for the original's own message id, and the existing correlation
            // ids shift up by one. Existing ids ["a","b"] with message id "m" become
            // ["m","a","b"].
            correlationIDs = new String[tmp.length+1];
            System.arraycopy(tmp, 0, correlationIDs, 1, tmp.length);
        } catch(PropertyNotFoundException ex) {
            correlationIDs = new String[1];
        }
        try {
            correlationIDs[0] = message.getString(Prop.MESSAGE_ID);
        } catch(PropertyNotFoundException ex) {
            // A missing message id leaves an empty string in slot 0, so the array never contains
            // null.
            correlationIDs[0] = "";
        }
        ndr.setStringArray(Prop.CORRELATION_ID, correlationIDs);

        ndr.setString(Prop.CONTENT_TYPE, "message/delivery-status");

        return ndr;
    }
    
    private static void printResponse(Response rsp)
    {
        SubmitResponse sresponse = null;
    	FaultResponse resp = null;
    	if (rsp instanceof SubmitResponse)
    	{
    		sresponse = (SubmitResponse)rsp;
 
    	}
    	else
    	{
    		resp = (FaultResponse)rsp;
    	}
    }

	/**
	 * Unlike the shouldRun-guarded setters, this one and setMmscUsername take effect even while
	 * the thread runs. The new value is read at the next createSender call.
	 */
	public synchronized void setMmscPassword(String value) {
		this.mmscPassword = value;
	}

	public synchronized void setMmscUsername(String value) {
		this.mmscUsername = value;
	}
}
