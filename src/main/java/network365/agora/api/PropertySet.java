/*
 * A typed value container keyed by int tags, with one setter and one getter per value type. The
 * types cover primitives, strings, byte arrays, dates, arrays of each, and nested property sets.
 * Message relies on the nested sets to store its FROM and TO lists as arrays of Address sets.
 * containsProperty lets a caller test a tag before reading it, and getPropertyCount with
 * getPropertyTags enumerates the tags that are set.
 */
package network365.agora.api;

import java.util.Date;

/**
 * A set of typed values keyed by int tags (see Tag). Getters throw
 * PropertyNotFoundException when the tag is not set.
 */
public interface PropertySet
{
    public void setBoolean(int tag, boolean value);
    public void setByte(int tag, byte value);
    public void setChar(int tag, char value);
    public void setShort(int tag, short value);
    public void setInt(int tag, int value);
    public void setLong(int tag, long value);
    public void setFloat(int tag, float value);
    public void setDouble(int tag, double value);
    public void setString(int tag, String value);
    public void setBytes(int tag, byte[] value);
    /**
     * Variant that takes a slice of the array, given by pos and len, instead of the whole array.
     */
    public void setBytes(int tag, byte[] bytes, int pos, int len);
    public void setPropertySet(int tag, PropertySet value);
    public void setDate(int tag, Date value);
    public void setBooleanArray(int tag, boolean[] values);
    public void setByteArray(int tag, byte[] values);
    public void setCharArray(int tag, char[] values);
    public void setShortArray(int tag, short[] values);
    public void setIntArray(int tag, int[] values);
    public void setLongArray(int tag, long[] values);
    public void setFloatArray(int tag, float[] values);
    public void setDoubleArray(int tag, double[] values);
    public void setStringArray(int tag, String[] values);
    public void setBytesArray(int tag, byte[][] values);
    public void setPropertySetArray(int tag, PropertySet[] values);
    public void setDateArray(int tag, Date[] values);
    /**
     * A primitive getter has no null to return for an absent tag, which is why every getter
     * declares the checked exception instead.
     */
    public boolean getBoolean(int tag) throws PropertyNotFoundException;
    public byte getByte(int tag) throws PropertyNotFoundException;
    public char getChar(int tag) throws PropertyNotFoundException;
    public short getShort(int tag) throws PropertyNotFoundException;
    public int getInt(int tag) throws PropertyNotFoundException;
    public long getLong(int tag) throws PropertyNotFoundException;
    public float getFloat(int tag) throws PropertyNotFoundException;
    public double getDouble(int tag) throws PropertyNotFoundException;
    public String getString(int tag) throws PropertyNotFoundException;
    public byte[] getBytes(int tag) throws PropertyNotFoundException;
    /**
     * The caller passes the Class it wants the nested set returned as; getPropertySetReadOnly
     * below takes no such class.
     */
    public PropertySet getPropertySet(int tag, Class returnType) throws PropertyNotFoundException;
    public PropertySet getPropertySetReadOnly(int tag) throws PropertyNotFoundException;
    public Date getDate(int tag) throws PropertyNotFoundException;
    public boolean[] getBooleanArray(int tag) throws PropertyNotFoundException;
    public byte[] getByteArray(int tag) throws PropertyNotFoundException;
    public char[] getCharArray(int tag) throws PropertyNotFoundException;
    public short[] getShortArray(int tag) throws PropertyNotFoundException;
    public int[] getIntArray(int tag) throws PropertyNotFoundException;
    public long[] getLongArray(int tag) throws PropertyNotFoundException;
    public float[] getFloatArray(int tag) throws PropertyNotFoundException;
    public double[] getDoubleArray(int tag) throws PropertyNotFoundException;
    public String[] getStringArray(int tag) throws PropertyNotFoundException;
    public byte[][] getBytesArray(int tag) throws PropertyNotFoundException;
    /**
     * Array form of getPropertySet, with the same returnType parameter; the ReadOnly variant below
     * omits it.
     */
    public PropertySet[] getPropertySetArray(int tag, Class returnType) throws PropertyNotFoundException;
    public PropertySet[] getPropertySetArrayReadOnly(int tag) throws PropertyNotFoundException;
    public Date[] getDateArray(int tag) throws PropertyNotFoundException;
    /**
     * Lets a caller test for a tag without catching PropertyNotFoundException from a getter.
     */
    public boolean containsProperty(int tag);
    /**
     * Declares PropertyNotFoundException like the getters, so callers must handle an absent tag
     * here too.
     */
    public void deleteProperty(int tag) throws PropertyNotFoundException;
    public int getPropertyCount();
    /**
     * With getPropertyCount, this lets a caller walk a set without knowing its tags in advance.
     */
    public int[] getPropertyTags();
    public void clear();
    /**
     * Returns a boolean, unlike the int ordering of Comparable's compareTo.
     */
    public boolean compareTo(PropertySet propertySet);
    /**
     * Writes into the set passed in rather than returning a new one.
     */
    public void copyTo(PropertySet propertySet);
}
