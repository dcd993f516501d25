package network365.agora.api.admin;

/**
 * Describes one attribute of an account, queue, filter chain, filter or acceptor.
 */
public interface AdminAttributeInfo
{
    public String getAttributeDescription();

    public String getAttributeType();

    public boolean isReadable();

    public boolean isWritable();
}
