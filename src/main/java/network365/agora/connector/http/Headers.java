package network365.agora.connector.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import network365.agora.utils.ArrayEnumeration;

/**
 * Holds information about HTTP headers in a case-insensitive manner.
 * HttpRequest and HttpResponse objects contain a Headers object.
 */
public class Headers
{
	/**
	 * Holds information about one or more headers with the same name.
	 */
	private static final class HeaderInfo implements Comparable
	{
		/**
		 * Original spelling of the name, kept for output; lookups use the lower-cased map key
		 * instead.
		 */
		private String name;
		private String firstValue;
		/**
		 * Null while the header has one value; after a second value it holds every value,
		 * firstValue included.
		 */
		private String[] allValues;
		
		/**
		 * Creates a new one-value HeaderInfo object.
		 */
		HeaderInfo(String headerName, String headerValue)
		{
			name = headerName;
			firstValue = headerValue;
		}
		
		/** Gets the name of this header. */
		String getName ()
		{
			return name;
		}

		/** Gets the first value of this header. */
		String getValue ()
		{
			return firstValue;
		}

		/** Gets all values of this header. */
		String[] getValues ()
		{
			// Returns the stored array itself when there are several values, so callers must not
			// modify it.
			if (allValues != null) return allValues;
			return new String[] { firstValue };
		}

		/**
		 * Adds a new value to this header.
		 */
		void addValue (String value)
		{
			if (allValues == null) {
				allValues = new String[] { firstValue, value };
			} else {
				// Grows by exactly one slot per call, so adding n values copies O(n squared)
				// elements in total.
				int len = allValues.length;
				String[] newValues = new String[len + 1];
				System.arraycopy(allValues, 0, newValues, 0, len);
				newValues[len] = value;
				allValues = newValues;
			}
		}

		/**
		 * Appends header string to the given StringBuffer.
		 */
		StringBuffer toStringBuffer (StringBuffer sb)
		{
			sb.append(name);
			sb.append(": ");
			// Several values are joined on one line, e.g. "Accept: a, b".
			if (allValues == null) {
				sb.append(firstValue);
			} else {
				int iMax = allValues.length;
				for (int i=0; i<iMax; i++) {
					if (i != 0) sb.append(", ");
					sb.append(allValues[i]);
				}
			}
			return sb;
		}

		// Implementation of Comparable
		public int compareTo (Object o)
		{
			// Compares names only, ignoring case; toString uses this to give a stable order.
			return name.compareToIgnoreCase (((HeaderInfo) o).name);
		}

		public boolean equals (Object o)
		{
			if (o instanceof HeaderInfo) {
				HeaderInfo other = (HeaderInfo) o;
				if (name.compareToIgnoreCase (other.name) != 0) return false;
				// Equal only when the names match ignoring case and the values are equal in the
				// same order.
				return java.util.Arrays.equals(getValues(), other.getValues());
			}
			return false;
		}

		public int hashCode ()
		{
			// Lower-cases the name so names differing only in case hash alike, matching equals.
			int hash = name.toLowerCase().hashCode ();
			if (allValues == null) {
				hash += firstValue.hashCode ();
			} else {
				int iMax = allValues.length;
				for (int i=0; i<iMax; i++) hash += allValues[i].hashCode ();
			}
			return hash;
		}

		public String toString ()
		{
			return toStringBuffer (new StringBuffer (128)).toString ();
		}
	}

