/*
 * Converts between property sets and JDOM XML elements in both directions. decode walks the child
 * elements of an element and takes each child's integer tag from its id attribute or, failing
 * that, from its name attribute looked up in a map filled by init. It then parses the child's text
 * according to the child's element name, recursing for nested property sets. encode does the
 * reverse: for each tag it picks an element name from the tag's value kind and type code, writes
 * the value as text, and adds a hexadecimal id and any mapped name. The private parse and encode
 * helpers share one text form per type, so text written by encode can be read back by decode.
 */
package network365.agora.tools;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.Tag;
import network365.agora.props.PropertySetImpl;

import org.jdom.Element;

/**
 * The two name/id maps are plain HashMaps filled by init and only read afterwards by decode and
 * encode, so an instance should be fully initialised before it is used from several threads.
 */
public class XMLMessageTranscoder
{
    /**
     * Absolute classpath path, so it resolves the same whatever the runtime class's package; each
     * key is a tag name and each value the tag id as decimal int text, which is the form decode
     * parses with new Integer.
     */
    private static final String RES_TAG_ID_MAPPING =
        "/network365/agora/tools/XMLTagIdMapping.properties";

    /**
     * Shared by parseDate and encodeDate; it has millisecond precision and no zone field, so both
     * sides read and write times in the JVM default time zone.
     */
    private static final String DATE_FORMAT_STRING =
        "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Element names that decode matches case-insensitively and encode writes in this lower case;
     * the scalar names are also the required item names inside the matching array element, and
     * MESSAGE is only checked so that a nested message can be rejected.
     */
    private static final String MESSAGE = "message";
    private static final String BOOLEAN = "boolean";
    private static final String BYTE = "byte";
    private static final String BYTES = "bytes";
    private static final String CHAR = "char";
    private static final String DOUBLE = "double";
    private static final String FLOAT = "float";
    private static final String INT = "int";
    private static final String LONG = "long";
    private static final String PROPERTY_SET = "propertyset";
    private static final String SHORT = "short";
    private static final String STRING = "string";
    private static final String DATE = "date";
    private static final String BOOLEAN_ARRAY = "booleanarray";
    private static final String BYTE_ARRAY = "bytearray";
    private static final String BYTES_ARRAY = "bytesarray";
    private static final String CHAR_ARRAY = "chararray";
    private static final String DOUBLE_ARRAY = "doublearray";
    private static final String FLOAT_ARRAY = "floatarray";
    private static final String INT_ARRAY = "intarray";
    private static final String LONG_ARRAY = "longarray";
    private static final String PROPERTY_SET_ARRAY = "propertysetarray";
    private static final String SHORT_ARRAY =  "shortarray";
    private static final String STRING_ARRAY =  "stringarray";
    private static final String DATE_ARRAY =  "datearray";

    /**
     * Attribute names read on every decoded child and written on every encoded child; at least one
     * of the two must be present when decoding.
     */
    private static final String ID_ATTRIBUTE = "id";
    private static final String NAME_ATTRIBUTE = "name";

    /**
     * Largest id decode accepts, 4294967295; ids up to it are narrowed to int, so 0xFFFFFFFF
     * becomes tag -1.
     */
    private static final long MAX_UNSIGNED_INT_VALUE = 0xFFFFFFFFL;

    /**
     * Upper-case hex digits indexed by a 4-bit nibble in encodeBytes; parseBytes accepts either
     * case.
     */
    private static final char[] hexChars =
    {
        '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
    };

    /**
     * Tag name to id text, exactly as loaded by init; decode turns the value into a tag with new
     * Integer, so a value that is not decimal int text cannot be used.
     */
    private HashMap mapNameToId;
    /**
     * Reverse of mapNameToId, keyed by id text; encode looks it up with String.valueOf(tag), so a
     * name is found only if its id was written in signed decimal form, such as -1 for 0xFFFFFFFF.
     * When several names share one id, the name kept depends on the iteration order of the loaded
     * Properties.
     */
    private HashMap mapIdToName = new HashMap();

    public XMLMessageTranscoder()
    {
        // Both maps start empty; until init runs, decode rejects elements that carry only a name,
        // and encode writes ids without names.
        mapNameToId = new HashMap();
    }

