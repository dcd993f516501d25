/*
 * Turns an XML descriptor for a Java class into a JMX ModelMBeanInfo. The static getInfoForClass
 * methods find the descriptor resource for a class, and parse reads it with a Xerces DOM parser.
 * processDocument then walks the root's child elements in document order and hands plugin,
 * attribute, constructor and operation elements to their handlers. Each handler resets a shared
 * set of per-element fields with initVariables, fills them from the element's children and applies
 * defaults and checks; getDescriptor then reads those same fields to build a Descriptor and an
 * info object, which goes onto one of three lists. The plugin element's values are kept in plugin*
 * fields, which attributes fall back to for persistence and which supply the MBean's class name,
 * description and MBean descriptor when makeModelMBeanInfo assembles the lists at the end.
 */
package network365.agora.utils.jmx.xmlmodelmbean;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.management.Descriptor;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import network365.agora.utils.AliasedTypes;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 <p>Builds a <code>ModelMBeanInfo</code> from an XML descriptor. The
 descriptor for a Java class is looked up as the resource
 <code>&lt;java-class-name&gt;Descriptor.xml</code>.</p>

 <p>For instance, given a Java class named <code>com.acme.Foo</code>,
 the XML descriptor resource would be
 <code>com/acme/FooDescriptor.xml</code>.</p>

 <p>The root element must carry <code>version="1.0"</code> and may contain
 <code>plugin</code>, <code>attribute</code>, <code>constructor</code> and
 <code>operation</code> elements. For every attribute with a getter or a
 setter, a matching <code>get&lt;name&gt;</code> or
 <code>set&lt;name&gt;</code> operation is added as well.</p>
 */
@SuppressWarnings("unchecked")
public class XMLModelMBeanInfo {

    /**
     * Allowed values for the persistPolicy parameter.
     */

    private static final String[] ALLOWED_PERSIST_POLICIES = 
    {"OnUpdate", "OnTimer", "NoMoreOftenThan", "Always", "Never"};


    /**
     * Null until a parse call gets through makeModelMBeanInfo; each later parse replaces it.
     */
    private ModelMBeanInfo modelMBeanInfo;


    // XML plugin elements
    // -------------------

    private Descriptor mbeanDescriptor;

    /**
     * Info objects collected in document order while the root's children are walked; init replaces
     * them with empty lists at the start of each parse.
     */
    private LinkedList attribInfoList;
    private LinkedList constrInfoList;
    private LinkedList operInfoList;

    // persistent variables

    private String pluginPersistPolicy;
    /**
     * Saved by applyDefaultsPlugin from the plugin element, so they outlive the initVariables
     * calls made for every later element. Attributes without their own persistence element copy
     * the policy and period from here.
     */
    private String pluginPersistPeriod;
    private String pluginCaching;
    private String pluginLog;
    private String pluginDescription;
    private String pluginClassname;
    private HashMap pluginExtraDescriptorFields;

    // transient variables

    private String caching;
    /**
     * Set once by the constructor and never cleared by initVariables, so every descriptor built by
     * getDescriptor carries it as the classname field. It is also the default plugin name.
     */
    private String classname;
    /**
     * Text of a constructor's or operation's class element; written to the descriptor's class
     * field.
     */
    private String cls;
    private String description;
    private String displayname;
    private String getmethod;
    private String impact;
    private String log;
    private String name;
    /**
     * Read only from operation elements; getDescriptor writes it under the hyphenated field name
     * x-n365-file-mime-type.
     */
    private String x_n365_file_mime_type;
    private String persistPeriod;
    private String persistPolicy;
    private String returntype;
    private String setmethod;
    private String type;
    /**
     * Name-to-text pairs from descriptorfield elements of the element now being processed; they
     * are added to its descriptor after the standard fields.
     */
    private HashMap extraDescriptorFields;

    /**
     * Holds two-element String arrays {protocol, value}, one per protocolmap child of the current
     * attribute.
     */
    private LinkedList protocolMap;
    /**
     * MBeanParameterInfo objects from param children, in document order; they become the
     * constructor or operation signature.
     */
    private LinkedList paramList;

    /**
     * initVariables does not reset this. Each operation still gets its own value, because the
     * impact element or applyDefaultsOperation calls calcImpactValue before addOperationInfo reads
     * it.
     */
    private int impactValue;

    /**
     * Child element name that processPlugin, processAttribute, processConstructor and
     * processOperation all accept for extra descriptor fields.
     */
    private static final String DESCRIPTOR_FIELD_ELEMENT = "descriptorfield";

    /**
     * Creates an <code>XMLModelMBeanInfo</code> instance for the specified
     * class.
     *
     * @param forClassName Name of the class whose MBean info we want to
     *                     retrieve.
     */

    public XMLModelMBeanInfo(final String forClassName) {
        // Only the name is stored here; nothing is read or built until parse is called.
        classname = forClassName;
    }

    /**
     * Called at the start of processDocument so that a second parse on the same instance does not
     * add to the first parse's lists.
     */
    private void init() {
        // Stays null unless a plugin element is seen during this parse.
        mbeanDescriptor = null;

        attribInfoList = new LinkedList();
        constrInfoList = new LinkedList();
        operInfoList = new LinkedList();
    }

