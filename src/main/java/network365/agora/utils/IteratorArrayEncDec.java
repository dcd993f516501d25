package network365.agora.utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility class for managing the conversion of String arrays to 
 * Iterators and vice-versa.
 */
public class IteratorArrayEncDec
{
    /**
     * Initializes an iterator from an array of Strings 
     * and returns it.
     * @param array The Array of Strings
     * @return An Iterator with the same elements as the
     * array passed as a parameter.
     */
    public static Iterator toIterator(String[] array)
    {
        // A null array throws NullPointerException.
        int array_length = array.length;
        ArrayList list = new ArrayList(array_length);
        
        for(int i = 0; i < array_length; i++)
        {
            list.add(array[i]);
        }
        
        // The iterator runs over a copy, so later changes to the array are not seen, and remove
        // affects only the copy.
        return list.iterator();
    }
    
    /**
     * Initializes an array of Strings from an Iterator and
     * returns it.  This method silently ignores objects not
     * of type String.
     * @param it The Iterator.
     * @return The array of Strings with the same elements as
     * the Iterator passed as a parameter.
     */
    public static String[] toStringArray(Iterator it)
    {
        int initSize = 10;
        ArrayList list = new ArrayList(initSize);
        
        while(it.hasNext())
        {
            Object obj = (Object) it.next();
            
            // instanceof is false for null, so null entries are dropped along with non-String
            // objects.
            if (obj instanceof String)
            {
                list.add((String) obj);
            }
        }
        
        // An empty iterator yields an empty array, never null.
        String[] result = (String[]) list.toArray(new String[0]);
        
        return result;
    }
}