    /**
     *  Reads the mapping between tag names and IDs from the bundled
     *  resource file. Custom mappings passed in the properties are ignored.
     */
    public void init(Properties properties)
    {
        // getClass() looks the resource up through the runtime class, so a subclass loaded by
        // another class loader searches that loader.
        Class cls = getClass();
        InputStream is = cls.getResourceAsStream(RES_TAG_ID_MAPPING);

        // A missing resource is not reported; the maps simply keep whatever they held before.
        if(is != null)
        {
            Properties cfg = new Properties();

            try
            {
                // The entries are copied only after close succeeds, so an IOException from either
                // load or close skips the copy loop and leaves both maps unchanged.
                cfg.load(is);
                is.close();
                Iterator iter = cfg.entrySet().iterator();

                while(iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    // Each entry is stored in both directions; put replaces an existing key, so
                    // repeated init calls overwrite entries but never remove earlier ones.
                    mapNameToId.put(entry.getKey(), entry.getValue());
                    mapIdToName.put(entry.getValue(), entry.getKey());
                }

            }
            catch(IOException ex)
            {
                System.err.println("WARNING: Failure reading resource file: " + ex.getMessage());
                // Second close attempt after the failure; anything it throws is ignored, since the
                // warning above is the only report.
                try
                {
                    is.close();
                }catch(Throwable t){ }
                is = null;
            }
        }

        // The properties argument is never read; a non-null value only produces the warning below.
        if(properties == null) return;

        System.err.println("WARNING: Ignoring custom property mappings.");
    }


