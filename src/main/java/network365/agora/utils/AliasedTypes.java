package network365.agora.utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Used to support extra iSES types that aren't part of the general DDS types.
 */
public class AliasedTypes {
    /**
     * Java Strings, standard iSES String type
     * @see java.lang.String
     */
    protected static final String JAVA_LANG_STRING = (AliasedTypes.stringClass == null ? (AliasedTypes.stringClass = classForName("java.lang.String")) : AliasedTypes.stringClass).getName();

    /**
     * Java Integers, standard iSES Integer type
     * @see java.lang.Integer
     */
    protected static final String JAVA_LANG_INTEGER = (AliasedTypes.integerClass == null ? (AliasedTypes.integerClass = classForName("java.lang.Integer")) : AliasedTypes.integerClass).getName();

    /**
     * Booleans, standard iSES Boolean type
     * @see java.lang.Boolean
     */
    protected static final String JAVA_LANG_BOOLEAN = (AliasedTypes.booleanClass == null ? (AliasedTypes.booleanClass = classForName("java.lang.Boolean")) : AliasedTypes.booleanClass).getName();

    /**
     * Characters, standard iSES Character type
     * @see java.lang.Character
     */
    protected static final String JAVA_LANG_CHARACTER = (AliasedTypes.characterClass == null ? (AliasedTypes.characterClass = classForName("java.lang.Character")) : AliasedTypes.characterClass).getName();

    /**
     * Doubles, standard iSES Double type
     * @see java.lang.Double
     */
    protected static final String JAVA_LANG_DOUBLE = (AliasedTypes.doubleClass == null ? (AliasedTypes.doubleClass = classForName("java.lang.Double")) : AliasedTypes.doubleClass).getName();

    /**
     * Floats, standard iSES Float type
     * @see java.lang.Float
     */
    protected static final String JAVA_LANG_FLOAT = (AliasedTypes.floatClass == null ? (AliasedTypes.floatClass = classForName("java.lang.Float")) : AliasedTypes.floatClass).getName();

    /**
     * Longs, standard iSES Long type
     * @see java.lang.Long
     */
    protected static final String JAVA_LANG_LONG = (AliasedTypes.longClass == null ? (AliasedTypes.longClass = classForName("java.lang.Long")) : AliasedTypes.longClass).getName();

    /**
     * Short, standard iSES Short type
     * @see java.lang.Short
     */
    protected static final String JAVA_LANG_SHORT = (AliasedTypes.shortClass == null ? (AliasedTypes.shortClass = classForName("java.lang.Short")) : AliasedTypes.shortClass).getName();

    /**
     * Mapping between the various aliases and the full type names.
     */
    protected static HashMap aliasToFullType = new HashMap();

    /**
     * Mapping between the full type names and aliases.
     */
    protected static HashMap fullTypeToAlias;

    /**
     * The array used when trying to find the constructor to use when
     * handling unknown types.
     */
    protected static Class[] stringCtorSignature;

    static {
        // Setup the aliases for standard java types
        aliasToFullType.put("string", JAVA_LANG_STRING);
        // Lookup is case-sensitive, which is why both lower-case and capitalised spellings are
        // listed. "INT" or "Bool" is not an alias and passes through unchanged.
        aliasToFullType.put("String", JAVA_LANG_STRING);
        aliasToFullType.put("int", JAVA_LANG_INTEGER);
        aliasToFullType.put("integer", JAVA_LANG_INTEGER);
        aliasToFullType.put("Integer", JAVA_LANG_INTEGER);
        aliasToFullType.put("bool", JAVA_LANG_BOOLEAN);
        aliasToFullType.put("boolean", JAVA_LANG_BOOLEAN);
        aliasToFullType.put("Boolean", JAVA_LANG_BOOLEAN);
        aliasToFullType.put("char", JAVA_LANG_CHARACTER);
        aliasToFullType.put("Char", JAVA_LANG_CHARACTER);
        aliasToFullType.put("character", JAVA_LANG_CHARACTER);
        aliasToFullType.put("Character", JAVA_LANG_CHARACTER);
        aliasToFullType.put("double", JAVA_LANG_DOUBLE);
        aliasToFullType.put("Double", JAVA_LANG_DOUBLE);
        aliasToFullType.put("float", JAVA_LANG_FLOAT);
        aliasToFullType.put("Float", JAVA_LANG_FLOAT);
        aliasToFullType.put("long", JAVA_LANG_LONG);
        aliasToFullType.put("Long", JAVA_LANG_LONG);
        aliasToFullType.put("short", JAVA_LANG_SHORT);
        aliasToFullType.put("Short", JAVA_LANG_SHORT);

        // Setup reverse mapping of alias to java types
        fullTypeToAlias = new HashMap();
        // The reverse map keeps one alias per type. getAliasType("java.lang.Integer") gives "int",
        // and getFullType("int") gives the full name back.
        fullTypeToAlias.put(JAVA_LANG_STRING, "string");
        fullTypeToAlias.put(JAVA_LANG_INTEGER, "int");
        fullTypeToAlias.put(JAVA_LANG_BOOLEAN, "boolean");
        fullTypeToAlias.put(JAVA_LANG_CHARACTER, "char");
        fullTypeToAlias.put(JAVA_LANG_DOUBLE, "double");
        fullTypeToAlias.put(JAVA_LANG_FLOAT, "float");
        fullTypeToAlias.put(JAVA_LANG_LONG, "long");
        fullTypeToAlias.put(JAVA_LANG_SHORT, "short");

        // Setup the arguments for the String constructor
        stringCtorSignature = new Class[]{ (AliasedTypes.stringClass == null ? (AliasedTypes.stringClass = classForName("java.lang.String")) : AliasedTypes.stringClass)};
    }

