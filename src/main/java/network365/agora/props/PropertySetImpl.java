/*
 * Stores typed properties in a map keyed by integer tag, where each tag carries a kind code and a
 * single-versus-array flag that every setter and getter checks before touching the map. Setters
 * validate the tag, replace nulls with empty values where the kind allows it, and store copies.
 * Getters validate the tag, look up the key and check the stored object's runtime type. They
 * return a fresh copy, or throw PropertyNotFoundException when the key is absent or holds another
 * type. The ReadOnly getters hand back the stored nested sets themselves. compareTo and copyTo
 * walk the tag list and dispatch on the same kind codes to the typed getters and setters, and
 * clone builds a new set through copyTo.
 */
package network365.agora.props;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.Tag;

/*
 * Tag types are compared as multiples of 0x1000000; a value type of 0 marks a
 * single value, Integer.MIN_VALUE marks an array.
 */
public class PropertySetImpl
implements PropertySet, Cloneable {

	/**
	 * Maps an Integer tag to its stored value: a boxed primitive, String, Date, nested
	 * PropertySet, or an array of these. A later put under the same tag replaces the earlier
	 * value. Being protected, it can be written by subclasses without the setters' checks, which
	 * is why every getter still tests the stored object's runtime type before casting.
	 */
	protected HashMap hashMap = new HashMap();

	/**
	 * Kind 0 with value type 0 is the single boolean. Any other tag, including the boolean array
	 * form, is rejected with IllegalArgumentException before the map is touched, so a failed call
	 * leaves the set unchanged.
	 */
	public void setBoolean (int tag, boolean value) {
		if (Tag.getType (tag) != 0 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Boolean v = new Boolean (value);
			hashMap.put (t, v);
		}
	}

	/**
	 * Requires kind 16777216 (1 × 0x1000000) and the single-value form. As in every scalar setter,
	 * the value is boxed and stored under the boxed tag, overwriting any earlier value for that
	 * tag.
	 */
	public void setByte (int tag, byte value) {
		if (Tag.getType (tag) != 16777216 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Byte v = new Byte (value);
			hashMap.put (t, v);
		}
	}

	/**
	 * Kind 33554432, that is 2 × 0x1000000.
	 */
	public void setChar (int tag, char value) {
		if (Tag.getType (tag) != 33554432 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Character v = new Character (value);
			hashMap.put (t, v);
		}
	}

	/**
	 * Kind 50331648, that is 3 × 0x1000000.
	 */
	public void setShort (int tag, short value) {
		if (Tag.getType (tag) != 50331648 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Short v = new Short (value);
			hashMap.put (t, v);
		}
	}

	/**
	 * Kind 67108864, that is 4 × 0x1000000.
	 */
	public void setInt (int tag, int value) {
		if (Tag.getType (tag) != 67108864 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Integer v = new Integer (value);
			hashMap.put (t, v);
		}
	}

	/**
	 * Kind 83886080, that is 5 × 0x1000000.
	 */
	public void setLong (int tag, long value) {
		if (Tag.getType (tag) != 83886080 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Long v = new Long (value);
			hashMap.put (t, v);
		}
	}

	/**
	 * Kind 100663296, that is 6 × 0x1000000.
	 */
	public void setFloat (int tag, float value) {
		if (Tag.getType (tag) != 100663296 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Float v = new Float (value);
			hashMap.put (t, v);
		}
	}

	/**
	 * Kind 117440512, that is 7 × 0x1000000.
	 */
	public void setDouble (int tag, double value) {
		if (Tag.getType (tag) != 117440512 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Double v = new Double (value);
			hashMap.put (t, v);
		}
	}

	/**
	 * Kind 134217728 (8 × 0x1000000). Null is stored as the empty string, so getString never
	 * returns null for a tag set through here, and compareTo can call equals on the result
	 * directly.
	 */
	public void setString (int tag, String value) {
		if (Tag.getType (tag) != 134217728 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			if (value == null)
				value = "";
			Integer t = new Integer (tag);
			hashMap.put (t, value);
		}
	}

	/**
	 * Kind 150994944 (9 × 0x1000000). Null becomes a zero-length array, and the caller's array is
	 * cloned so later writes into it don't reach the stored bytes.
	 */
	public void setBytes (int tag, byte[] value) {
		if (Tag.getType (tag) != 150994944 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			if (value == null)
				value = new byte[0];
			Integer t = new Integer (tag);
			hashMap.put (t, (byte[])value.clone ());
		}
	}

	/**
	 * Copies len bytes starting at pos into a fresh array. The bounds test runs before the tag
	 * test, so a null array gets IllegalArgumentException whatever the tag. For example, with a
	 * 10-byte array, pos 8 and len 3 give 11 > 10 and are rejected, while pos 8 and len 2 store
	 * bytes 8 and 9.
	 */
	public void setBytes (int tag, byte[] bytes, int pos, int len) {
		if (bytes == null || bytes.length < pos + len)
			throw new IllegalArgumentException ();
		else {
			if (Tag.getType (tag) != 150994944 || Tag.getValueType (tag) != 0)
				throw new IllegalArgumentException ();
			else {
				Integer t = new Integer (tag);
				byte[] value = new byte[len];
				System.arraycopy (bytes, pos, value, 0, len);
				hashMap.put (t, value);
			}
		}
	}

	/**
	 * Kind 167772160 (10 × 0x1000000). The value is copied into a new PropertySetImpl through its
	 * own copyTo, so the stored nested set is never the caller's object, whatever class that was.
	 */
	public void setPropertySet (int tag, PropertySet value) {
		if (Tag.getType (tag) != 167772160 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			PropertySet ps = new PropertySetImpl ();
			// A null value still stores an entry: an empty set, not a missing tag.
			if (value != null)
				value.copyTo (ps);
			hashMap.put (t, ps);
		}
	}

	/**
	 * Kind 184549376 (11 × 0x1000000). Unlike the String and bytes setters, a null Date is refused
	 * with IllegalArgumentException rather than replaced.
	 */
	public void setDate (int tag, Date value) {
		if (Tag.getType (tag) != 184549376 || Tag.getValueType (tag) != 0 || value == null)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			// Rebuilt from the millisecond time, so later changes to the caller's Date don't alter
			// the stored one.
			Date d = new Date (value.getTime ());
			hashMap.put (t, d);
		}
	}

	/**
	 * Array setters check the array for null before the tag, and require value type
	 * Integer.MIN_VALUE. The clone is shallow, which is a full copy for primitive element arrays.
	 */
	public void setBooleanArray (int tag, boolean[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 0 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			hashMap.put (t, (boolean[])values.clone ());
		}
	}

	/**
	 * Shares kind 16777216 with setByte and differs only in the value type flag, so a tag accepted
	 * here is rejected by setByte and the reverse.
	 */
	public void setByteArray (int tag, byte[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 16777216 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			hashMap.put (t, (byte[])values.clone ());
		}
	}

	public void setCharArray (int tag, char[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 33554432 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			hashMap.put (t, (char[])values.clone ());
		}
	}

	public void setShortArray (int tag, short[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 50331648 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			hashMap.put (t, (short[])values.clone ());
		}
	}

	public void setIntArray (int tag, int[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 67108864 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			hashMap.put (t, (int[])values.clone ());
		}
	}

	public void setLongArray (int tag, long[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 83886080 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			hashMap.put (t, (long[])values.clone ());
		}
	}

	public void setFloatArray (int tag, float[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 100663296 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			hashMap.put (t, (float[])values.clone ());
		}
	}

	public void setDoubleArray (int tag, double[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 117440512 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			hashMap.put (t, (double[])values.clone ());
		}
	}

	/**
	 * Builds a new array instead of cloning so that null elements can be swapped for the empty
	 * string. The Strings themselves are immutable and are shared, not copied.
	 */
	public void setStringArray (int tag, String[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 134217728 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			int valuesLength = values.length;
			String[] clonedValues = new String[valuesLength];
			for (int i=0; i < valuesLength; i++) {
				if (values[i] != null) {
					clonedValues[i] = values[i];
				} else {
					clonedValues[i] = "";
				}
			}
			Integer t = new Integer (tag);
			hashMap.put (t, clonedValues);
		}
	}

	public void setBytesArray (int tag, byte[][] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 150994944 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			int valuesLength = values.length;
			// The outer clone only sizes the result. It briefly holds the caller's row references
			// until the loop replaces every slot, leaving no row shared with the caller.
			byte[][] clonedValues = (byte[][])values.clone ();

			for (int i=0; i < valuesLength; i++) {
				if (values[i] != null) {
					clonedValues[i] = (byte[])values[i].clone ();
				} else {
					// A null row becomes a zero-length array, which lets getBytesArray and
					// compareTo read each row's length without a null test.
					clonedValues[i] = new byte[0];
				}
			}

			Integer t = new Integer (tag);
			hashMap.put (t, clonedValues);
		}
	}

	public void setPropertySetArray (int tag, PropertySet[] values) {
		if (Tag.getType (tag) != 167772160 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {

			// Each element goes into its own new PropertySetImpl through copyTo, and a null
			// element becomes an empty set, so the stored array shares no nested set with the
			// caller.
			int valuesLength = values.length;
			PropertySet[] clonedValues = new PropertySet[valuesLength];

			for (int i=0; i < valuesLength; i++) {
				PropertySet propertySet = new PropertySetImpl ();
				if (values[i] != null)
					values[i].copyTo (propertySet);
				clonedValues[i] = propertySet;
			}

			Integer t = new Integer (tag);
			hashMap.put (t, clonedValues);
		}
	}

	public void setDateArray (int tag, Date[] values) {
		if (values == null)
			throw new IllegalArgumentException ();
		if (Tag.getType (tag) != 184549376 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer t = new Integer (tag);
			Date[] clonedValues = new Date[values.length];
			for (int i=0; i < values.length; i++) {
				// A null element aborts the call before the put, so the map keeps whatever the tag
				// held before and no partial array is stored.
				if (values[i] == null)
					throw new IllegalArgumentException ();
				clonedValues[i]	= new Date (values[i].getTime ());
			}
			hashMap.put (t, clonedValues);
		}
	}

	/**
	 * Getter pattern: a tag of the wrong kind throws IllegalArgumentException, while a missing key
	 * or a stored object of another type goes to throwPropNotFound, which always throws
	 * PropertyNotFoundException.
	 */
	public boolean getBoolean (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 0 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				// A null or differently typed value is reported as not found even though
				// containsKey was true.
				if (obj != null && obj instanceof Boolean)
					return (((Boolean)obj).booleanValue ());
			}
			throwPropNotFound ("BOOLEAN", tag);
		}
		// Reached only to satisfy the compiler, since throwPropNotFound never returns normally.
		return (false);
	}

	public byte getByte (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 16777216 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof Byte)
					return (((Byte)obj).byteValue ());
			}
			throwPropNotFound ("BYTE", tag);
		}
		return (0);
	}

	public char getChar (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 33554432 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof Character)
					return (((Character)obj).charValue ());
			}
			throwPropNotFound ("CHAR", tag);
		}
		return (0);
	}

	public short getShort (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 50331648 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof Short)
					return (((Short)obj).shortValue ());
			}
			throwPropNotFound ("SHORT", tag);
		}
		return (0);
	}

	public int getInt (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 67108864 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof Integer)
					return (((Integer)obj).intValue ());
			}
			throwPropNotFound ("INT", tag);
		}
		return (0);
	}

	public long getLong (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 83886080 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof Long)
					return (((Long)obj).longValue ());
			}
			throwPropNotFound ("LONG", tag);
		}
		return (0);
	}

	public float getFloat (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 100663296 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof Float)
					return (((Float)obj).floatValue ());
			}
			throwPropNotFound ("FLOAT", tag);
		}
		return (0);
	}

	public double getDouble (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 117440512 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof Double)
					return (((Double)obj).doubleValue ());
			}
			throwPropNotFound ("DOUBLE", tag);
		}
		return (0f);
	}

	public String getString (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 134217728 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				// The stored String is returned itself. Callers cannot change it because String is
				// immutable.
				if (obj != null && obj instanceof String)
					return ((String)obj);
			}
			throwPropNotFound ("STRING", tag);
		}
		return (null);
	}

	public byte[] getBytes (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 150994944 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				// A clone is returned, so writes into the result don't alter the stored bytes.
				if (obj != null && obj instanceof byte[])
					return ((byte[])((byte[])obj).clone ());
			}
			throwPropNotFound ("BYTES", tag);
		}
		return (null);
	}

	/**
	 * Instantiates returnType through its no-argument constructor and copies the stored nested set
	 * into it with copyTo, so the caller gets an independent set of its chosen class.
	 */
	public PropertySet getPropertySet (int tag, Class returnType)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 167772160 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof PropertySet)
					try {
						// If returnType can't be instantiated or its constructor isn't accessible,
						// the reflective exception becomes IllegalArgumentException. A returnType
						// that isn't a PropertySet fails this cast with ClassCastException.
						PropertySet newObj = (PropertySet)returnType.newInstance ();
						((PropertySet)obj).copyTo (newObj);
						return (newObj);
					} catch (InstantiationException ie) {
						throw new IllegalArgumentException ();
					} catch (IllegalAccessException iae) {
						throw new IllegalArgumentException ();
					}
			}
			throwPropNotFound ("PROPERTYSET", tag);
		}
		return (null);
	}

	/**
	 * Returns the stored nested set itself, not a copy, so any setter called on the result changes
	 * this set's contents. compareTo and copyTo use this form to avoid an extra copy while they
	 * only read.
	 */
	public PropertySet getPropertySetReadOnly (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 167772160 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof PropertySet)
						return ((PropertySet)obj);
			}
			throwPropNotFound ("RO_PROPERTYSET", tag);
		}
		return (null);
	}

	public Date getDate (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 184549376 || Tag.getValueType (tag) != 0)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				// A new Date is built from the stored time, so mutating the result leaves the
				// stored Date unchanged.
				if (obj != null && obj instanceof Date)
					return (new Date (((Date)obj).getTime ()));
			}
			throwPropNotFound ("DATE", tag);
		}
		return (null);
	}

	public boolean[] getBooleanArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 0 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				// Array getters return a shallow clone, which is a complete copy for primitive
				// elements.
				if (obj != null && obj instanceof boolean[])
					return ((boolean[])((boolean[])obj).clone ());
			}
			throwPropNotFound ("BOOLEAN[]", tag);
		}
		return (null);
	}

	public byte[] getByteArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 16777216 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof byte[])
					return ((byte[])((byte[])obj).clone ());
			}
			throwPropNotFound ("BYTE[]", tag);
		}
		return (null);
	}

	public char[] getCharArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 33554432 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof char[])
					return ((char[])((char[])obj).clone ());
			}
			throwPropNotFound ("CHAR[]", tag);
		}
		return (null);
	}

	public short[] getShortArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 50331648 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof short[])
					return ((short[])((short[])obj).clone ());
			}
			throwPropNotFound ("SHORT[]", tag);
		}
		return (null);
	}

	public int[] getIntArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 67108864 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof int[])
					return ((int[])((int[])obj).clone ());
			}
			throwPropNotFound ("INT[]", tag);
		}
		return (null);
	}

	public long[] getLongArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 83886080 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof long[])
					return ((long[])((long[])obj).clone ());
			}
			throwPropNotFound ("LONG[]", tag);
		}
		return (null);
	}

	public float[] getFloatArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 100663296 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof float[])
					return ((float[])((float[])obj).clone ());
			}
			throwPropNotFound ("FLOAT[]", tag);
		}
		return (null);
	}

	public double[] getDoubleArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 117440512 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof double[])
					return ((double[])((double[])obj).clone ());
			}
			throwPropNotFound ("DOUBLE[]", tag);
		}
		return (null);
	}

	public String[] getStringArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 134217728 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof String[]) {

					String[] initialObj = (String[])obj;
					int objLength = initialObj.length;
					String[] newObj = new String[objLength];

					for (int i=0; i < objLength; i++) {
						// new String throws on a null argument, but setStringArray stores "" in
						// place of null, so elements it put are never null.
						newObj [i] = new String (initialObj [i]);
					}

					return (newObj);
				}
			}
			throwPropNotFound ("STRING[]", tag);
		}
		return (null);
	}

	public byte[][] getBytesArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 150994944 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);

				if (obj != null && obj instanceof byte[][]) {

					byte[][] initialObject = (byte[][])obj;
					int initialObjLength = initialObject.length;
					// Clones the outer array first, then replaces each row with its own clone, so
					// neither the outer array nor any row is shared with the stored value.
					byte[][] newObj = (byte[][])initialObject.clone ();

					for (int i=0; i < initialObjLength; i++) {
						newObj [i] = (byte[])initialObject [i].clone ();
					}

					return (newObj);
				}
			}
			throwPropNotFound ("BYTES[]", tag);
		}
		return (null);
	}

	/**
	 * Works like getPropertySet, but for each element: every slot is a fresh returnType instance
	 * filled by copyTo from the stored element.
	 */
	public PropertySet[] getPropertySetArray (int tag, Class returnType)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 167772160 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof PropertySet[])
					try {

						PropertySet[] initialObj = (PropertySet[])obj;
						int initialObjLength = initialObj.length;
						// Array.newInstance gives the result the runtime component type
						// returnType, so the caller can cast it to an array of that class.
						PropertySet[] newObj = (PropertySet[])Array.newInstance (returnType, initialObjLength);

						for (int i=0; i < initialObjLength; i++) {
							PropertySet propertySet = (PropertySet)returnType.newInstance ();
							initialObj [i].copyTo (propertySet);
							newObj [i] = propertySet;
						}

						return (newObj);

					} catch (InstantiationException ie) {
						throw new IllegalArgumentException ();
					} catch (IllegalAccessException iae) {
						throw new IllegalArgumentException ();
					}
			}
			throwPropNotFound ("PROPERTYSET[]", tag);
		}
		return (null);
	}

	/**
	 * Hands out the stored array itself. Replacing an element or changing a nested set through it
	 * changes this set.
	 */
	public PropertySet[] getPropertySetArrayReadOnly (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 167772160 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
					if (obj != null && obj instanceof PropertySet[])
						return ((PropertySet[])obj);
			}
			throwPropNotFound ("RO_PROPERTYSET[]", tag);
		}
		return (null);
	}

	public Date[] getDateArray (int tag)
	throws PropertyNotFoundException {
		if (Tag.getType (tag) != 184549376 || Tag.getValueType (tag) != Integer.MIN_VALUE)
			throw new IllegalArgumentException ();
		else {
			Integer key = new Integer (tag);
			if (hashMap.containsKey (key)) {
				Object obj = hashMap.get (key);
				if (obj != null && obj instanceof Date[]) {
					Date[] dates = (Date[])obj;
					Date[] newDates = new Date[dates.length];
					for (int i=0; i < dates.length; i++) {
						// Each Date is copied by its time. setDateArray rejects null elements, so
						// dates[i] is not null for arrays it stored.
						newDates[i] = new Date (dates[i].getTime ());
					}
					return (newDates);
				}
			}
			throwPropNotFound ("DATE[]", tag);
		}
		return (null);
	}

	/**
	 * Checks only the key, whatever kind the tag encodes. A key whose value would fail a getter's
	 * type test still counts as present.
	 */
	public boolean containsProperty (int tag) {
		Integer key = new Integer (tag);
		return (hashMap.containsKey (key));
	}


	/**
	 * Deleting an absent tag is an error, not a no-op. The message uses "?" as the type because
	 * the tag isn't checked against any kind here.
	 */
	public void deleteProperty (int tag)
	throws PropertyNotFoundException {
		Integer key = new Integer (tag);
		if (hashMap.containsKey (key))
			hashMap.remove (key);
		else
			throwPropNotFound ("?", tag);
	}

	public int getPropertyCount () {
		return (hashMap.size ());
	}

	/**
	 * The returned order follows HashMap iteration and is unspecified, so callers such as
	 * compareTo must not assume two sets list tags alike. An empty map yields a new zero-length
	 * array.
	 */
	public int[] getPropertyTags () {

		Set set = hashMap.keySet ();
		if (set.size () > 0) {
			Object[] aIDs = set.toArray ();
			int[] intIDs = new int[aIDs.length];
			for (int i=0; i < aIDs.length; i++)
				intIDs[i] = ((Integer)aIDs[i]).intValue ();
			return (intIDs);
		} else
			return (new int[0]);
	}

	public void clear () {
		hashMap.clear ();
	}

	/**
	 * Compares by content: two sets match when they hold the same number of tags and every tag of
	 * the other set reads back the same value here. Because the counts are equal and each of the
	 * other set's tags must exist here, the key sets end up identical. A PropertyNotFoundException
	 * or IllegalArgumentException from either side is caught and gives false instead of
	 * propagating.
	 */
	public boolean compareTo (PropertySet propertySet) {

		int[] propertySetTags = propertySet.getPropertyTags ();
		int[] thisTags = getPropertyTags ();

		final int thisTagsCount = thisTags.length;

		// The count check comes first because the loop visits only the other set's tags, so
		// without it a set holding extra tags would still pass.
		if (thisTagsCount != propertySetTags.length)
			return (false);

		for (int i=0; i < thisTagsCount; i++) {

			// Tags are looked up by key on both sides, so the two tag lists need not share an
			// order.
			int t = propertySetTags[i];

			try {
				if (Tag.getValueType (t) == 0)
					switch (Tag.getType (t)) {
						case 0:
							if (getBoolean (t) != propertySet.getBoolean (t))
								return (false);
							break;
						case 16777216:
							if (getByte (t) != propertySet.getByte (t))
								return (false);
							break;
						case 33554432:
							if (getChar (t) != propertySet.getChar (t))
								return (false);
							break;
						case 50331648:
							if (getShort (t) != propertySet.getShort (t))
								return (false);
							break;
						case 67108864:
							if (getInt (t) != propertySet.getInt (t))
								return (false);
							break;
						case 83886080:
							if (getLong (t) != propertySet.getLong (t))
								return (false);
							break;
						case 100663296:
							// Uses primitive !=, so a stored NaN never matches and makes the sets
							// unequal, while 0.0f and -0.0f compare equal; the double case behaves
							// the same way.
							if (getFloat (t) != propertySet.getFloat (t))
								return (false);
							break;
						case 117440512:
							if (getDouble (t) != propertySet.getDouble (t))
								return (false);
							break;
						case 134217728:
							// Values stored through setString are never null, so equals is called
							// without a null check.
							if (!getString (t).equals (propertySet.getString (t)))
								return (false);
							break;
						case 150994944:

							byte[] thisValues = getBytes (t);
							byte[] psValues = propertySet.getBytes (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j]) {
									return (false);
							}

							break;
						case 167772160:
							// Recurses into the stored nested sets without copying them, one level
							// of recursion per level of nesting.
							if (!getPropertySetReadOnly (t).compareTo (
									propertySet.getPropertySetReadOnly (t)))
								return (false);
							break;
						case 184549376:
							// Date.equals compares the millisecond times.
							if (!getDate (t).equals (propertySet.getDate (t)))
								return (false);
							break;
					}
				else
					switch (Tag.getType (t)) {
						case 0: {

							boolean[] thisValues = getBooleanArray (t);
							boolean[] psValues = propertySet.getBooleanArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j])
									return (false);

							break;
						}

						case 16777216: {

							byte[] thisValues = getByteArray (t);
							byte[] psValues = propertySet.getByteArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j])
									return (false);

							break;
						}

						case 33554432: {

							char[] thisValues = getCharArray (t);
							char[] psValues = propertySet.getCharArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j])
									return (false);

							break;
						}

						case 50331648: {

							short[] thisValues = getShortArray (t);
							short[] psValues = propertySet.getShortArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j])
									return (false);

							break;
						}

						case 67108864: {

							int[] thisValues = getIntArray (t);
							int[] psValues = propertySet.getIntArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j])
									return (false);

							break;
						}

						case 83886080: {

							long[] thisValues = getLongArray (t);
							long[] psValues = propertySet.getLongArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j])
									return (false);

							break;
						}

						case 100663296: {

							float[] thisValues = getFloatArray (t);
							float[] psValues = propertySet.getFloatArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j])
									return (false);

							break;
						}

						case 117440512: {

							double[] thisValues = getDoubleArray (t);
							double[] psValues = propertySet.getDoubleArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (thisValues[j] != psValues[j])
									return (false);

							break;
						}

						case 134217728: {

							String[] thisValues = getStringArray (t);
							String[] psValues = propertySet.getStringArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (!thisValues[j].equals (psValues[j]))
									return (false);

							break;
						}

						case 150994944: {

							byte[][] thisValues = getBytesArray (t);
							byte[][] psValues = propertySet.getBytesArray (t);

							int thisValuesCountX = thisValues.length;

							if (thisValuesCountX != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCountX; j++) {

								// Rows stored through setBytesArray are never null, so each row's
								// length is read directly. Rows of differing length end the
								// comparison with false.
								int thisValuesCountY = thisValues[j].length;

								if (thisValuesCountY != psValues[j].length)
									return (false);

								for (int k=0; k < thisValuesCountY; k++)
									if (thisValues[j][k] != psValues[j][k])
										return (false);
							}

							break;
						}

						case 167772160: {

							PropertySet[] thisValues = getPropertySetArrayReadOnly (t);
							PropertySet[] psValues = propertySet.getPropertySetArrayReadOnly (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							// Nested sets are compared one by one with compareTo, recursing as
							// deep as the nesting goes.
							for (int j=0; j < thisValuesCount; j++)
								if (!thisValues[j].compareTo (psValues[j]))
									return (false);

							break;
						}

						case 184549376: {

							Date[] thisValues = getDateArray (t);
							Date[] psValues = propertySet.getDateArray (t);

							int thisValuesCount = thisValues.length;

							if (thisValuesCount != psValues.length)
								return (false);

							for (int j=0; j < thisValuesCount; j++)
								if (!thisValues[j].equals (psValues[j]))
									return (false);

							break;
						}
					}

			} catch (PropertyNotFoundException pnfe) {
				// A tag missing from this set, or stored with an unexpected type on either side,
				// means the sets differ.
				return (false);
			} catch (IllegalArgumentException iae) {
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Copies every tag of this set into the target through the target's typed setters, so the
	 * target's own tag checks apply. Tags the target already holds under the same number are
	 * overwritten, and tags only the target has are left in place. This set's getters already
	 * return copies, and this class's setters copy again.
	 */
	public void copyTo (PropertySet propertySet) {

		// A snapshot of the keys, so the loop reads from an array rather than iterating the map
		// itself.
		int[] tags = getPropertyTags ();
		final int tagsCount = tags.length;

		for (int i=0; i < tagsCount; i++) {

			int t = tags[i];

			try {
				// The value type flag picks the scalar or the array switch, and the kind code
				// picks the getter and setter pair.
				if (Tag.getValueType (t) == 0)
					switch (Tag.getType (t)) {
						case 0:
							propertySet.setBoolean (t, getBoolean (t));
							break;
						case 16777216:
							propertySet.setByte (t, getByte (t));
							break;
						case 33554432:
							propertySet.setChar (t, getChar (t));
							break;
						case 50331648:
							propertySet.setShort (t, getShort (t));
							break;
						case 67108864:
							propertySet.setInt (t, getInt (t));
							break;
						case 83886080:
							propertySet.setLong (t, getLong (t));
							break;
						case 100663296:
							propertySet.setFloat (t, getFloat (t));
							break;
						case 117440512:
							propertySet.setDouble (t, getDouble (t));
							break;
						case 134217728:
							propertySet.setString (t, getString (t));
							break;
						case 150994944:
							propertySet.setBytes (t, getBytes (t));
							break;
						case 167772160:
							// The read-only getter skips one copy, since this class's
							// setPropertySet copies the nested set itself.
							propertySet.setPropertySet (t, getPropertySetReadOnly (t));
							break;
						case 184549376:
							propertySet.setDate (t, getDate (t));
							break;
					}
				else
					switch (Tag.getType (t)) {
						case 0:
							propertySet.setBooleanArray (t, getBooleanArray (t));
							break;
						case 16777216:
							propertySet.setByteArray (t, getByteArray (t));
							break;
						case 33554432:
							propertySet.setCharArray (t, getCharArray (t));
							break;
						case 50331648:
							propertySet.setShortArray (t, getShortArray (t));
							break;
						case 67108864:
							propertySet.setIntArray (t, getIntArray (t));
							break;
						case 83886080:
							propertySet.setLongArray (t, getLongArray (t));
							break;
						case 100663296:
							propertySet.setFloatArray (t, getFloatArray (t));
							break;
						case 117440512:
							propertySet.setDoubleArray (t, getDoubleArray (t));
							break;
						case 134217728:
							propertySet.setStringArray (t, getStringArray (t));
							break;
						case 150994944:
							propertySet.setBytesArray (t, getBytesArray (t));
							break;
						case 167772160:
							// Same as the scalar case: setPropertySetArray in this class copies
							// every element into a new set.
							propertySet.setPropertySetArray (t, getPropertySetArrayReadOnly (t));
							break;
						case 184549376:
							propertySet.setDateArray (t, getDateArray (t));
							break;
					}
			} catch (PropertyNotFoundException pnfe) {
			}
		}
	}

	/**
	 * Does not call super.clone. It builds a new PropertySetImpl and fills it through copyTo, so
	 * the clone shares no mutable values, and a subclass inheriting this still gets a plain
	 * PropertySetImpl.
	 */
	public Object clone () {
		PropertySet propertySet = new PropertySetImpl ();
		copyTo (propertySet);
		return (propertySet);
	}

	/**
	 * Always throws. The message names the kind and the tag in lower-case hex without leading
	 * zeros; for example, "INT" with tag 255 gives "Could not find INT property tag 0xff", and a
	 * negative tag prints as eight hex digits.
	 */
	private static void throwPropNotFound (String type, int tag)
	throws PropertyNotFoundException {
		throw new PropertyNotFoundException (
				new StringBuffer (128)
					.append ("Could not find ")
					.append (type)
					.append (" property tag 0x")
					.append (Integer.toHexString (tag))
					.toString ());
	}
}
