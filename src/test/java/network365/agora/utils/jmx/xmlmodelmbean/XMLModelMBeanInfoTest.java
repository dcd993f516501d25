/*
 * Checks XMLModelMBeanInfo in two ways: main's printed descriptor dump for the Account
 * configuration class, captured from System.out, and getInfoForClass refusing a protocol map that
 * has no value with DescriptorFormatException.
 */
package network365.agora.utils.jmx.xmlmodelmbean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * The descriptor dump and the descriptor parser's checks.
 */
public class XMLModelMBeanInfoTest extends TestCase {

    public void testMainPrintsTheAttributesOfTheNamedClass() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a buffer with autoflush, and the finally puts it back even
        // when main throws, so later tests print normally.
        System.setOut(new PrintStream(out, true));
        try {
            XMLModelMBeanInfo.main(new String[] {"network365.agora.management.configuration.Account"});
        } finally {
            System.setOut(stdout);
        }
        String dump = out.toString();
        assertTrue(dump, dump.indexOf("Name = \"Username\"") >= 0);
        assertTrue(dump, dump.indexOf("getMethod = \"isSystemAccount\"") >= 0);
    }

    public void testProtocolMapWithoutValueIsRefused() throws Exception {
        try {
            // The descriptor is looked up by class name through the test's class loader; reaching
            // fail means the missing value was accepted.
            XMLModelMBeanInfo.getInfoForClass("network365.agora.utils.jmx.xmlmodelmbean.NoValueProtocolMap",
                getClass().getClassLoader());
            fail("a protocolmap without a value was accepted");
        } catch (DescriptorFormatException expected) {
        }
    }
}
