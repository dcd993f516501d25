package network365.agora.connector.gsmterm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.server.ServiceContext;

/**
 * GsmTerminalIOProcessor is responsible for providing the complete encoding of
 * the AT+ requests as per GSM protocol specification.
 * <br>
 * Implemented methods are aimed to ensure that only the requests that are of
 * generic nature are implemented. The brand/model specific encoding should
 * constitute another sub-class of this class, such as GsmTerminalIOProcessorM20.
 * The factory mechanism selects the approariate sub-class based on the model
 * and vendor information.
 */

abstract public class GsmTerminalIOProcessor {

	private static final String VENDOR_SIEMENS = "SIEMENS";
	private static final String MODEL_M20 = "M20";

	/**
	 * Protected so that model-specific subclasses can log through the same context; it is null
	 * until setServiceContext is called.
	 */
	protected ServiceContext serviceContext;


	/**
	 * Returns the GsmTerminal IO Processor for a particular make of GSM terminal
	 *
	 * @param vendor  A vendor identifier, can be null if the model is not
	 *                understood
	 * @param model   A model identifier, can be null if teh vendor is not
	 *                understood
	 * @return        The I/O processor instance
	 */
	static final GsmTerminalIOProcessor getGsmTerminalIOProcessor(String vendor, String model) {
		// Vendor or model may each be null when the terminal did not answer the identification
		// request.
		if (vendor == null && model == null) {
			// no information about the GSM terminal - use generic encoding
			return (new GsmTerminalIOProcessorGeneric());

		} else {
			// equalsIgnoreCase returns false for a null argument, so a null vendor or model with
			// the other one set falls through to the last branch. All three branches return the
			// generic processor, so vendor and model do not change the result.
			if (VENDOR_SIEMENS.equalsIgnoreCase(vendor) && MODEL_M20.equalsIgnoreCase(model)) {
				//  Siemens M20 - using Generic encoding
				return (new GsmTerminalIOProcessorGeneric());

			} else {
				// Unknown Gsm Terminal Vendor/Model - using Generic
				return (new GsmTerminalIOProcessorGeneric());

			}
		}
	}

	/**
	 * The method is provided from the sake of providing this class with the
	 * runtime Agora context
	 *
	 * @param context  - the context passed in from the caller
	 */

	final void setServiceContext(ServiceContext context) {
		this.serviceContext = context;
	}

	/**
	 * Returns the request to be used to obtain a list of message IDs.
	 * Appends new line to the end of the command.
	 *
	 * @return The request command as per GSM 13.11.00 specification
	 */
	abstract GsmTerminalRequest encodeMessageListRequest();

	/**
	 * Returns the request to be used to delete a message from the GSM
	 * Terminal Appends new line to the end of the command.
	 *
	 * @param  msg The message to be deleted from the terminal
	 * @return     The request command as per GSM 13.11.00 specification
	 * @exception GsmTerminalFormatException When we were unable to retrieve
	 * the blocks requested for the message
	 */
	abstract GsmTerminalRequest encodeMessageDeleteRequest(Message msg)
	throws GsmTerminalFormatException;

	/**
	 * Returns the request to be used to send a message from the GSM
	 * Terminal Session. The form of the object to be sent to the terminal
	 * depends on the actual vendor and model of the GSM terminal. SIEMENS M20
	 * based encoding uses AT^SI command, others uses AT. Appends new line to
	 * the end of the command.
	 *
	 * @param msg   The message to be sent to the GSM Terminal.
	 * @return      The request command as per GSM 13.11.00 specification
	 * @exception   GsmTerminalFormatException When we were unable to retrieve
	 * the blocks requested for the message
	 */
	abstract GsmTerminalRequest encodeMessageSendRequest(Message msg, Address recipient)
	throws GsmTerminalFormatException;

	/**
	 * Returns the request to be used to initiate message send specification
	 * New line is added to the end of the command.
	 *
	 * @param msg   The message to be sent to the GSM Terminal.
	 *
	 * @return      The request command as per GSM 13.11.00/07.05
	 *              specifications
	 * @exception   GsmTerminalFormatException When we were unable to retrieve
	 * the blocks requested for the message
	 */
	abstract GsmTerminalRequest encodeMessageDataRequest(Message msg, Address recipient)
	throws GsmTerminalFormatException;
	/**
	 * Returns the request to be used to enquire the GSM Terminal vendor. For
	 * the generic terminal, AT+CGMI command is used, SIEMENS M20 uses AT^SI
	 * command. New line is added to the end of the command.
	 *
	 * @return      The request command as per GSM 13.11.00 specification
	 */
	abstract GsmTerminalRequest encodeTerminalVendorRequest();

