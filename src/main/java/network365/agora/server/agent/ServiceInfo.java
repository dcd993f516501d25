package network365.agora.server.agent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import network365.agora.utils.AliasedTypes;

import org.jdom.Element;

/**
 * A value object that contains information about a single agent service,
 * and methods that will save/restore this information to/from the configuration
 * file. Values are converted to and from strings with
 * <code>network365.agora.utils.AliasedTypes</code>.
 */

final class ServiceInfo {
  /**
   * The {@link org.jdom.Element} tag of each Object.
   */
  public static final String OBJECT_TAG = "object";

  /**
   * The name of an object's name attribute.
   */
  private static final String OBJECT_NAME_ATTR = "name";

  /**
   * The name of an object's class attribute.
   */
  private static final String OBJECT_CLASS_ATTR = "class";

  /**
   * The {@link org.jdom.Element} tag of each Object Attribute.
   */
  private static final String ATTR_TAG = "attr";

  /**
   * The name of an attribute's name attribute.
   */
  private static final String ATTR_NAME_ATTR = "name";

  /**
   * The name of an attribute's type attribute.
   */
  private static final String ATTR_TYPE_ATTR = "type";

  /**
   * The name of an attribute's normalize attribute.
   */
  private static final String ATTR_NORMALIZE_ATTR = "normalize";

  /**
   * The {@link org.jdom.Element} tag for an Object's
   * constructor values.
   */
  private static final String CTOR_TAG = "constructor";

  /**
   * The {@link org.jdom.Element} tag for a single
   * constructor argument.
   */
  private static final String CTOR_ARG_TAG = "arg";

  /**
   * The name of an argument's type attribute.
   */
  private static final String CTOR_ARG_TYPE_ATTR = "type";
  private static final String CTOR_ARG_NORMALIZE_ATTR = "normalize";

  /**
   * Null until decode or a setter assigns them. constructorTypes and constructorValues are
   * parallel arrays: entry i of the types names the type of value i, and encode reads one value
   * for each type.
   */
  private ObjectName objectName;
  private String className;
  private AttributeList attributeList;
  private String [] constructorTypes;
  private Object [] constructorValues;

  /**
   * Constructs a ServiceInfo object.
   */
  public ServiceInfo() {
    init();
  }

  /**
   * Initializes the object's properties to their default values.
   */
  private void init() {
    objectName = null;
    className = null;
    attributeList = null;
    constructorTypes = null;
    constructorValues = null;
  }

  /**
   * Returns the object's name.
   * @return The object's name.
   */
  public ObjectName getObjectName() {
    return ( objectName );
  }

  /**
   * Sets the object's name.
   * @param name The  object's name.
   */
  public void setObjectName( ObjectName name ) {
    objectName = name;
  }

  /**
   * Returns the object's class name.
   * @return The object's class name.
   */
  public String getClassName() {
    return ( className );
  }

  /**
   * Sets the object's class name.
   * @param name The object's class name.
   */
  public void setClassName( String name ) {
    className = name;
  }

  /**
   * Returns the object's constructor argument types.
   * @return The object's constructor argument types.
   */
  public String [] getConstructorTypes() {
    return ( constructorTypes );
  }

  /**
   * Sets the object's constructor argument types.
   * @param signature The object's constructor argument types.
   */
  public void setConstructorTypes( String [] signature ) {
    // Null becomes an empty array so encode can read the length without a null check.
    constructorTypes = ( signature != null ) ? signature : new String [] {};
  }

  /**
   * Returns the object's constructor parameters.
   * @return The object's constructor parameters.
   */
  public Object [] getConstructorValues() {
    return ( constructorValues );
  }

  /**
   * Sets the object's constructor parameters.
   * @param parameters The object's constructor parameters.
   */
  public void setConstructorValues( Object [] parameters ) {
    constructorValues = ( parameters != null ) ? parameters : new Object [] {};
  }

  /**
   * Returns the object's attribute list.
   * @return The object's attribute list.
   */
  public AttributeList getAttributeList() {
    return ( attributeList );
  }

  /**
   * Sets the object's attribute list.
   * @param list The object's attribute list.
   */
  public void setAttributeList( AttributeList list ) {
    // Null becomes an empty list so encode can iterate without a null check.
    attributeList = list != null ? list : new AttributeList();
  }

