package network365.agora.connector.mmsc.mm7;

/**
 * Bean style class: This is used to build the DeliverReportRequest.
 */
public class DeliveryReportRequest extends MMSCRequest
{
	public DeliveryReportRequest ()
	{
		// Passes the request type name "DeliveryReport" up to MMSCRequest.
		super( "DeliveryReport" );
	}
}
