/*
 * Static helpers that forward tag construction to Tag, letting subclasses such as Prop call
 * makeTag and makeMvTag unqualified.
 */
package network365.agora.api;

/**
* Base class for property tag definitions.
*/
public class PropertyDefinitions
{
    public static final int makeTag(int type, int domain, int id)
    {
        return Tag.makeTag(type, domain, id);
    }

    public static final int makeMvTag(int type, int domain, int id)
    {
        return Tag.makeMvTag(type, domain, id);
    }
}
