/*
 * Carries a request of an operation type without a dedicated class as its raw field arrays. Every
 * way in and out copies them through cloneFields, so callers never share arrays with the object.
 */
package network365.agora.connector.smsc.ucp;

public class UnknownRequest
  extends UcpRequest
  {
    /**
     * Null until decode() or setFields() runs; encode() then returns an empty array, since
     * cloneFields treats null as empty.
     */
    byte[][]                  fields;

    public byte[][]  encode(ProtocolInformation info)
      throws EncodeException
      {
        return UcpObject.cloneFields(fields);
      }

    public void  decode(byte[][] newFields, ProtocolInformation info)
      throws DecodeException
      {
        fields = UcpObject.cloneFields(newFields);
      }

    public String toString()
      {
        StringBuffer    sb = new StringBuffer();


        sb.append("UnknownRequest {");
        sb.append('\n');

        if (fields != null)
          {
            for (int i = 0; i < fields.length; i++)
              {
                sb.append("   field[");
                sb.append(i);
                sb.append("] = ");

                if (fields[i] != null)
                  {
                    // Bytes become text in the platform default charset; null entries print as
                    // <NULL>.
                    sb.append(new String(fields[i]));
                  }
                else
                  {
                    sb.append("<NULL>");
                  }

                sb.append('\n');
              } // for
          } //if

        sb.append('}');


        return sb.toString();
      } // toString()

    public UnknownRequest(int opType)
      {
        super(opType);
      }

    public final byte[][]  getFields()
      {
        return UcpObject.cloneFields(fields);
      }

    public final void  setFields(byte[][] newFields)
      {
        fields = UcpObject.cloneFields(newFields);
      }
  } // UnknownRequest