    /**
     * Must run before each element's children are read, because getDescriptor writes every
     * non-null field it finds. Without it, a constructor would inherit, for example, the
     * returntype or getmethod of the element processed before it.
     */
    private void initVariables() {
        caching = null;
        cls = null;
        description = null;
        displayname = null;
        getmethod = null;
        impact = null;
        log = null;
        name = null;
        x_n365_file_mime_type = null;
        paramList = new LinkedList();
        persistPeriod = null;
        persistPolicy = null;
        protocolMap = new LinkedList();
        returntype = null;
        setmethod = null;
        type = null;
        extraDescriptorFields = new HashMap();
        // Applies to every element, not only plugin. The plugin's own map is used by
        // makeMBeanDescriptor before any later element replaces this reference.
        pluginExtraDescriptorFields = new HashMap();
    }


    /**
     * Parses the XML file for this instance's class. Re-initializes the
     * contents.
     *
     * @param istream Handle to the InputStream containing the documented MBean
     *                attributes and operations for the class we are dealing
     *                with.
     */

    public void parse(final InputStream istream)
            throws DescriptorFormatException {
        // A fresh DOMParser is created on every call, so no parser state is shared between parses.
        Document doc;
        DOMParser parser = new DOMParser();

        InputSource isource = new InputSource(istream);
        try {
            // Turns off expansion of external general entities before the document is read.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.parse(isource);
            doc = parser.getDocument();
            // A DescriptorFormatException raised while processing propagates unchanged; only
            // parser I/O and SAX errors are wrapped below.
            processDocument(doc);
        } catch (IOException e) {
            // Both parser failures are turned into DescriptorFormatException, so callers handle
            // one checked type for any bad descriptor.
            throw new DescriptorFormatException("I/O exception while " +
                    "parsing class descriptor file: " + e);
        } catch (SAXException e) {
            throw new DescriptorFormatException("SAX exception while " +
                    "parsing class descriptor file: " + e);
        }
    }


    /**
     * Returns the modelMBeanInfo field.
     */

    public ModelMBeanInfo getModelMBeanInfo() {
        // Null if parse has not been called or has thrown before the info was built.
        return modelMBeanInfo;
    }


    // XML utility methods

    /**
     * Return the text representation of the node contents, trimmed.
     */

    private static String getNodeText(final Node node) {
        // Only the first child is inspected. "<name> Foo </name>" gives "Foo", while "<name/>" or
        // "<name><!--x-->Foo</name>" gives null, because there is no text node first.
        String result = null;

        // Null means the element is empty, and callers treat that the same as a missing element.
        Node child = node.getFirstChild();
        if (child != null) {
            if (child.getNodeType() == Node.TEXT_NODE)
                result = child.getNodeValue().trim();
        }

        return result;
    }


    /**
     * Return an array of element values, of the direct successors of the
     * given node, provided only one of each element is allowed. There is
     * no error checking.
     *
     * @param node The node to get children elements.
     * @param names The array of element names to select. Will populate index
     *        values in resulting array.
     */