	/**
	 * Returns the request to be used to enquire the GSM Termnial Model. For
	 * the generic terminal, AT+CGMM command is used, SIEMENS M20 uses AT^SI
	 * command. New line is added to the end of the command.
	 *
	 * @return      The request command as per GSM 13.11.00 specification
	 */
	abstract GsmTerminalRequest encodeTerminalModelRequest();

	/**
	 *	Returns the request to be used to request the GSM Terminal firmware
	 * revision. New line is added to the end of the command.
	 *
	 * @return		The request command as per GSM 13.11.00 specification
	 */
	abstract GsmTerminalRequest encodeTerminalRevisionRequest();

	/**
	 *	Returns the request to be used to initialise the GsmTerminal. The form
	 * of the request depends on the (optional) settings using non-generic
	 * initialisation strings.
	 *
	 * @return      The request command as per GSM 13.11.00 specification
	 *
	 */
	abstract GsmTerminalRequest encodeTerminalInitRequest();

	/**
	 * Returns the request to be used to obtain the SMSC number. The command is
	 * determined by the vendor/model of the GSM terminal. SIEMENS M20 uses
	 * AT^SI command while the generic/unknown terminals AT+CSCA) command.
	 * New line is added to the end of the command.
	 *
	 * @param recipient  The recipient of the message hence the SMSC address
	 *                   for which the message is being injected into
	 * @return           The request command asper GSM 13.11.00 specification
	 * @exception        GsmTerminalFormatException When the terminal/vendor
	 * is unknown
	 */
	abstract GsmTerminalRequest encodeServiceCenterNumberRequest(Address recipient)
	throws GsmTerminalFormatException;


	/**
	 * Decodes an array of message identifiers from a specially coded
	 * response from a GSM terminal. The strings in the resulting
	 * response array can be other than numbers
	 *
	 * @param  response      the response received from the GSM Terminal
	 * @param  msgIDList     GsmTerminal object is passing the List of message id's
	 *                       identifiers which are going to be read
	 * @param  senderAddress the address of the sender
	 * @exception GsmTerminalFormatException An error has occured processing
	 * the GSM terminal response
	 */
	abstract void decodeMessageListResponse(GsmTerminalResponse response,
	                                        List msgIDList,
	                                        Address senderAddress)
	throws GsmTerminalFormatException;

	/**
	 * Decodes a string response from a specially coded response from a
	 * GSM terminal.
	 *
	 * @param  response  the response received from the GSM Terminal
	 */
	abstract String decodeStringResponse(GsmTerminalResponse response)
	throws GsmTerminalFormatException;


	/**
	 * Writes the GsmTerminalCommand to the outputstream provided
	 *
	 * @param  command This is the command as per GSM 13.11.00 specification
	 *                 to be written
	 * @param  os      OutputStream to wirte to
	 * @exception      IOException from the outputstream
	 */
	abstract void writeRequest(GsmTerminalRequest command, OutputStream os)
	throws IOException;

	/**
	 * This method reads the responseObject from the buffer
	 *
	 * @param  is                        the input stream we are reading
	 *                                         responses from
	 * @return                           the GSM Terminal Response decoded
	 * from the input stream
	 * @exception IOException            the exeption from the readLine()
	 *                                         method
	 * @exception GsmTerminalFormatException The response which contains
	 *                                         <cr><lf> mark couldn't be
	 *                                         decoded
	 */
	abstract GsmTerminalResponse readResponse(InputStream is)
	throws IOException, GsmTerminalFormatException;


	/**
	 * Returns the GSMTerminalRequest for resetting a standard Hayes compliant
	 * terminal
	 *
	 * @return GSMTerminalRequest
	 */
	GsmTerminalRequest encodeGenericTerminalResetRequest() {
		// Terminated with a carriage return, which ends a command line on Hayes-style terminals.
		return new GsmTerminalRequest("AT Z\r");
	}


	/**
	 * Returns the GSMTerminalRequest for initialising a standard Hayes
	 * compliant terminal
	 *
	 * @return GSMTerminalRequest
	 */
	GsmTerminalRequest encodeGenericTerminalInitRequest() {
		// Hayes settings: E0 turns command echo off so commands are not sent back in the response
		// stream. S4=10 sets the response formatting character to line feed. S0=0 disables
		// auto-answer. V1 selects verbose result codes, such as OK or ERROR, and X selects the
		// basic result code set.
		return new GsmTerminalRequest("AT E0 S4=10 S0=0 V1 X\r");
	}
}
