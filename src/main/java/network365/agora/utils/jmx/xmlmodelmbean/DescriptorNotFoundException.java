package network365.agora.utils.jmx.xmlmodelmbean;

/** <p>A <CODE>DescriptorNotFoundException</CODE> is a subclass of class 
  * <CODE>java.lang.Exception</CODE> that communicates an inability to 
  * locate a MBean Descriptor.</p>
  */
public class DescriptorNotFoundException extends Exception {
    
    public DescriptorNotFoundException() {
    }
    
    /**
     * The message is kept by Exception and is returned from getMessage().
     */
    public DescriptorNotFoundException(String msg) {
        super(msg);
    }
    
}
