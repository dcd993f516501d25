package network365.agora.connector.smsc.ucp;

/**  SMSC message listener
 */
public interface UcpSmscMessageListener
  {
    /** Called at a deliver SM
      */
    public UcpObject  onDeliverySM(DeliveryShortMessageRequest req);

    /** Called at a deliver notification
      */
    public UcpObject  onDeliveryNotification(DeliveryNotificationRequest req);
  }