    private static String[] getElements(final Node node, 
                                        final String[] names) {
        // Slots stay null for names that do not occur, so result[j] is null exactly when no child
        // named names[j] exists.
        String[] result = new String[names.length];

        NodeList children = node.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Uses the node name, so text and comment children (names such as "#text") never
                // match a requested element name.
                String localName = child.getNodeName();
                for (int j = 0; j < names.length; j++) {
                    // A repeated element overwrites the slot; with names {"policy","period"} and
                    // children <policy>Never</policy><policy>Always</policy>, the result is
                    // {"Always", null}.
                    if (localName.equals(names[j]))
                        result[j] = getNodeText(child);
                }
            }
        }

        return result;
    }


    /**
     * Checks if node and version are valid.
     */

    private static void checkVersion(final Node node, 
                                     final String expectedVersion)
            throws DescriptorFormatException {
        // The node passed in is the document element, so an attribute map is present.
        NamedNodeMap attrs = node.getAttributes();
        Node versionNode = attrs.getNamedItem("version");
        if (versionNode == null) {
            throw new DescriptorFormatException("Attribute 'version' must " +
                    "be specified");
        }
        // The comparison is an exact string match, so "1.00" or " 1.0" is rejected.
        if (!versionNode.getNodeValue().equals(expectedVersion)) {
            throw new DescriptorFormatException("Attribute 'version' must " +
                    "have value " + expectedVersion);
        }
    }


    // Top level processing

    private void processDocument(final Document doc)
            throws DescriptorFormatException {

        // Clears the lists first, so a failed parse leaves no partial results from an earlier
        // parse in them.
        init();

        Node docNode = doc.getDocumentElement();
        // The root's own name is never checked; only its version attribute is.
        checkVersion(docNode, "1.0");

        NodeList children = docNode.getChildNodes();

        if (children == null) {
            throw new DescriptorFormatException("A <plugin> element must be present");
        }
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Whitespace text and comments between elements are skipped here.
            if (child.getNodeType() == Node.ELEMENT_NODE) {

                // Children with any other local name are ignored without an error.
                String localName = child.getLocalName();

                // Handlers run in document order and share fields. An attribute placed before the
                // plugin element sees the pluginPersistPolicy value from before this plugin was
                // read, which is null on a first parse.
                if (localName.equals("plugin")) {
                    processPlugin(child);
                } else if (localName.equals("attribute")) {
                    processAttribute(child);
                } else if (localName.equals("constructor")) {
                    processConstructor(child);
                } else if (localName.equals("operation")) {
                    processOperation(child);
                }
            }
        }

        // Runs only after every child is processed, because it needs the complete lists and the
        // plugin values.
        makeModelMBeanInfo();
    }


    // Element processing

    private void processPlugin(final Node node)
            throws DescriptorFormatException {

        // Clears the per-element fields, which are reused here for the plugin before being copied
        // into the plugin* fields.
        initVariables();

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localName = child.getLocalName();

                if (localName.equals("name")) {
                    name = getNodeText(child);
                } else if (localName.equals("description")) {
                    description = getNodeText(child);
                } else if (localName.equals("persistence")) {
                    processPersistence(child);
                }
                else if (localName.equals("displayname")) {
                    displayname = getNodeText(child);
                }
                else if (localName.equals("caching")) {
                    caching = getNodeText(child);
                    // Validated as soon as it is read, so a non-numeric caching value stops the
                    // parse at this element.
                    checkCachingValue();
                }
                else if (localName.equals("log")) {
                    log = getNodeText(child);
                } else if (localName.equals(DESCRIPTOR_FIELD_ELEMENT)) {
                    processDescriptorField(child);
                }
            }
        }

        // Defaults must be applied before makeMBeanDescriptor, because getDescriptor reads the
        // defaulted name, log and persistPolicy fields.
        applyDefaultsPlugin();
        makeMBeanDescriptor();
    }

    private void applyDefaultsPlugin()
            throws DescriptorFormatException {

        // If no name has been given, use the class name.
        //
        if (name == null) {
            name = classname;
        }

        // If no display name has been given, use the name, unless a
        // description is present.
        //
        if (displayname == null) {
            // With a description but no display name, the display name stays null, and
            // getDescriptor then leaves displayName out of the MBean descriptor.
            if (description != null) {
                displayname = null;
            } else {
                displayname = name;
            }
        }

        // If no persist policy has been set, set it to the default
        // value
        //
        if (persistPolicy == null) {
            persistPolicy = "Never";
        }

        // If no log policy has been set, set one to the default
        //
        if (log == null) {
            // The default log value is the string "F"; it reaches the descriptor's log field.
            log = "F";
        }

        // Keep the plugin-level values for the elements that follow
        //
        pluginPersistPolicy = persistPolicy;
        pluginPersistPeriod = persistPeriod;
        pluginCaching = caching;
        pluginLog = log;
        pluginDescription = description;
        // Clearing it moves the description out of the MBean descriptor built next; it is used
        // only as the ModelMBeanInfoSupport description.
        description = null;
        pluginClassname = classname;
        // The same map is then handed to makeMBeanDescriptor; the next initVariables call replaces
        // the reference without changing this map.
        pluginExtraDescriptorFields = extraDescriptorFields;
    }

    private void makeMBeanDescriptor()
            throws DescriptorFormatException {

        // Role is null here, so the descriptor gets no role field; it carries descriptorType
        // "mbean" and the plugin's name, log, caching, persistence and classname values.
        mbeanDescriptor = getDescriptor("mbean", null);
        // Extra fields go in after the standard ones, so a descriptorfield named like a standard
        // field replaces it, unless its text is empty.
        addDescriptorFields(mbeanDescriptor, pluginExtraDescriptorFields);
    }


    private void processAttribute(final Node node)
            throws DescriptorFormatException {
        // Each attribute starts from cleared fields, so log and caching are not taken from the
        // plugin element and are left out of attribute descriptors unless set here.
        initVariables();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localName = child.getLocalName();
                if (localName.equals("name")) {
                    name = getNodeText(child);
                } else if (localName.equals("type")) {
                    type = getNodeText(child);
                    // Aliases are resolved only when a type is present; a missing type is reported
                    // by applyDefaultsAttribute.
                    if (type != null)
                        type = AliasedTypes.getFullType(type);
                } else if (localName.equals("description")) {
                    description = getNodeText(child);
                } else if (localName.equals("getmethod")) {
                    getmethod = getNodeText(child);
                } else if (localName.equals("setmethod")) {
                    setmethod = getNodeText(child);
                } else if (localName.equals("persistence")) {
                    processPersistence(child);
                }
                else if (localName.equals("displayname")) {
                    displayname = getNodeText(child);
                }
                else if (localName.equals("caching")) {
                    caching = getNodeText(child);
                    // Same integer check as for the plugin, so <caching>abc</caching> on an
                    // attribute is an error.
                    checkCachingValue();
                } else if (localName.equals("protocolmap")) {
                    processProtocolMap(child);
                } else if (localName.equals(DESCRIPTOR_FIELD_ELEMENT)) {
                    processDescriptorField(child);
                }
            }
        }
        // Checks run before anything is added, so a failing attribute leaves the lists unchanged.
        applyDefaultsAttribute();
        addAttributeInfo();
    }

    private void applyDefaultsAttribute() throws DescriptorFormatException {

        // The name of the attribute must be specified.
        //
        if (name == null) {
            throw new DescriptorFormatException("<attribute> Attribute " +
                    "'name' must be specified");
        }

        // The type of the attribute must be specified.
        //
        if (type == null) {
            throw new DescriptorFormatException("<attribute> Attribute " +
                    "'type' must be specified");
        }

        // A description for the attribute must be specified.
        //
        if (description == null) {
            throw new DescriptorFormatException("<attribute> Description " +
                    "must be specified");
        }

        // If no persist policy/period has been set, copy the
        // plugin values.
        //
        if (persistPolicy == null) {
            // Policy and period are inherited together only when the attribute has no persistence
            // element. An attribute with its own policy keeps its own period, even if that is
            // null.
            persistPolicy = pluginPersistPolicy;
            persistPeriod = pluginPersistPeriod;
        }

        // If no display name has been present, use its name
        //
        if (displayname == null) {
            displayname = name;
        }
    }

    private void processConstructor(final Node node)
            throws DescriptorFormatException {
        // A constructor has no type, returntype or impact fields, so the reset keeps those out of
        // its descriptor.
        initVariables();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localName = child.getLocalName();
                if (localName.equals("name")) {
                    name = getNodeText(child);
                } else if (localName.equals("class")) {
                    cls = getNodeText(child);
                } else if (localName.equals("param")) {
                    // Each param is appended to paramList, so the signature keeps the order of the
                    // param elements.
                    processParam(child);
                } else if (localName.equals("description")) {
                    description = getNodeText(child);
                } else if (localName.equals(DESCRIPTOR_FIELD_ELEMENT)) {
                    processDescriptorField(child);
                }
            }
        }
        applyDefaultsConstructor();
        addConstructorInfo();
    }

    /**
     * Only name and description are required; class and params may be absent, which gives an empty
     * signature.
     */
    private void applyDefaultsConstructor() throws DescriptorFormatException {

        // The name of the constructor must be specified.
        //
        if (name == null) {
            throw new DescriptorFormatException("<constructor> Constructor " +
                    "name must be specified");
        }

        // The description of the constructor must be specified.
        //
        if (description == null) {
            throw new DescriptorFormatException("<constructor> Description " +
                    "must be specified");
        }
    }

    private void processOperation(final Node node)
            throws DescriptorFormatException {
        // Description is optional for operations; without it the descriptor has no description
        // field and the info gets a null description.
        initVariables();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String localName = child.getLocalName();
                if (localName.equals("name")) {
                    name = getNodeText(child);
                } else if (localName.equals("description")) {
                    description = getNodeText(child);
                } else if (localName.equals("class")) {
                    cls = getNodeText(child);
                } else if (localName.equals("param")) {
                    processParam(child);
                } else if (localName.equals("returntype")) {
                    returntype = getNodeText(child);
                } else if (localName.equals("impact")) {
                    impact = getNodeText(child);
                    // Converts the impact text to the integer constant right away; the original
                    // text is still kept for the descriptor's impact field.
                    calcImpactValue();
                }
                else if (localName.equals("displayname")) {
                    displayname = getNodeText(child);
                } else if (localName.equals("x_n365_file_mime_type")) {
                    x_n365_file_mime_type = getNodeText(child);
                } else if (localName.equals(DESCRIPTOR_FIELD_ELEMENT)) {
                    processDescriptorField(child);
                }
            }
        }
        applyDefaultsOperation();
        addOperationInfo();
    }

    /**
     * Unlike attributes and constructors, operations need only a name.
     */
    private void applyDefaultsOperation() throws DescriptorFormatException {

        // The name of the operation must be specified.
        //
        if (name == null) {
            throw new DescriptorFormatException("<operation> Operation " +
                    "name must be specified");
        }

        // If a return type is not specified, set it to "void".
        //
        if (returntype == null) {
            // The literal "void" becomes both the info's return type and the descriptor's
            // returntype field.
            returntype = "void";
        }

        // If an impact value is not specified, set it to "UNKNOWN".
        //
        if (impact == null) {
            impact = "UNKNOWN";
            // Needed because impactValue is not cleared between elements; recomputing it here
            // makes it UNKNOWN and not the previous operation's value.
            calcImpactValue();
        }
    }


    private void processPersistence(final Node node)
            throws DescriptorFormatException {
        // A repeated policy or period element gives the last value, and unknown children are
        // ignored.
        String[] persistElements = getElements(node, new String[]{"policy", "period"});

        persistPolicy = persistElements[0];
        persistPeriod = persistElements[1];
        if (persistPolicy == null) {
            throw new DescriptorFormatException("<persistence> A 'policy' " +
                    "element must be present");
        }
        // Checks the policy against the allowed names and, for some policies, the period.
        checkPersistValues();
    }


    private void processProtocolMap(final Node node)
            throws DescriptorFormatException {
        // Each protocolmap element holds one protocol/value pair; an attribute can carry several
        // protocolmap elements.
        String[] mapElements = getElements(node, new String[]{"protocol", "value"});

        String protocol = mapElements[0];
        String value = mapElements[1];

        if ((protocol != null) && (value != null)) {
            // The whole array is stored, so index 0 is the protocol and index 1 the value when
            // addAttributeInfo reads it back.
            protocolMap.add(mapElements);
        } else
            throw new DescriptorFormatException(
                    "Invalid protocolmap description");
    }


    // The param element is used by both the operation and constructor
    // XML elements.

    private void processParam(final Node node) throws DescriptorFormatException {
        // All three children are required; a param missing any of them stops the parse.
        String[] paramElements = getElements(node, new String[]{"name",
                "type", "description"});

        String cName = paramElements[0];
        String cType = paramElements[1];
        String cDescription = paramElements[2];
        if ((cName != null) && (cType != null) && (cDescription != null)) {
            // The alias is resolved only after the null check, so getFullType always gets a
            // non-null type here.
            cType = AliasedTypes.getFullType(cType);
            MBeanParameterInfo info = new MBeanParameterInfo(cName, cType,
                    cDescription);
            paramList.add(info);
        } else {
            throw new DescriptorFormatException("Invalid 'param' description");
        }
    }


    // Element insertion methods

    private void addAttributeInfo()
            throws DescriptorFormatException {

        // Built from the attribute's fields, including its getMethod and setMethod names and its
        // inherited or own persistence values.
        Descriptor attribDesc = getDescriptor("attribute", null);

        // Add protocolMap if it exists
        if ((protocolMap != null) && (protocolMap.size() > 0)) {
            // Pairs become fields of a nested descriptor stored under protocolMap; two pairs with
            // the same protocol leave only the later value.
            Descriptor protocolDesc = new DescriptorSupport();
            for (int i = 0; i < protocolMap.size(); i++) {
                String[] pair = (String[]) protocolMap.get(i);
                protocolDesc.setField(pair[0], pair[1]);
            }
            attribDesc.setField("protocolMap", protocolDesc);
        }

        // Find the access mode
        //
        boolean isReadable = (getmethod != null);
        boolean isWritable = (setmethod != null);
        // Access flags come only from which method names are given, e.g. getmethod "isEnabled" and
        // no setmethod gives readable, not writable, isIs true.
        boolean isIs = (isReadable && getmethod.startsWith("is"));

        // Extra fields are applied last, so they can replace standard fields set by getDescriptor.
        addDescriptorFields(attribDesc);

        ModelMBeanAttributeInfo attribInfo = new ModelMBeanAttributeInfo(
                name, type,
                description,
                isReadable,
                isWritable,
                isIs,
                attribDesc
        );

        attribInfoList.add(attribInfo);

        // Must run after the attribute info is built, because it clears and overwrites the shared
        // name, description and method fields.
        addOperationsForAttribute();
    }

    private void addOperationsForAttribute()
            throws DescriptorFormatException {
        // Saved first because name and description are reused below for the generated operations.
        String attribName = name;
        String attribDescription = description;
        String getter = getmethod;
        String setter = setmethod;

        // Cleared so the operation descriptors below do not carry the attribute's protocol map,
        // persistence, display name or method fields. type, caching, log and cls are left as they
        // are.
        protocolMap = null;
        persistPolicy = null;
        persistPeriod = null;
        displayname = null;
        getmethod = null;
        setmethod = null;

        if (getter != null) {
            // The operation is named after the getmethod text, e.g. "isSize" for an attribute "Size".
            name = getter;
            // For attribute "Size" with getmethod "getSize" and type "int", this gives operation
            // getSize with no parameters, return type "int" and description "Get Size attribute".
            description = "Get " + attribName + " attribute";
            Descriptor desc = getDescriptor("operation", "operation");
            // Both generated operations get visibility "4" in their descriptors; the attribute's
            // extra descriptor fields are not copied to them.
            desc.setField("visibility", "4");
            ModelMBeanOperationInfo info = new ModelMBeanOperationInfo(
                    name, description, null, type,
                    MBeanOperationInfo.INFO, desc
            );
            operInfoList.add(info);
        }

        if (setter != null) {
            // For the same attribute with setmethod "setSize", this gives setSize(int Size)
            // returning void with ACTION impact; the single parameter uses the attribute's name
            // and description.
            name = setter;
            description = "Set " + attribName + " attribute";
            Descriptor desc = getDescriptor("operation", "operation");
            desc.setField("visibility", "4");
            MBeanParameterInfo[] params = {
                    new MBeanParameterInfo(attribName, type, attribDescription)
            };
            ModelMBeanOperationInfo info = new ModelMBeanOperationInfo(
                    name, description, params, "void",
                    MBeanOperationInfo.ACTION, desc
            );
            operInfoList.add(info);
        }
    }

    private void addConstructorInfo() throws DescriptorFormatException {
        // Descriptor type is "operation" with role "constructor"; the fields it reads were cleared
        // and refilled by processConstructor.
        Descriptor desc = getDescriptor("operation", "constructor");
        MBeanParameterInfo[] paramArray = (MBeanParameterInfo[])
                paramList.toArray(new MBeanParameterInfo[0]);

        // Extra fields go in after getDescriptor's standard fields and can replace them.
        addDescriptorFields(desc);
        ModelMBeanConstructorInfo info = new ModelMBeanConstructorInfo(
                name, description, paramArray, desc
        );
        constrInfoList.add(info);
    }

    private void addOperationInfo() throws DescriptorFormatException {
        // By now returntype and impact have their defaults, so the descriptor always includes both
        // fields.
        Descriptor desc = getDescriptor("operation", "operation");
        MBeanParameterInfo[] paramArray = (MBeanParameterInfo[])
                paramList.toArray(new MBeanParameterInfo[0]);
        addDescriptorFields(desc);
        // impactValue was set by calcImpactValue for this operation, either from its impact
        // element or from the UNKNOWN default.
        ModelMBeanOperationInfo info = new ModelMBeanOperationInfo(
                name, description, paramArray, returntype, impactValue, desc
        );
        operInfoList.add(info);
    }

    private Descriptor getDescriptor(String pType, String pRole)
            throws DescriptorFormatException {
        // Build a descriptor from the current element values; null or
        // empty values are left out.

        Descriptor result = new DescriptorSupport();

        setDescriptorField(result, "descriptorType", pType);
        setDescriptorField(result, "role", pRole);

        // Whatever the per-element fields hold at this moment is written, so each caller must
        // reset or fill them first.
        setDescriptorField(result, "class", cls);
        setDescriptorField(result, "classname", classname);
        // The caching value is stored under currencyTimeLimit; <caching>30</caching> gives
        // currencyTimeLimit "30".
        setDescriptorField(result, "currencyTimeLimit", caching);
        setDescriptorField(result, "description", description);
        setDescriptorField(result, "displayName", displayname);
        setDescriptorField(result, "getMethod", getmethod);
        setDescriptorField(result, "setMethod", setmethod);
        setDescriptorField(result, "impact", impact);
        setDescriptorField(result, "log", log);
        setDescriptorField(result, "name", name);
        setDescriptorField(result, "persistPeriod", persistPeriod);
        setDescriptorField(result, "persistPolicy", persistPolicy);
        setDescriptorField(result, "returntype", returntype);
        setDescriptorField(result, "type", type);

        // Only operations set this field; for every other element it is null and is left out.
        setDescriptorField(result, "x-n365-file-mime-type", x_n365_file_mime_type);

        return result;
    }

    private void setDescriptorField(final Descriptor desc,
                                    final String fieldName,
                                    final String value) {

        // Null and empty values are both dropped, so an empty descriptorfield text never reaches a
        // descriptor.
        if (value != null) {
            if (!value.equals(""))
                desc.setField(fieldName, value);
        }
    }

    private void processDescriptorField(final Node node,
                                        final HashMap map)
            throws DescriptorFormatException {
        // The field name comes from the name attribute and the value from the element text, e.g.
        // <descriptorfield name="foo">bar</descriptorfield> gives foo=bar.
        NamedNodeMap attrs = node.getAttributes();
        Node attr = attrs.getNamedItem("name");
        if (attr == null) {
            throw new DescriptorFormatException("descriptorfield 'name' must be " +
                    "specified");
        }
        String name = attr.getNodeValue().trim();
        // Rejects a name attribute that is blank after trimming, such as name="  ".
        if (name.equals("")) {
            throw new DescriptorFormatException("descriptorfield 'name' must have " +
                    "a value");
        }
        String value = getNodeText(node);
        // An empty element gives an empty value, which setDescriptorField later drops.
        if (value == null) value = "";
        value.trim();
        // A repeated name within one element replaces the earlier value.
        extraDescriptorFields.put(name, value);
    }

    private void processDescriptorField(final Node node)
            throws DescriptorFormatException {
        processDescriptorField(node, extraDescriptorFields);
    }

    /**
     * Each key goes through setDescriptorField, so null or empty values are skipped here as well.
     */
    private void addDescriptorFields(final Descriptor desc,
                                     final HashMap map) {
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            setDescriptorField(desc, key, (String) map.get(key));
        }
    }

    private void addDescriptorFields(final Descriptor desc) {
        addDescriptorFields(desc, extraDescriptorFields);
    }

    /**
     * Treats a null impact as UNKNOWN and writes that text back into the impact field.
     */
    private void calcImpactValue() throws DescriptorFormatException {
        if (impact == null) {
            impact = "UNKNOWN";
        }

        // Matching is case-sensitive: "action" falls through to UNKNOWN, while the text "action"
        // still goes into the descriptor's impact field.
        if (impact.equals("ACTION")) {
            impactValue = MBeanOperationInfo.ACTION;
        } else if (impact.equals("ACTION_INFO")) {
            impactValue = MBeanOperationInfo.ACTION_INFO;
        } else if (impact.equals("INFO")) {
            impactValue = MBeanOperationInfo.INFO;
        } else {
            impactValue = MBeanOperationInfo.UNKNOWN;
        }
    }

    private void checkCachingValue() throws DescriptorFormatException {
        // Only parseability is checked; "30" and "-5" pass, while "3.5" fails, and so does an
        // empty caching element because parseInt rejects null.
        try {
            Integer.parseInt(caching);
        } catch (NumberFormatException e) {
            throw new DescriptorFormatException("The <caching> " +
                    "element must be an integer");
        }
    }

    private void checkPersistValues() throws DescriptorFormatException {

        if (persistPolicy == null) {
            throw new DescriptorFormatException("<persistence> A 'policy' " +
                    "element must be present");
        }

        // Check policy legality
        //
        boolean found = false;
        for (int i = 0; i < ALLOWED_PERSIST_POLICIES.length; i++) {
            // Policy names must match exactly, including case, so "never" is rejected.
            if (persistPolicy.equals(ALLOWED_PERSIST_POLICIES[i])) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new DescriptorFormatException("<persistence> policy does " +
                    "not have a valid value");
        }

        // Check period legality. The period is only checked for the
        // OnUpdate and NoMoreOftenThan policies, where it must be -1
        // or a non-negative integer.
        //
        if ((persistPeriod != null) &&
                ((persistPolicy.equals("OnUpdate")) ||
                        (persistPolicy.equals("NoMoreOftenThan")))) {
            // For other policies the period is not validated, so OnTimer with period "abc" is
            // accepted as written.
            try {
                int period = Integer.parseInt(persistPeriod);
                // This exception is raised inside the try, so the catch below rethrows it with the
                // generic message; "-2" and "abc" both report "-1 or a non-negative integer".
                if (period < -1) {
                    throw new DescriptorFormatException("<persistence> period has " +
                            "an invalid value " + persistPeriod);
                }
            } catch (Exception e) {
                throw new DescriptorFormatException("<persistence> period must be " +
                        "-1 or a non-negative integer");
            }
        }
    }


    private void makeModelMBeanInfo()
            throws DescriptorFormatException {

        // Arrays keep the order in which elements, including generated getter and setter
        // operations, were added.
        ModelMBeanAttributeInfo[] attribArray = (ModelMBeanAttributeInfo[])
                attribInfoList.toArray(new ModelMBeanAttributeInfo[]{});
        ModelMBeanConstructorInfo[] constrArray = (ModelMBeanConstructorInfo[])
                constrInfoList.toArray(new ModelMBeanConstructorInfo[]{});
        ModelMBeanOperationInfo[] operArray = (ModelMBeanOperationInfo[])
                operInfoList.toArray(new ModelMBeanOperationInfo[]{});
        // No notifications are ever read from the XML, so this is always empty.
        ModelMBeanNotificationInfo[] notifArray = new ModelMBeanNotificationInfo[]{};

        try {
            // Class name and description come from the plugin; without a plugin element in this
            // parse they keep whatever values they had before.
            modelMBeanInfo =
                    new ModelMBeanInfoSupport(
                            pluginClassname, pluginDescription,
                            attribArray,
                            constrArray,
                            operArray,
                            notifArray
                    );

            // The descriptor built from the plugin element becomes the MBean
            // descriptor of the Model MBean we are creating.
            //
            modelMBeanInfo.setMBeanDescriptor(mbeanDescriptor);
        } catch (MBeanException e) {
            // Turns the JMX failure into the same exception type parse uses for bad descriptors.
            throw new DescriptorFormatException("Unable to construct a " +
                    "ModelMBeanInfo object: " + e);
        }
    }

    /**
     * Converter/formatter for ModelMBeanInfo objects -- prints an inspectable,
     * human-readable description of a ModelMBeanInfo instance.
     */

    static final class ModelMBeanInfoFormatter {
        /**
         * Output collects across calls; calling mbean twice on one formatter appends a second
         * listing.
         */
        private StringBuffer sb;
        /**
         * Nesting depth; each level adds four spaces at the start of a new line.
         */
        private int indent;

        public ModelMBeanInfoFormatter() {
            sb = new StringBuffer(1024);
            indent = 0;
        }

        private void indent() {
            for (int i = 0; i < indent; i++) sb.append("    ");
        }

        /**
         * Indents the new line right away using the current depth, so callers must change indent
         * before calling nl.
         */
        private void nl() {
            sb.append('\n');
            indent();
        }

        private void nv(final String name, final String value) {
            sb.append(name);
            sb.append(" = \"");
            sb.append(value);
            sb.append("\"");
            nl();
        }

        /**
         * Depth goes up before the newline, so the first entry inside the scope is already
         * indented one level deeper than its name.
         */
        private void openScope(final String name) {
            sb.append(name);
            sb.append(" {");
            indent++;
            nl();
        }

        /**
         * Depth goes down first, so the closing brace lines up with the scope's name, e.g.
         * "Attributes {" and its "}" share one indentation.
         */
        private void closeScope() {
            indent--;
            nl();
            sb.append("}");
            nl();
        }

        private void descriptor(final Descriptor desc) {
            openScope("Descriptor");
            String[] names = desc.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                // Each value is printed through toString; a nested protocolMap descriptor
                // therefore appears as its string form inside the quotes.
                nv(names[i], desc.getFieldValue(names[i]).toString());
            }
            closeScope();
        }

        private void attribute(final MBeanAttributeInfo attr) {
            openScope("Attribute");
            nv("Name", attr.getName());
            nv("Description", attr.getDescription());
            nv("Type", attr.getType());
            nv("IsIs", (new Boolean(attr.isIs())).toString());
            nv("IsReadable", (new Boolean(attr.isReadable())).toString());
            nv("IsWritable", (new Boolean(attr.isWritable())).toString());
            if (attr instanceof ModelMBeanAttributeInfo) {
                descriptor(((ModelMBeanAttributeInfo) attr).getDescriptor());
            }
            closeScope();
        }

        private void attributes(final MBeanAttributeInfo[] attrs) {
            openScope("Attributes");
            for (int i = 0; i < attrs.length; i++) {
                attribute(attrs[i]);
            }
            closeScope();
        }

        private void parameter(final MBeanParameterInfo param) {
            openScope("Parameter");
            nv("Name", param.getName());
            nv("Description", param.getDescription());
            nv("Type", param.getType());
            closeScope();
        }

        private void parameters(final MBeanParameterInfo[] params) {
            openScope("Parameters");
            for (int i = 0; i < params.length; i++) {
                parameter(params[i]);
            }
            closeScope();
        }

        private void constructor(final MBeanConstructorInfo ctor) {
            openScope("Constructor");
            nv("Name", ctor.getName());
            nv("Description", ctor.getDescription());
            parameters(ctor.getSignature());
            if (ctor instanceof ModelMBeanConstructorInfo) {
                descriptor(((ModelMBeanConstructorInfo) ctor).getDescriptor());
            }
            closeScope();
        }

        private void constructors(final MBeanConstructorInfo[] ctors) {
            openScope("Constructors");
            for (int i = 0; i < ctors.length; i++) {
                constructor(ctors[i]);
            }
            closeScope();
        }

        private void operation(final MBeanOperationInfo op) {
            openScope("Operation");
            nv("Name", op.getName());
            nv("Description", op.getDescription());
            nv("Impact", (new Integer(op.getImpact())).toString());
            nv("ReturnType", op.getReturnType());
            parameters(op.getSignature());
            if (op instanceof ModelMBeanOperationInfo) {
                descriptor(((ModelMBeanOperationInfo) op).getDescriptor());
            }
            closeScope();
        }

        private void operations(final MBeanOperationInfo[] ops) {
            openScope("Operations");
            for (int i = 0; i < ops.length; i++) {
                operation(ops[i]);
            }
            closeScope();
        }

        private void notifTypes(final String[] types) {
            openScope("NotifTypes");
            for (int i = 0; i < types.length; i++) {
                sb.append(types[i]);
                nl();
            }
            closeScope();
        }

        private void notification(final MBeanNotificationInfo notif) {
            openScope("Notification");
            nv("Name", notif.getName());
            nv("Description", notif.getDescription());
            notifTypes(notif.getNotifTypes());
            if (notif instanceof ModelMBeanNotificationInfo) {
                descriptor(((ModelMBeanNotificationInfo)
                        notif).getDescriptor());
            }
            closeScope();
        }

        private void notifications(final MBeanNotificationInfo[] notifs) {
            openScope("Notifications");
            for (int i = 0; i < notifs.length; i++) {
                notification(notifs[i]);
            }
            closeScope();
        }

        /**
         * Prints the whole info in a fixed order: class name, description, MBean descriptor,
         * attributes, constructors, operations, notifications.
         */
        public void mbean(final ModelMBeanInfo info)
                throws MBeanException {
            openScope("ModelMBeanInfo");
            nv("ClassName", info.getClassName());
            nv("Description", info.getDescription());
            descriptor(info.getMBeanDescriptor());
            attributes(info.getAttributes());
            constructors(info.getConstructors());
            operations(info.getOperations());
            notifications(info.getNotifications());
            closeScope();
        }

        public String toString() {
            return sb.toString();
        }
    }

    /**
     * Main method for testing and inspection purposes only. Outputs a
     * readable representation of the XML descriptor of each class named
     * in the arguments.
     */

    public static final void main(String[] args) {
        // Each argument is handled on its own; an exception is printed and the loop goes on to the
        // next class.
        for (int i = 0; i < args.length; i++) {
            final String cls = args[i];
            System.out.println("Processing class " + cls);
            try {
                // Loads the class by name first and then finds its descriptor through the class,
                // so the class must be loadable as well as have a descriptor.
                final XMLModelMBeanInfo info =
                        getInfoForClass(Class.forName(cls));
                ModelMBeanInfoFormatter fmt = new ModelMBeanInfoFormatter();
                fmt.mbean(info.getModelMBeanInfo());
                System.out.println(fmt.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Given a class name, return the name of the corresponding resource.
     */

    private static String makeResourceName(final String className) {
        // "com.acme.Foo" gives "com/acme/FooDescriptor.xml"; a nested class "com.acme.Foo$Bar"
        // gives "com/acme/Foo$BarDescriptor.xml".
        final String rsrcName =
                className.replace('.', '/') + "Descriptor.xml";
        return rsrcName;
    }


    /**
     * Gets the XMLModelMBeanInfo object for the specified class.
     *
     * @param className   Name of the class we want an XML descriptor for.
     * @param classLoader The class loader to be used to access the resource.
     *                    If null use the system class loader.
     * @see #getInfoForClass(Class)
     */

    public static XMLModelMBeanInfo getInfoForClass(final String className,
                                                    ClassLoader classLoader)
            throws DescriptorNotFoundException, DescriptorFormatException {

        // The name is relative, as ClassLoader resource lookup expects, so no leading slash is
        // added here.
        final String rsrcName = makeResourceName(className);
        final InputStream is;
        if (classLoader != null) {
            is = classLoader.getResourceAsStream(rsrcName);
        } else {
            is = ClassLoader.getSystemResourceAsStream(rsrcName);
        }
        // A missing resource is reported as DescriptorNotFoundException, kept apart from
        // DescriptorFormatException for a descriptor that exists but is invalid.
        if (is == null) {
            final String msg = "Failed to find managed object descriptor " +
                    "for class " + className + " (resource name " + rsrcName +
                    ")";
            throw new DescriptorNotFoundException(msg);
        }
        // The name given by the caller becomes classname, so it appears in every descriptor and is
        // the plugin's default name.
        final XMLModelMBeanInfo info = new XMLModelMBeanInfo(className);
        info.parse(is);
        return info;
    }


    /**
     * Gets the XMLModelMBeanInfo object for the specified class.
     * The resource is retrieved through the class itself.
     *
     * @see #getInfoForClass(String,ClassLoader)
     */

    public static XMLModelMBeanInfo getInfoForClass(Class cls)
            throws DescriptorNotFoundException, DescriptorFormatException {

        final String className = cls.getName();
        // The leading slash makes Class.getResourceAsStream treat the path as absolute instead of
        // relative to the class's package.
        final String rsrcName = "/" + makeResourceName(className);

        final InputStream is = cls.getResourceAsStream(rsrcName);
        if (is == null) {
            final String msg = "Failed to find managed object descriptor " +
                    "for class " + className + " (resource name " + rsrcName +
                    ")";
            throw new DescriptorNotFoundException(msg);
        }
        // The class's binary name is used, so for a nested class it includes the "$" part.
        final XMLModelMBeanInfo info = new XMLModelMBeanInfo(className);
        info.parse(is);
        return info;
    }
}
