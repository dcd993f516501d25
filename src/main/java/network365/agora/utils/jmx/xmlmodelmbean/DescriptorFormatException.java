package network365.agora.utils.jmx.xmlmodelmbean;

/** <p>An <CODE>DescriptorFormatException</CODE> is a subclass of class 
  * <CODE>java.lang.Exception</CODE> that communicates a problem with a 
  * MBean Descriptor.</p>
  */
public class DescriptorFormatException extends Exception {
    
    public DescriptorFormatException() {
    }
    
    /**
     * The message is kept by Exception and is returned from getMessage().
     */
    public DescriptorFormatException(String msg) {
        super(msg);
    }
    
}
