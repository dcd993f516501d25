package network365.agora.connector.smsc.ucp;

/**  Base class for all UCP objects.
 */
public abstract class UcpObject
  {
    /**
     * Returns a new array holding len bytes of buf starting at off, so later changes to buf leave
     * the copy untouched.
     */
    public static final byte[] cloneBytes(byte[] buf, int off, int len)
      {
        byte[]  tmp = new byte[len];


        System.arraycopy(buf, off, tmp, 0, len);


        return tmp;
      }

    public static final byte[] cloneBytes(byte[] buf)
      {
        return cloneBytes(buf, 0, buf.length);
      }

    public static final byte[][] cloneFields(byte[][] fields)
      {
        // A null fields array is treated like an empty one, so the result is never null.
        int     fieldCount = fields != null ? fields.length : 0;


        if  (fieldCount == 0)
          {
            return new byte[0][];
          }

        byte[][]    copy = new byte[fieldCount][];


        for (int i = 0; i < fieldCount; i++)
          {
            byte[]    field = fields[i];


            // A null entry stays null in the copy and is not turned into an empty array.
            if  (field != null)
              {
                byte[]      tmp;


                tmp = new byte[field.length];

                System.arraycopy(field, 0, tmp, 0, field.length);

                copy[i] = tmp;
              }
          }


        return copy;
      }

    protected int protocolOpType;
    protected int protocolPduType;

    public final int getProtocolOpType()
      {
        return protocolOpType;
      }

    public final int getProtocolPduType()
      {
        return protocolPduType;
      }

    // Constructor
    protected    UcpObject(int opType, int pduType)
      {
        protocolOpType = opType;
        protocolPduType = pduType;
      }

    /**  Renders the current state of this object to a fields array.
     */
    public abstract byte[][] encode(ProtocolInformation protocolInfo) throws EncodeException;

    /**  Sets the current state of this object from the supplied fields.
     */
    public abstract void decode(byte[][] fields, ProtocolInformation protocolInfo) throws DecodeException;

    /**  Returns a String representation of this object's data fields.
     */
    public abstract String toString();
  } // UcpObject
