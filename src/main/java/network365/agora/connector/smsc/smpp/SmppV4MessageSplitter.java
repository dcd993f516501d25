package network365.agora.connector.smsc.smpp;

import java.util.ArrayList;

import network365.agora.api.Message;
import network365.agora.api.PropertySet;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliverSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSmResp;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4SmeAddress;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4UnsuccessfulSme;

/**
 *
 * SmppV4MessageSplitter maintains the state of an SMPP v4.0 broadcast SubmitSm operation,
 * from conversion of the multi-recipient message, through to creation of the
 * response-status message detailing delivery-status of the individual recipient events.
 *
 * Usage:
 *   1 - Use makeSmppV4SubmitSmRequests (which resets the state) to generate a set of one or many applicable
 *       SmppV4PduSubmitSm PDU objects, keeping track of them via onSmppV4SubmitSmResponse() or onSmppV4SubmitSmFailure().
 *   2 - Finalise with getDeliveryStatusMessages() to get the set of response-messages detailing delivery status of the individual recipients.
 *
 */
public class SmppV4MessageSplitter extends SmppRecipientTracker {

    private SmppV4InitiatorConfig smppConnectorConfig;
    private SmppV4MessageTranscoder transcoder;

    public SmppV4MessageSplitter(SmppV4InitiatorConfig smppConnectorConfig, ConnectionContext connectionContext) {
        super(connectionContext);
        this.smppConnectorConfig = smppConnectorConfig;
        this.transcoder = new SmppV4MessageTranscoder(smppConnectorConfig, connectionContext);
    }

    /**
     * makeSmppV4SubmitSmRequests
     *
     * Sequentially create protocolobjects.SmppV4PduSubmitSm objects according to the specified message's recipients.
     *
     * @param msg The message to be split
     * @return Multiple protocolobjects.SubmitSm PDU objects
     */
    public SmppV4PduSubmitSm[] makeSmppV4SubmitSmRequests(Message msg) {
        // Stays empty when encoding fails. It is also passed to toArray to give the result its
        // type.
        SmppV4PduSubmitSm[] pdus = new SmppV4PduSubmitSm[0];

        // Reset state
        reset();

        // Store message so we can create more PDU objects from it.
        this.message = msg;

        // We shall now start to process this message.  We encode it as a PDU
        // having no recipients.  We retain this template and add
        // destination addresses each time a recipient is assigned.
        // A new template is encoded when the batch is full or when switching
        // from one delivery mode to the next.
        try {

            // Generate a SubmitSm template
            SmppV4PduSubmitSm submitSm = transcoder.encodeSmppV4SubmitSmNoRecipients(msg);
            // The source address comes from the template before any recipients are added.
            fromMsisdn = submitSm.getSourceAddr();

            // Get list of recipients in this message
            getRecipientSummary();

            // Get settings from smppConnectorConfig
            String optionalMsnSuffix = smppConnectorConfig.getRecipientMsnSuffix();
            // A PDU is closed when it holds batchSize recipients, or when the next recipient's
            // registered delivery differs. For example, batchSize 3 with deliveries [1,1,0,0,0,0]
            // gives PDUs of [1,1], [0,0,0] and [0]. Only adjacent recipients share a PDU. A
            // batchSize of zero or less is never reached, so only delivery changes split.
            int batchSize = smppConnectorConfig.getRecipientBatchSize();

            int cRecipients = 0;
            ArrayList pduList = new ArrayList(recipients.length);
            for (int i=0; i<recipients.length; i++) {
                // The suffix is appended to every destination address as it stands.
                submitSm.addDestAddress(new SmppV4SmeAddress(recipients[i].getTon(), recipients[i].getNpi(), new StringBuffer().append(recipients[i].getAddress()).append(optionalMsnSuffix).toString()));
                // All recipients in one PDU share this mode because of the split rule below.
                submitSm.setRegisteredDeliveryMode(recipients[i].getRegisteredDelivery());
                cRecipients++;
                if (cRecipients==batchSize || (i<recipients.length-1 && recipients[i].getRegisteredDelivery()!=recipients[i+1].getRegisteredDelivery())) {
                    pduList.add(submitSm);
                    // A fresh template with no recipients, encoded from the same stored message.
                    submitSm = transcoder.encodeSmppV4SubmitSmNoRecipients(message);
                    cRecipients = 0;
                }
            }
            // Adds the last partial batch. A message with no recipients produces no PDUs.
            if (cRecipients > 0) {
                pduList.add(submitSm);
            }
            pdus = (SmppV4PduSubmitSm[]) pduList.toArray(pdus);

        } catch (SMPPEncodingException e) {
            onTranscodeFailure();
        }

        return pdus;
    }

    /**
     * Rejected SMEs are updated with their own error first. Then every destination in the request
     * is updated with the overall status and SC message reference, in that order.
     */
    public void onSmppV4SubmitSmResponse(SmppV4PduSubmitSm request, SmppV4PduSubmitSmResp response) {
        SmppV4UnsuccessfulSme[] rejected = response.getUnSuccessSmes();
        for (int i = 0; i < rejected.length; i++) {
            updateRecipient(rejected[i].getAddress(), rejected[i].getError(), null);
        }

        SmppV4SmeAddress[] recipients = request.getDestAddress();
        int status = response.getStatus();
        String msgId = response.getScMsgReference();
        for (int i = 0; i < recipients.length; i++) {
            updateRecipient(recipients[i].getAddress(), status, msgId);
        }
    }

    public void onSmppV4SubmitSmFailure(SmppV4PduSubmitSm request) {
        SmppV4SmeAddress[] recipients = request.getDestAddress();
        for (int i = 0; i < recipients.length; i++) {
            // Every destination in the failed PDU gets status 255 and no message id.
            updateRecipient(recipients[i].getAddress(), 255, null);
        }
    }

    public SmppV4PduDeliverSm makeSmppV4DeliverSmRequests(Message msg) {

        throw new RuntimeException("makeSmppV4DeliverSmRequests() - NYI");

    }

    public void onSmppV4DeliverSmResponse(SmppV4PduDeliverSm request, SmppV4PduDeliverSmResp response) {

        throw new RuntimeException("onSmppV4DeliverSmResponse() - NYI");

    }

    public void onSmppV4DeliverSmFailure(SmppV4PduDeliverSm request) {

        throw new RuntimeException("onSmppV4DeliverSmFailure() - NYI");

    }




    /**
     * Delegates to the transcoder so the splitter and the encoder read the option the same way.
     */
    protected byte extractRegisteredDeliveryOption(PropertySet props, byte defaultValue) {

        // Extract the DR option setting from the properties.
        return transcoder.extractRegisteredDeliveryMode(props, defaultValue);

    }

    /**
     * Returns null when no SME address can be extracted from the properties. TON and NPI are
     * narrowed to byte by cast, which keeps their low 8 bits.
     */
    protected SmppRecipientSummary extractRecipient(PropertySet recip) {
        SmppV4SmeAddress sme = SmppV4SmeAddress.extract(recip);
        if (sme!=null) {
            SmppRecipientSummary s = new SmppRecipientSummary(sme.getAddress());
            s.setTon((byte)sme.getTon());
            s.setNpi((byte)sme.getNpi());
            return s;
        }
        return null;
    }
}