	// Class variables for encoding/decoding date headers
	private static final SimpleDateFormat encodeDateFormat =
		new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	/**
	 * Tried in order and the first that parses wins; output always uses encodeDateFormat.
	 */
	private static final SimpleDateFormat[] decodeDateFormats = new SimpleDateFormat[]
	{
		encodeDateFormat,
		new SimpleDateFormat ("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
		new SimpleDateFormat ("EEE MMMM d HH:mm:ss yyyy", Locale.US)
	};

	/** Formats a date with encodeDateFormat; the formats are shared, so use is serialised. */
	private static String formatDate (long date)
	{
		synchronized (decodeDateFormats) {
			// parsing a zone name resets the zone of this shared format; HTTP dates are GMT
			encodeDateFormat.setTimeZone (TimeZone.getTimeZone ("GMT"));
			return encodeDateFormat.format (new Date (date));
		}
	}

	// Instance variables
	private HashMap map = new HashMap ();

	/** Constructs a new empty Headers object. */
	public Headers ()
	{
	}

	/** Removes all headers. */
	public void clear ()
	{
		map.clear();
	}

	/**
	 * Gets list of all header names.
	 */
	public String[] getHeaderNamesArray ()
	{
		Collection values = map.values ();
		int size = values.size();
		String[] names = new String [size];
		if (size != 0) {
			Iterator iter = values.iterator ();
			for (int i=0; i<size; i++) {
				HeaderInfo info = (HeaderInfo) iter.next ();
				// Order follows HashMap iteration, not insertion; names keep the spelling stored
				// with each header, not lower-cased.
				names[i] = info.getName ();
			}
		}
		return names;
	}

	/**
	 * Returns an enumeration of all the header names this object contains.
	 */
	public Enumeration getHeaderNames ()
	{
		return new ArrayEnumeration (getHeaderNamesArray ());
	}

	/**
	 * Returns a boolean indicating whether the named header has already been set.
	 * @throws IllegalArgumentException if name is null
	 */
	public boolean containsHeader (String name)
	{
		if (name == null) throw new IllegalArgumentException ("name is null");
		return map.containsKey (name.toLowerCase ());
	}

	/**
	 * Gets all values of specified header.
	 * @return null if specified header is unknown, otherwise an array with values
	 * @throws IllegalArgumentException if name is null
	 */
	public String[] getHeaderValues (String name)
	{
		if (name == null) throw new IllegalArgumentException ("name is null");
		HeaderInfo info = (HeaderInfo) map.get (name.toLowerCase ());
		if (info == null) return null;
		return info.getValues ();
	}

	/**
	 * Return all the values of the specified header as an Enumeration of String objects.
	 */
	public Enumeration getHeaders (String name)
	{
		return new ArrayEnumeration (getHeaderValues (name));
	}

	/**
	 * Gets the first value of the specified header.
	 * @return null if specified header is unknown
	 * @throws IllegalArgumentException if name is null
	 */
	public String getHeader (String name)
	{
		if (name == null) throw new IllegalArgumentException ("name is null");
		HeaderInfo info = (HeaderInfo) map.get (name.toLowerCase ());
		if (info != null) return info.getValue ();
		return null;
	}

	/**
	 * Sets specified header to specified value.
	 * Removes all old values.
	 * @throws IllegalArgumentException if either argument is null
	 */
	public void setHeader (String name, String value)
	{
		if (name == null) throw new IllegalArgumentException ("name is null");
		if (value == null) throw new IllegalArgumentException ("value is null");
		// Keyed by the lower-cased name; replacing the entry drops all old values and takes this
		// call's spelling of the name.
		map.put (name.toLowerCase (), new HeaderInfo (name, value));
	}

	/**
	 * Adds a value to specified header.
	 * Existing values are not removed.
	 * @throws IllegalArgumentException if either argument is null
	 */
	public void addHeader (String name, String value)
	{
		if (name == null) throw new IllegalArgumentException ("name is null");
		if (value == null) throw new IllegalArgumentException ("value is null");
		HeaderInfo info = (HeaderInfo) map.get (name.toLowerCase ());
		if (info != null) {
			info.addValue (value);
		} else {
			// An existing header keeps its first spelling; a new one stores the name as given
			// here.
			map.put (name.toLowerCase (), new HeaderInfo (name, value));
		}
	}

	/**
	 * Remove specified header.
 	 * @throws IllegalArgumentException if name is null
	 */
	public void removeHeader (String name)
	{
		if (name == null) throw new IllegalArgumentException ("name is null");
		map.remove(name.toLowerCase ());
	}

	/**
	 * Gets the first value of specified header as an integer, -1 if unknown.
	 * @throws IllegalArgumentException if name is null
	 * @throws NumberFormatException if first header value is not an integer
	 */
	public int getIntHeader (String name)
	{
		String value = getHeader (name);
		if (value == null) return -1;
		// A header holding -1 cannot be told apart from a missing one; only the first value is
		// parsed.
		return Integer.parseInt (value);
	}

	/**
	 * Sets specified header to given integer value.
	 * @throws IllegalArgumentException if name is null
	 */
	public void setIntHeader (String name, int value)
	{
		setHeader (name, String.valueOf (value));
	}

	/**
	 * Adds an integer value to specified header.
	 * Existing values are not removed.
	 * @throws IllegalArgumentException if name is null
	 */
	public void addIntHeader (String name, int value)
	{
		addHeader (name, String.valueOf (value));
	}

	/**
	 * Gets the first value of specified header as a date, -1 if unknown.
	 * @throws IllegalArgumentException if name is null
	 * @throws IllegalArgumentException if value is a string that cannot be parsed
	 */
	public long getDateHeader (String name)
	{
		String value = getHeader (name);
		if (value == null) return -1;
		for (int i=0,iMax=decodeDateFormats.length; i<iMax; i++) {
			try {
				// E.g. "Sun, 06 Nov 1994 08:49:37 GMT" matches the first format and yields
				// 784111777000 ms since the epoch.
				synchronized (decodeDateFormats) {
					return decodeDateFormats[i].parse (value).getTime ();
				}
			} catch (ParseException e) {
				// Continue on
			}
		}
		throw new IllegalArgumentException ("Could not parse date: " + value);
	}

	/**
	 * Sets specified header to given date value.
	 * @throws IllegalArgumentException if name is null
	 */
	public void setDateHeader (String name, long date)
	{
		// Written in the first decode format, in GMT.
		setHeader (name, formatDate (date));
	}

	/**
	 * Adds a date value to specified header.
	 * Existing values are not removed.
	 * @throws IllegalArgumentException if name is null
	 */
	public void addDateHeader (String name, long date)
	{
		addHeader (name, formatDate (date));
	}

	// implementation of Object
	public boolean equals (Object o)
	{
		if (o instanceof Headers) {
			Headers other = (Headers) o;
			// True when both hold the same lower-cased keys and each pair of entries is equal per
			// HeaderInfo.equals.
			return map.equals (other.map);
		}
		return false;
	}

	/**
	 * Returns hashCode.
	 */
	public int hashCode ()
	{
		return map.hashCode ();
	}

	/**
	 * Returns string representation of headers.
	 */
	public String toString ()
	{
		HeaderInfo[] info = (HeaderInfo[]) map.values ().toArray(new HeaderInfo[0]);
		// Sorted case-insensitively by name so the output order does not depend on HashMap
		// iteration.
		Arrays.sort (info);
		StringBuffer sb = new StringBuffer (256);
		for (int i=0, iMax = info.length; i<iMax; i++) {
			// Headers are separated by a bare newline, with no trailing newline.
			if (i != 0) sb.append ('\n');
			info[i].toStringBuffer (sb);
		}
		return sb.toString ();
	}
}