  /**
   * Decodes the ServiceInfo properties from the specified
   * <code>Element</code>.
   * @param objectElement The object element.
   */
  public void decode( Element objectElement ) throws Exception {
    // Clears values left by an earlier decode. If decode throws, the fields hold only what was
    // read before the failure.
    init();

    // fetch the name and attempt to resolve it
    String objectNameStr = objectElement.getAttributeValue( OBJECT_NAME_ATTR );
    if ( objectNameStr == null ) {
      throw new Exception("Missing required object attribute '" + OBJECT_NAME_ATTR + "'");
    }
    try {
      objectName = new ObjectName( objectNameStr );
    }
    catch ( MalformedObjectNameException ex ) {
      throw new Exception("The object name '" + objectNameStr + "' is incorrectly formatted");
    }

    // make sure the class name is correct
    className = objectElement.getAttributeValue( OBJECT_CLASS_ATTR );
    if ( className == null ) {
      throw new Exception("Object '" + objectNameStr + "' is missing required attribute '" + OBJECT_CLASS_ATTR + "'");
    }
    try {
      // This only checks that the class can be loaded; the result is discarded because the MBean
      // server creates the instance by name later. Loading it here also runs the class's static
      // initialization.
      Class.forName( className );
    }
    catch ( Exception ex ) {
      throw new Exception("Object name '" + objectNameStr + "' has an unresolved class name '" + className + "'");
    }

    List list = objectElement.getChildren( CTOR_TAG );
    if ( !list.isEmpty() ) {
      // Multiple arguments belong inside a single constructor element; a second element is an
      // error, not a merge.
      if ( list.size() != 1 ) {
        throw new Exception("Object '" + objectNameStr + "' can only have zero or one " + CTOR_TAG);
      }

      ArrayList typeList = new ArrayList();
      ArrayList valueList = new ArrayList();
      
      // decode the constructor arguments
      Element element = (Element) list.get( 0 );
      // Arguments are taken in document order, which becomes the order of the constructor
      // signature.
      list = element.getChildren( CTOR_ARG_TAG );
      Iterator iter = list.iterator();
      while ( iter.hasNext() ) {
        element = (Element) iter.next();

        // get the type
        String type = element.getAttributeValue( CTOR_ARG_TYPE_ATTR );
        if ( type == null ) {
          throw new Exception("Object '" + objectNameStr + "' has a constructor argument without a " + CTOR_ARG_TYPE_ATTR);
        }

        // get the value
        String value;
        String normalizeAttr = element.getAttributeValue( CTOR_ARG_NORMALIZE_ATTR );
        // Only the exact, case-sensitive value "true" turns on normalization, which trims the text
        // and collapses inner whitespace runs to single spaces. Otherwise the text is kept as
        // written, including line breaks around it.
        if ( ( normalizeAttr != null ) && normalizeAttr.equals( "true" ) ) {
        	value = element.getTextNormalize(); 
        }
        else {
        	value = element.getText();
        }

        // convert the type to a full name
        type =  AliasedTypes.getFullType(type);        

        // decode the value
        Object decodedValue = AliasedTypes.decodeStringValue(type, value);
        
        typeList.add( type );
        valueList.add( decodedValue );
      }
      
      // store the values
      constructorTypes = (String []) typeList.toArray( new String [] {} );
      constructorValues = valueList.toArray();
    }
    else {
      // no constructor arguments
      constructorTypes = new String [] {};
      constructorValues = new Object [] {};
    }

    // decode the aliased attributes
    list = objectElement.getChildren( ATTR_TAG );
    if ( !list.isEmpty() ) {
      AttributeList attrList = new AttributeList();
      Iterator iter = list.iterator();
      while ( iter.hasNext() ) {
        Element element = (Element) iter.next();

        // get the name
        String name = element.getAttributeValue( ATTR_NAME_ATTR );
        if ( name == null ) {
            throw new Exception("Object '" + objectNameStr + "' has an attribute without a name");
        }

        // get the type
        String type = element.getAttributeValue( ATTR_TYPE_ATTR );
        if ( type == null ) {
        		throw new Exception("Object '" + objectNameStr + "' has an attribute '" + name + "' without a type");
        }

        // get the value
        String value;
        String normalizeAttr = element.getAttributeValue( ATTR_NORMALIZE_ATTR );
        if ( ( normalizeAttr != null ) && normalizeAttr.equals( "true" ) ) {
        	value = element.getTextNormalize(); 
        }
        else {
        	value = element.getText();
        }
        
        // convert the type to a full name
        type =  AliasedTypes.getFullType(type);        

        // decode the value
        Object o = AliasedTypes.decodeStringValue(type, value);
      
        // Duplicate names are not rejected; every entry is kept in document order.
        attrList.add( new Attribute(name, o) );
      }
      attributeList = attrList;
    }
    else {
      // save an empty list
      attributeList = new AttributeList();
    }
  }
    
  /**
   * Encodes the object information as an Element object tree.
   * @param objectElement The object Element that will hold this Object's
   * information.
   */
  public void encode( Element objectElement ) throws Exception {
    List objectChildList = new ArrayList();

    // save the object name and class
    objectElement.setAttribute( OBJECT_NAME_ATTR, objectName.toString() );
    objectElement.setAttribute( OBJECT_CLASS_ATTR, className );
    
    // encode the constructor arguments
    if ( constructorTypes.length != 0 ) {
      Element ctors = new Element(CTOR_TAG);
      List list = new ArrayList();
      for ( int i=0; i < constructorTypes.length; ++i ) {
        String type = constructorTypes[i];
        Object constructorValue = constructorValues[i];
        
        // encode the value as a string value
        String value = AliasedTypes.encodeStringValue(type, constructorValue);
        
        // get the alias type
        type = AliasedTypes.getAliasType(type);
        
        // create a new element for this constructor argument
        Element argElement = new Element(CTOR_ARG_TAG);
        argElement.setAttribute(CTOR_ARG_TYPE_ATTR, type);
        // No normalize attribute is written, so decode reads this text back exactly as written.
        argElement.setText(value);
        list.add(argElement);
      }
      ctors.setChildren(list);
      objectChildList.add( ctors );
    }

    // encode the object attributes
    Iterator iter = attributeList.iterator();
    while ( iter.hasNext() ) {
        Attribute attr = (Attribute) iter.next();
        
        // get the name
        String name = attr.getName();
        
        // encode the attribute value as a string
        Object attrValue = attr.getValue();
        // The type written to the file comes from the value's runtime class, not from the declared
        // MBean attribute type, so every attribute value must be non-null here.
        String type = attrValue.getClass().getName();
        String value = AliasedTypes.encodeStringValue(type, attrValue);
        
        // get the alias type
        type = AliasedTypes.getAliasType(type);
        
        // create a new attribute element object
        Element attrElement = new Element( ATTR_TAG );
        attrElement.setAttribute(ATTR_NAME_ATTR, name);
        attrElement.setAttribute(ATTR_TYPE_ATTR, type);
        attrElement.setText(value);
        
        objectChildList.add(attrElement);
    }

    // attach the list of goodies to the object element
    objectElement.setChildren( objectChildList );
  }
}
