/*
 * Unit tests that call SMPPMessageTranscoder directly, each on a fresh transcoder over one shared
 * SMPP 3.4 context. They check four decodings: submit_multi destinations copied into the message's
 * TO property, absolute times with a quarter-hour offset brought to GMT, a user data header whose
 * element length runs past its end, and a data_sm payload of 300 bytes taken into BINARY_CONTENT.
 */
package network365.agora.connector.smsc.smpp;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppByteBuffer;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppConnectorConfig;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDataSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMulti;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4AbsoluteTime;

/**
 * The SMPP 3.4 decoding rules that the connectors' sessions rest on: addresses, times, user
 * data headers and data_sm payloads as an SMSC or ESME sends them.
 */
public class SMPPMessageTranscoderTest {

    /**
     * Every PDU and transcoder below is built on this one context, so the protocol version set in
     * the static block holds for all tests.
     */
    private static final ConnectionContext CONTEXT = new ConnectionContext(null);

    static {
        CONTEXT.protocolVersion = ConnectionContext.ProtocolVersion.SMPP_3_4;
    }

    /**
     * A new transcoder with a default config on each call, so only CONTEXT is shared between
     * tests.
     */
    private static SMPPMessageTranscoder transcoder() {
        return new SMPPMessageTranscoder(new SmppConnectorConfig(), CONTEXT);
    }

    @Test
    public void submitMultiRecipientsKeepTheirNumberPlan() throws Exception {
        SmppPduSubmitMulti submitMulti = new SmppPduSubmitMulti(CONTEXT);
        // TON 1 and NPI 9 differ, so the asserts below show that each value reaches its own field
        // of the address.
        submitMulti.addDestAddr((byte) 1, (byte) 9, "44772000001");
        Message message = MessageFactory.createMessage();
        transcoder().decodeDestinationAddresses(message, submitMulti);
        SMSAddress to = SMSAddress.fromAddress(message.getPropertySetArrayReadOnly(Prop.TO)[0]);
        assertEquals("44772000001", to.getAddress());
        assertEquals(1, to.getTON());
        assertEquals(9, to.getNPI());
    }

    /** A local time one hour (four quarters) ahead of GMT is one hour later than the GMT instant. */
    @Test
    public void timesAheadOfGmtAreBroughtBackToGmt() throws Exception {
        SMPPMessageTranscoder transcoder = transcoder();
        // "260101120000004+" is 12:00:00 local, tenths 0, then 04 quarters of an hour (one hour)
        // ahead of GMT; the '+' is taken off, giving 11:00 GMT. With '-' the same local time is
        // 13:00 GMT.
        assertEquals(transcoder.decodeDate("260101110000000+"), transcoder.decodeDate("260101120000004+"));
        assertEquals(transcoder.decodeDate("260101130000000+"), transcoder.decodeDate("260101120000004-"));

        // SmppV4AbsoluteTime decodes the same text from a C-string buffer and must give the same
        // instant as decodeDate.
        SmppByteBuffer buffer = new SmppByteBuffer();
        buffer.appendCString("260101120000004+");
        SmppV4AbsoluteTime time = new SmppV4AbsoluteTime();
        time.decode(buffer);
        assertEquals(transcoder.decodeDate("260101110000000+"), time.getValue());
    }

    /** An element length of 0x80 or more counts forward, past the end of the header. */
    @Test(timeout = 10000)
    public void userDataHeaderWithALongElementLengthEnds() throws Exception {
        Message message = MessageFactory.createMessage();
        // The first byte (2) is the header length and covers element id 0x01 and length 0xFE
        // (254). The scan has to step past the header and leave "hi" as the payload; the timeout
        // makes a scan that never ends fail instead of hang.
        byte[] payload = transcoder().decodeUdh(message, new byte[] {2, 0x01, (byte) 0xFE, 'h', 'i'});
        assertArrayEquals(new byte[] {'h', 'i'}, payload);
    }

    @Test
    public void dataSmPayloadLongerThanAShortMessageIsDecoded() throws Exception {
        // 300 bytes is more than the 254 octets that short_message can carry, so the content can
        // only come through message_payload.
        byte[] payload = new byte[300];
        SmppPduDataSm dataSm = new SmppPduDataSm(CONTEXT);
        dataSm.setSourceAddr("44772000001");
        dataSm.setDestinationAddr("44772000002");
        // Data coding 4 is 8-bit data in SMPP 3.4, which is why the bytes are read back from
        // BINARY_CONTENT.
        dataSm.setDataCoding((byte) 4);
        dataSm.setMessagePayload(payload);
        Message message = transcoder().decodeDataSm(dataSm);
        assertArrayEquals(payload, message.getBytes(Prop.BINARY_CONTENT));
    }
}