    /**
     *  Decodes the XML into AGORA message.
     *
     *  @param element An Element to be decoded
     *  @return Property Set that is the result of parsing the XML.
     */
    public PropertySet decode(Element element)
        throws XMLMessageFormatException
    {
        // A fresh set is built on every call, including each nested propertyset, and filled in
        // document order; getChildren returns only child elements, so stray text between them and
        // the attributes of element itself are ignored here.
        PropertySet propertySet = new PropertySetImpl();
        List subElements = element.getChildren();
        Iterator subElementsIterator = subElements.iterator();

        // For each subelement
        while(subElementsIterator.hasNext())
        {
            Element subElement = (Element) subElementsIterator.next();
            String subElementName = subElement.getName();
            // Get id: if it is provided use it directly, otherwise
            // try to map name to id
            int subElementTag  = 0;

            // At least one attribute has to be provided
            String idAttribute =
                subElement.getAttributeValue(ID_ATTRIBUTE);

            // The id attribute wins when both are present; the name attribute is then ignored.
            if(idAttribute != null)
            {
                // Long.decode accepts decimal, 0x, 0X or # hexadecimal and leading-zero octal, so
                // "010" is tag 8. Parsing into a long lets 0x80000000 through 0xFFFFFFFF pass the
                // bound check. A malformed id reaches the caller as NumberFormatException, because
                // this runs before the try below.
                long subElementTagLong = Long.decode(idAttribute).longValue();

                if(subElementTagLong > MAX_UNSIGNED_INT_VALUE)
                    throw new XMLMessageFormatException(
                        "The value of the id attribute is out of bound. " +
                        "Should be from 0x00000000 to 0xFFFFFFFF. " +
                        "idAttribute: " + idAttribute);

                // Narrowing keeps the low 32 bits: 0xFFFFFFFF (4294967295) becomes -1, the same
                // signed tag that encode writes back as 0xffffffff.
                subElementTag = (int) subElementTagLong;
            }
            else
            {
                String nameAttribute =
                    subElement.getAttributeValue(NAME_ATTRIBUTE);

                if(nameAttribute != null)
                {
                    // Map string to id
                    String mappedId = (String)mapNameToId.get(nameAttribute);

                    // Any name absent from the map is a format error, and that includes every name
                    // when init has not run.
                    if (mappedId == null)
                    {
                        throw new XMLMessageFormatException(
                            "Incorrect configuration: no mapping provided for the name [" +
                             nameAttribute + "].");
                    }
                    else
                        subElementTag = (new Integer(mappedId)).intValue();
                }
                else
                    throw new XMLMessageFormatException(
                        "Each tag should contain at least one of the attributes: " +
                        "[id] and/or [name].");

            }

            // Every parse helper reports bad text with IllegalArgumentException, and
            // NumberFormatException from the Java parse methods is a subclass of it, so the catch
            // below turns both into XMLMessageFormatException carrying the element name and tag.
            try
            {
                // Scalar types are told apart by element name alone. Their text is normalized
                // first, which trims the ends and collapses inner runs of whitespace to one space.
                if (subElementName.equalsIgnoreCase(BOOLEAN))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setBoolean(subElementTag, parseBoolean(valueString));
                }
                else if (subElementName.equalsIgnoreCase(BYTE))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setByte(subElementTag, parseByte(valueString));
                }
                else if (subElementName.equalsIgnoreCase(BYTES))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setBytes(subElementTag, parseBytes(valueString));
                }
                else if (subElementName.equalsIgnoreCase(CHAR))
                {
                    // Raw text is tried first so that a lone whitespace character survives:
                    // "<char> </char>" gives a space. "<char> x </char>" has raw length 3 and
                    // falls back to the normalized "x", and empty text fails in parseChar.
                    String valueString = subElement.getText();
                    if (valueString.length() != 1)
                        valueString = subElement.getTextNormalize();
                    propertySet.setChar(subElementTag, parseChar(valueString));
                }
                else if (subElementName.equalsIgnoreCase(DOUBLE))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setDouble(subElementTag, parseDouble(valueString));
                }
                else if (subElementName.equalsIgnoreCase(FLOAT))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setFloat(subElementTag, parseFloat(valueString));
                }
                else if (subElementName.equalsIgnoreCase(INT))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setInt(subElementTag, parseInt(valueString));
                }
                else if (subElementName.equalsIgnoreCase(LONG))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setLong(subElementTag, parseLong(valueString));
                }
                else if (subElementName.equalsIgnoreCase(PROPERTY_SET))
                {
                    // The child's own id or name has already supplied the tag; the child's
                    // elements become the nested set through a recursive call, and any error
                    // inside it propagates unchanged.
                    propertySet.setPropertySet(subElementTag, decode(subElement));
                }
                else if (subElementName.equalsIgnoreCase(SHORT))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setShort(subElementTag, parseShort(valueString));
                }
                else if (subElementName.equalsIgnoreCase(STRING))
                {
                    // The value is stored as normalized text, so "a  b" with two spaces reads back
                    // as "a b" and surrounding whitespace is lost; empty text is accepted and
                    // stores an empty string.
                    String valueString = subElement.getTextNormalize();
                    propertySet.setString(subElementTag, valueString);
                }
                else if (subElementName.equalsIgnoreCase(DATE))
                {
                    String valueString = subElement.getTextNormalize();
                    propertySet.setDate(subElementTag, parseDate(valueString));
                }
                else  // Array values
                {
                    // Every name not matched above is either an array type or an error; the
                    // array's items are its child elements, taken in document order.
                    List subSubElements = subElement.getChildren();
                    Iterator subSubElementsIterator =
                        subSubElements.iterator();

                    // Each array branch repeats the same steps: check that every item has the
                    // matching scalar name, parse it with the scalar helper, box it into a list,
                    // then copy it into an array of the final size. An item with the wrong name
                    // aborts the whole property, and the message names the array element, not the
                    // item; an array element with no items stores a zero-length array.
                    if (subElementName.equalsIgnoreCase(BOOLEAN_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(BOOLEAN))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            // new Boolean(text) is true only for "true" in any letter case, so an
                            // item reading "yes" or "1" stores false.
                            resultArrayList.add(new Boolean(parseBoolean(valueString)));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        boolean [] resultArray = new boolean [resultArrayListSize];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = ((Boolean) resultArrayList.get(i)).booleanValue();

                        propertySet.setBooleanArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(BYTE_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(BYTE))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            // Items go through parseByte, so "255" becomes -1, exactly as for a
                            // scalar byte.
                            resultArrayList.add(new Byte(parseByte(valueString)));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        byte [] resultArray = new byte [resultArrayListSize];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = ((Byte) resultArrayList.get(i)).byteValue();

                        propertySet.setByteArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(BYTES_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(BYTES))
                                throw new XMLMessageFormatException(
                                           "Incorrect content:" +
                                            "Sub element name: [" + subElementName + "] " +
                                            "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            // Each item is its own hex string and may have its own length, giving
                            // a ragged byte[][]; an empty item yields a zero-length row.
                            resultArrayList.add(parseBytes(valueString));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        byte [][] resultArray = new byte [resultArrayListSize][];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = (byte[]) resultArrayList.get(i);

                        propertySet.setBytesArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(CHAR_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(CHAR))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            // Per item, the same lone-whitespace rule applies as in the scalar
                            // char branch.
                            String valueString = subSubElement.getText();
                            if (valueString.length() != 1)
                                valueString = subSubElement.getTextNormalize();
                            resultArrayList.add(new Character(parseChar(valueString)));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        char [] resultArray = new char [resultArrayListSize];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = ((Character) resultArrayList.get(i)).charValue();

                        propertySet.setCharArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(DOUBLE_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        // For each subelement
                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(DOUBLE))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            resultArrayList.add(new Double(parseDouble(valueString)));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        double[] resultArray = new double[resultArrayListSize];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = ((Double) resultArrayList.get(i)).doubleValue();

                        propertySet.setDoubleArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(FLOAT_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        // For each subelement
                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(FLOAT))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            resultArrayList.add(new Float(parseFloat(valueString)));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        float[] resultArray = new float[resultArrayListSize];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = ((Float) resultArrayList.get(i)).floatValue();

                        propertySet.setFloatArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(INT_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        // For each subelement
                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(INT))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            resultArrayList.add(new Integer(parseInt(valueString)));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        int[] resultArray = new int[resultArrayListSize];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = ((Integer) resultArrayList.get(i)).intValue();

                        propertySet.setIntArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(LONG_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(LONG))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            resultArrayList.add(new Long(parseLong(valueString)));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        long [] resultArray = new long [resultArrayListSize];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = ((Long) resultArrayList.get(i)).longValue();

                        propertySet.setLongArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(PROPERTY_SET_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(PROPERTY_SET))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            // Items are decoded recursively, and their own id or name attributes
                            // are not read; this matches encode, which writes array items without
                            // an id.
                            resultArrayList.add(decode(subSubElement));
                        }

                        // Seeding toArray with a PropertySetImpl[0] yields a PropertySetImpl[],
                        // which the cast to PropertySet[] accepts; every item came from decode,
                        // which only builds PropertySetImpl.
                        PropertySet[] resultArray = (PropertySet[]) resultArrayList.toArray(new PropertySetImpl[0]);

                        propertySet.setPropertySetArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(SHORT_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        // For each subelement
                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(SHORT))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            resultArrayList.add(new Short(parseShort(valueString)));
                        }

                        int resultArrayListSize = resultArrayList.size();
                        short[] resultArray = new short[resultArrayListSize];

                        for (int i = 0; i < resultArrayListSize; i++)
                            resultArray[i] = ((Short) resultArrayList.get(i)).shortValue();

                        propertySet.setShortArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(STRING_ARRAY))
                    {
                        ArrayList resultArrayList = new ArrayList();

                        // For each subelement
                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(STRING))
                                throw new XMLMessageFormatException(
                                    "Incorrect content:" +
                                    "Sub element name: [" + subElementName + "] " +
                                    "Sub element tag: [" + subElementTag + "].");

                            String valueString = subSubElement.getTextNormalize();
                            // String items keep the normalized text, as in the scalar branch, and
                            // an empty item becomes an empty string.
                            resultArrayList.add(valueString);
                        }

                        String[] resultArray = (String[]) resultArrayList.toArray(new String[0]);

                        propertySet.setStringArray(subElementTag, resultArray);
                    }
                    else if (subElementName.equalsIgnoreCase(DATE_ARRAY))
                    {
                        ArrayList dateList = new ArrayList();

                        while (subSubElementsIterator.hasNext())
                        {
                            Element subSubElement = (Element) subSubElementsIterator.next();
                            String subSubElementName = subSubElement.getName();

                            if (!subSubElementName.equalsIgnoreCase(DATE))
                                throw new XMLMessageFormatException(
                                                "Incorrect content:" +
                                                "Sub element name: [" + subElementName + "] " +
                                                "Sub element tag: [" + subElementTag + "].");

                            String s = subSubElement.getTextNormalize();
                            // parseDate throws on text that does not match the pattern, so one bad
                            // item aborts the whole property.
                            Date d = parseDate(s);

                            if(d != null)
                                dateList.add(d);
                        }

                        Date[] dates = (Date[]) dateList.toArray(new Date[0]);
                        propertySet.setDateArray(subElementTag, dates);
                    }
                    else if (subElementName.equalsIgnoreCase(MESSAGE))
                    {
                        // A nested message element is rejected by name; any other unknown name
                        // falls through to the generic error below.
                        throw new XMLMessageFormatException(
                            "Properties can not enclose another message.");
                    }
                    else throw new XMLMessageFormatException(
                            "Can not recognize: [" + subElementName + "]. " +
                            "Please check the source.");
                }
            }
            catch(IllegalArgumentException iae)
            {
                // The caught exception survives only as text in the message.
                throw new XMLMessageFormatException(
                    "Incorrect content:" +
                    "Sub element name: [" + subElementName + "] " +
                    "Sub element tag: [" + subElementTag + "]. " +
                    "Exception: " + iae.toString());
            }
        }

        return propertySet;
    }

    /**
     * Decoding finishes completely before copyTo runs, so a format error leaves propertySet
     * untouched; the supplied set, not the freshly decoded one, is returned.
     */
    public PropertySet decode(Element element, PropertySet propertySet) throws XMLMessageFormatException
    {
        PropertySet decoded = decode(element);
        decoded.copyTo(propertySet);
        return propertySet;
    }

    /**
     *  Encodes the AGORA message into XML.
     *  Each property becomes a sub element named after its data type,
     *  carrying the property id and, if a mapping exists, its name.
     */
    public Element encode(PropertySet propertySet, String elementName, String nameAttribute, String idAttribute)
    {
        // Children are written in the order getPropertyTags returns; the element name comes from
        // the caller, and no attribute is set on the element itself here.
        int[] tags = propertySet.getPropertyTags();
        int tagsCount = tags.length;

        Element element = new Element(elementName);

        for(int i = 0; i < tagsCount; ++i)
        {
            int t = tags[i];

            // A getter that throws PropertyNotFoundException skips this tag silently; every getter
            // runs before the child is attached, so no partial child is left behind.
            try
            {
                Element subElement = null;

                // A value kind of 0 selects the scalar switch, and any other kind goes to the
                // array switch below; both switches compare Tag.getType(t) with the same codes,
                // marked in the case comments.
                if(Tag.getValueType(t) == 0) // scalar value
                {
                    switch(Tag.getType(t))
                    {
                        case 0: // boolean
                        {
                            subElement = new Element(BOOLEAN);
                            subElement.addContent(
                                String.valueOf(propertySet.getBoolean(t)));
                            element.addContent(subElement);
                        }
                        break;

                        case 0x01000000: // byte
                        {
                            // &255 is to get unsigned byte value
                            String contentString =
                                Integer.toString(propertySet.getByte(t) & 255);
                            subElement = new Element(BYTE);
                            subElement.addContent(contentString);
                            element.addContent(subElement);
                        }
                        break;

                        case 0x09000000: // bytes
                        {
                            byte[] byteArray =
                                propertySet.getBytes(t);
                            // encodeBytes writes two upper-case hex digits per byte, the form
                            // parseBytes reads back; a null or empty value gives empty text.
                            String contentString = encodeBytes(byteArray);
                            subElement = new Element(BYTES);
                            subElement.addContent(contentString);
                            element.addContent(subElement);
                        }
                        break;

                        case 0x02000000: // char
                        {
                            // The char is written as a one-character string, and decode's raw-text
                            // check lets a whitespace char read back unchanged.
                            char[] charArray = new char[1];
                            charArray[0] = propertySet.getChar(t);
                            String contentString = new String(charArray);
                            subElement = new Element(CHAR);
                            subElement.addContent(contentString);
                            element.addContent(subElement);
                        }
                        break;

                        case 0x07000000: // double
                        {
                            // String.valueOf output such as 1.0E10, NaN or Infinity is also
                            // accepted by Double.parseDouble, so doubles round-trip exactly; the
                            // float cases work the same way with Float.parseFloat.
                            subElement = new Element(DOUBLE);
                            subElement.addContent(
                                String.valueOf(propertySet.getDouble(t)));
                            element.addContent(subElement);
                        }
                        break;

                        case 0x06000000: // float
                        {
                            subElement = new Element(FLOAT);
                            subElement.addContent(
                                String.valueOf(propertySet.getFloat(t)));
                            element.addContent(subElement);
                        }
                        break;

                        case 0x04000000: // int
                        {
                            subElement = new Element(INT);
                            subElement.addContent(
                                String.valueOf(propertySet.getInt(t)));
                            element.addContent(subElement);
                        }
                        break;

                        case 0x05000000: // long
                        {
                            subElement = new Element(LONG);
                            subElement.addContent(
                                String.valueOf(propertySet.getLong(t)));
                            element.addContent(subElement);
                        }
                        break;

                        case 0x0A000000: // property set
                        {
                            // The nested set is encoded recursively under the propertyset name;
                            // its id and mapped name are added after the switch, like those of any
                            // other child.
                            subElement = encode(
                                propertySet.getPropertySetReadOnly(t), PROPERTY_SET, String.valueOf(t), "");
                            element.addContent(subElement);
                        }
                        break;

                        case 0x03000000: // short
                        {
                            subElement = new Element(SHORT);
                            subElement.addContent(
                                String.valueOf(propertySet.getShort(t)));
                            element.addContent(subElement);
                        }
                        break;

                        case 0x08000000: // string
                        {
                            subElement = new Element(STRING);
                            // The text is stored as it is, but decode normalizes its whitespace
                            // when it reads the text back.
                            subElement.addContent(propertySet.getString(t));
                            element.addContent(subElement);
                        }
                        break;

                        case 0x0B000000: // date
                        {
                            subElement = new Element(DATE);
                            // encodeDate formats in the JVM default time zone with millisecond
                            // precision, and decode parses with the same pattern and zone, so an
                            // instant round-trips only when both sides share a default zone.
                            subElement.addContent(encodeDate(propertySet.getDate(t)));
                            element.addContent(subElement);
                        }
                        break;
                    }
                }
                else
                {
                    switch(Tag.getType(t))
                    {
                        // Array kinds mirror the scalar cases: one wrapper element named after the
                        // array type, holding one child per item, named after the scalar type, in
                        // index order.
                        case 0: // boolean
                        {
                            boolean[] resultArray =
                                propertySet.getBooleanArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(BOOLEAN_ARRAY);

                            for (int j = 0;j < resultArrayLength; j++)
                            {
                                Element subSubElement = new Element(BOOLEAN);
                                subSubElement.addContent(
                                    String.valueOf(resultArray[j]));
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x01000000: // byte
                        {
                            byte[] resultArray =
                                propertySet.getByteArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(BYTE_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                // &255 is to get unsigned byte value
                                String tempString =
                                    Integer.toString(resultArray[j] & 255);
                                Element subSubElement = new Element(BYTE);
                                subSubElement.addContent(tempString);
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x09000000: // bytes
                        {
                            byte[][] resultArray =
                                propertySet.getBytesArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(BYTES_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                Element subSubElement = new Element(BYTES);
                                // Each row is encoded on its own; a null or empty row becomes an
                                // empty item, which parseBytes reads back as a zero-length array.
                                subSubElement.addContent(encodeBytes(resultArray[j]));
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x02000000: // char
                        {
                            char[] resultArray =
                                propertySet.getCharArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(CHAR_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                char[] tempArray = new char[1];
                                tempArray[0] = resultArray[j];
                                String tempString = new String(tempArray);
                                Element subSubElement = new Element(CHAR);
                                subSubElement.addContent(tempString);
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x07000000: // double
                        {
                            double[] resultArray =
                                propertySet.getDoubleArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(DOUBLE_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                Element subSubElement = new Element(DOUBLE);
                                subSubElement.addContent(
                                    String.valueOf(resultArray[j]));
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x06000000: // float
                        {
                            float[] resultArray =
                                propertySet.getFloatArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(FLOAT_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                Element subSubElement = new Element(FLOAT);
                                subSubElement.addContent(
                                    String.valueOf(resultArray[j]));
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x04000000: // int
                        {
                            int[] resultArray =
                                propertySet.getIntArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(INT_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                Element subSubElement = new Element(INT);
                                subSubElement.addContent(
                                    String.valueOf(resultArray[j]));
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x05000000: // long
                        {
                            long[] resultArray =
                                propertySet.getLongArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(LONG_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                Element subSubElement = new Element(LONG);
                                subSubElement.addContent(
                                    String.valueOf(resultArray[j]));
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x0A000000: // property set
                        {
                            PropertySet[] resultArray =
                                propertySet.getPropertySetArrayReadOnly(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(PROPERTY_SET_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                // Array items are written without an id or name; decode ignores
                                // item attributes inside a propertysetarray, so nothing is lost.
                                Element subSubElement = encode(resultArray[j], PROPERTY_SET, "", "");
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x03000000: // short
                        {
                            short[] resultArray =
                                propertySet.getShortArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(SHORT_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                Element subSubElement = new Element(SHORT);
                                subSubElement.addContent(
                                    String.valueOf(resultArray[j]));
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x08000000: // string
                        {
                            String[] resultArray =
                                propertySet.getStringArray(t);
                            int resultArrayLength = resultArray.length;
                            subElement = new Element(STRING_ARRAY);

                            for (int j = 0; j < resultArrayLength; j++)
                            {
                                Element subSubElement = new Element(STRING);
                                subSubElement.addContent(resultArray[j]);
                                subElement.addContent(subSubElement);
                            }

                            element.addContent(subElement);
                        }
                        break;

                        case 0x0B000000: // date
                        {
                            subElement = new Element(DATE_ARRAY);
                            Date[] dates = propertySet.getDateArray(t);

                            for(int j = 0; j < dates.length; ++j)
                            {
                                Element dateElement = new Element(DATE);
                                dateElement.addContent(encodeDate(dates[j]));
                                subElement.addContent(dateElement);
                            }
                            element.addContent(subElement);
                        }
                        break;
                    }
                }

                // The reverse map is keyed by signed decimal text: tag 0x0400000A is looked up as
                // "67108874". Without a match, only the id attribute is written.
                String mappedName = (String) mapIdToName.get(String.valueOf(t));

                if(mappedName != null)
                    subElement.setAttribute(NAME_ATTRIBUTE, mappedName);

                // Integer.toHexString gives unsigned lower-case hex without leading zeros, so
                // 0x0400000A is written as 0x400000a and -1 as 0xffffffff; Long.decode in decode
                // reads both back to the same int.
                subElement.setAttribute(ID_ATTRIBUTE, "0x" + Integer.toHexString(t));
            }
            catch(PropertyNotFoundException pnfe) { }
        }

        return element;
    }


    /**
     * Empty text is rejected; any other text is false unless it equals "true" ignoring case, so
     * "TRUE" gives true and "1" gives false.
     */
    private boolean parseBoolean(String valueString)
    {
        if (valueString.length() != 0)
        {
            Boolean value = new Boolean(valueString);
            return value.booleanValue();
        }
        else
            throw new IllegalArgumentException();
    }


    private byte parseByte(String valueString)
    {
        try
        {
            if (valueString.length() != 0)
            {
                // Any decimal int is accepted and only its low 8 bits are kept: "255" and "-1"
                // both give -1, and "256" gives 0. Non-numeric or empty text falls through to the
                // IllegalArgumentException below.
                byte byteValue = (byte) (Integer.parseInt(valueString) & 0xff);
                return byteValue;
            }
        }
        catch(NumberFormatException ex){ }

        throw new IllegalArgumentException();
    }


    /**
     * Inverse of encodeBytes; hex digits are accepted in either case.
     */
    private byte[] parseBytes(String valueString)
    {
        // Two hex digits per byte, so the length must be even; empty text gives an empty array.
        // "0aFF" gives {10, -1}, while "abc" throws.
        if (valueString.length() % 2 == 0)
        {
            int len = valueString.length() / 2;
            byte result [] = new byte[len];
            int tempResult;

            try
            {
                for (int i = 0; i < len; i++)
                {
                    // Each pair is parsed in radix 16: "FF" gives 255, which the cast turns into
                    // byte -1. A non-hex pair throws NumberFormatException, which is rethrown as
                    // IllegalArgumentException with the same text.
                    tempResult = Integer.parseInt(
                        valueString.substring(i * 2, (i + 1) * 2), 16);

                    if (tempResult > 255)
                        throw new IllegalArgumentException();
                    result[i] = (byte) tempResult;
                }
            }
            catch(NumberFormatException nfe)
            {
                throw new IllegalArgumentException(nfe.toString());
            }

            return result;
        }
        else
            throw new IllegalArgumentException();
    }


    /**
     * Exactly one character is required; decode has already chosen between the raw and the
     * normalized text.
     */
    private char parseChar(String valueString)
    {
        if (valueString.length() == 1)
            return valueString.charAt(0);
        else
            throw new IllegalArgumentException();
    }


    /**
     * Empty text throws here; other malformed text throws NumberFormatException from
     * Double.parseDouble, which decode catches as an IllegalArgumentException.
     */
    private double parseDouble(String valueString)
    {
        if (valueString.length() != 0)
        {
            double doubleValue = Double.parseDouble(valueString);

            return doubleValue;
        }
        else
            throw new IllegalArgumentException();
    }


    private float parseFloat(String valueString)
    {
        if (valueString.length() != 0)
        {
            float floatValue = Float.parseFloat(valueString);

            return floatValue;
        }
        else
            throw new IllegalArgumentException();
    }


    /**
     * Decimal only, with an optional sign: "0x10" throws even though the id attribute accepts hex,
     * and values outside the int range also throw.
     */
    private int parseInt(String valueString)
    {
        if (valueString.length() != 0)
        {
            int intValue = Integer.parseInt(valueString);

            return intValue;
        }
        else
            throw new IllegalArgumentException();
    }


    /**
     * Decimal only, like parseInt, but over the long range; encode writes longs with
     * String.valueOf, which this reads back exactly.
     */
    private long parseLong(String valueString)
    {
        if (valueString.length() != 0)
        {
            long longValue = Long.parseLong(valueString);

            return longValue;
        }
        else
            throw new IllegalArgumentException();
    }


    /**
     * Short.parseShort rejects values outside -32768 to 32767, so "40000" throws; encode's
     * String.valueOf output always lies in that range.
     */
    private short parseShort(String valueString)
    {
        if (valueString.length() != 0)
        {
            short shortValue = Short.parseShort(valueString);
            return shortValue;
        }
        else
            throw new IllegalArgumentException();
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat state is shared between calls.
     * Parsing is lenient by default, so out-of-range fields roll over into the next field, and
     * text after a complete match is not checked. Empty or non-matching text raises
     * ParseException, which is rethrown as IllegalArgumentException for decode's catch.
     */
    private Date parseDate(String valueString)
    {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_STRING);

        try
        {
            return format.parse(valueString);
        }
        catch(ParseException ex)
        {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Builds its own formatter on each call, like parseDate, with the same pattern and the default
     * time zone.
     */
    private String encodeDate(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_STRING);
        return format.format(date);
    }


    /**
     * The result is always twice as long as the input: two characters per byte, high nibble first.
     */
    private String encodeBytes(byte[] data)
    {
        if(data == null || data.length <= 0)
            return new String();

        int len = data.length;
        char[] result = new char[len * 2];

        for(int i = 0; i < len; i++)
        {
            // The shift promotes the byte to int with sign extension, and the mask keeps only the
            // high nibble: byte -1 (0xFF) gives index 15 twice, "FF", and byte 10 gives "0A".
            result[i * 2] = hexChars[(data[i] >>> 4) & 0xF];
            result[i * 2 + 1] = hexChars[data[i] & 0xF];
        }

        return new String(result);
    }
}