    /**
     * Protected constructor
     */
    protected AliasedTypes() {
    }

    /**
     * Determines if the type given is alias.
     *
     * @param type The type to check.
     *
     * @return True if the given type is an alias, otherwise false.
     */
    public static boolean isAliasType(String type) {
        // A null type is a valid HashMap key with no entry, so this returns false rather than
        // throwing.
        String t = (String) aliasToFullType.get(type);
        return (t != null);
    }

    /**
     * Gets the full type name for the given alias.  If the given type isn't
     * an alias it is returned unchanged.
     *
     * @param type The type to get the full name for.
     *
     * @return The full type name.
     */
    public static String getFullType(String type) {
        String t = (String) aliasToFullType.get(type);
        if (t != null) {
            type = t;
        }
        return type;
    }

    /**
     * Gets the alias for the given full type name.  If the given type has no
     * alias it is returned unchanged.
     *
     * @param type The full type name to get the alias for.
     *
     * @return The alias type name.
     */
    public static String getAliasType(String type) {
        String t = (String) fullTypeToAlias.get(type);
        if (t != null) {
            type = t;
        }
        return type;
    }

    /**
     * Decodes the string value depending on it's type.  For example,
     * java.lang.Integer will be passed as a String, but this method will
     * parse the String and return an Integer object.  The parsing is quite
     * robust and will throw exceptions if any problems occur (such as a string
     * being passed for an Integer type).
     *
     * @param type The type of value.
     * @param value The value to decode.
     *
     * @return The decoded value as the correct type.
     *
     * @exception Exception If the decoding failed or the type isn't supported.
     */
    public static Object decodeStringValue(String type, String value) throws Exception {
        // Resolving aliases first lets "int", "Integer" and "java.lang.Integer" reach the same
        // branch. A null type stays null and throws NullPointerException at the first equals.
        type = AliasedTypes.getFullType(type);

        if (type.equals(JAVA_LANG_STRING)) {
            return new String(value);
        } else if (type.equals(JAVA_LANG_INTEGER)) {
            // Integer does not trim whitespace, so " 5" throws NumberFormatException, and so does
            // the out-of-range "2147483648".
            return new Integer(value);
        } else if (type.equals(JAVA_LANG_BOOLEAN)) {
            // This never throws. Only "true", in any case, yields true; every other value,
            // including null, yields false.
            return new Boolean(value);
        } else if (type.equals(JAVA_LANG_CHARACTER)) {
            // Exactly one character is required, so an empty string is rejected as well as a
            // longer one.
            if (value.length() != 1) {
                throw new Exception("Character string should have length 1");
            } else {
                return new Character(value.charAt(0));
            }
        } else if (type.equals(JAVA_LANG_DOUBLE)) {
            // Unlike the integer types, Double and Float accept leading and trailing whitespace,
            // so " 1.5 " parses.
            return new Double(value);
        } else if (type.equals(JAVA_LANG_FLOAT)) {
            return new Float(value);
        } else if (type.equals(JAVA_LANG_LONG)) {
            return new Long(value);
        } else if (type.equals(JAVA_LANG_SHORT)) {
            // Only -32768 to 32767 is accepted; "40000" throws NumberFormatException.
            return new Short(value);
        } else {
            // Try to use the string ctor as the last resort.
            Class cls = Class.forName(type);
            // Only a public constructor taking exactly one String qualifies; otherwise
            // NoSuchMethodException is thrown. An unknown class name has already failed with
            // ClassNotFoundException.
            Constructor ctor = cls.getConstructor(AliasedTypes.stringCtorSignature);
            Object[] args = new Object[] {value};
            // An exception thrown by the constructor reaches the caller wrapped in
            // InvocationTargetException.
            return ctor.newInstance(args);
        }
    }

    /**
     * Encodes the given value as a string.  Simply does toString() on the
     * given object.
     *
     * @param type The type of value.
     * @param value The value to encode.
     *
     * @return The value encoded as a string.
     *
     * @exception Exception If the encoding failed.
     */
    public static String encodeStringValue(String type, Object value) throws Exception {
        // The type argument is ignored. A null value throws NullPointerException.
        return value.toString();
    }

    /**
     * Returns the Class object associated with the class or interface
     * with the given string name. Just a wrapper around {@link Class#forName(String)},
     * but catches ClassNotFoundException and transforms it into a
     * NoClassDefFoundError.
     *
     * @param className The name of the desired class.
     *
     * @return The desired class.
     */
    static Class classForName(String className) {
        try {
            // The checked ClassNotFoundException is turned into an Error so this can be called
            // from static field initializers, which cannot throw checked exceptions.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These fields must stay without initializers. They come textually after the constants and the
     * static block above, so an explicit "= null" would run after those and reset the cached
     * classes to null.
     */
    static Class stringClass;
    static Class integerClass;
    static Class booleanClass;
    static Class characterClass;
    static Class doubleClass;
    static Class floatClass;
    static Class longClass;
    static Class shortClass;
}
