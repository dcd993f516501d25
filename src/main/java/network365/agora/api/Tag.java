/*
 * Packs a property's type, top-level domain, value kind and id into one int, and reads those
 * fields back. makeTag and makeMvTag simply OR their arguments together, so callers pass the
 * nested constants already positioned in their bit fields. Each getter masks one field out without
 * shifting it, so its result compares directly with the same constants. The nested Domain
 * interfaces divide each top-level domain into base and extended id blocks, and divide the
 * extended block into 256-id sub-blocks per protocol.
 */
package network365.agora.api;

/**
* Contains the property tag definition.
* <p>
* The tag is a 32-bit integer where:
* <ul>
* <li>Bits 0-19: the property id
* <li>Bits 20-23: the property top level domain
* <li>Bits 24-30: the property type
* <li>Bit 31: the multi-value flag
* </ul>
* <p>
* The following top level domains are defined:
* <ul>
* <li>0x0 = Message.
* <li>0x1 = Address.
* <li>0x2 = Server.
* <li>0x3 = Application.
* <li>0x4 = Internal.
* </ul>
*/
public final class Tag
{
    /**
    * Returns the property tag for the specified information.
    */
    public static final int makeTag(int type, int domain, int id)
    {
        // No field is masked or checked. An id of 0x100000 or more would change the domain bits,
        // and a type passed unshifted, such as 8 instead of Type.STRING, would land in the id
        // bits.
        int tag = 0;
        tag |= type;
        tag |= domain;
        tag |= id;
        return tag;
    }

    /**
    * Returns the multi-value property tag for the specified
    * information.
    */
    public static final int makeMvTag(int type, int domain, int id)
    {
        // The AND with 0xffffffff leaves MULTI unchanged, so the tag starts as 0x80000000 and the
        // result is a negative int.
        int tag = 0xffffffff & Value.MULTI;
        tag |= type;
        tag |= domain;
        tag |= id;
        return tag;
    }

    /**
    * Returns the value type of the property.
    */
    public static final int getValueType(int tag)
    {
        // Yields either Value.SINGLE, which is 0, or Value.MULTI, which is Integer.MIN_VALUE, so
        // compare the result with those constants by equality.
        return tag & Value.MASK;
    }

    /**
    * Returns the property type.
    */
    public static final int getType(int tag)
    {
        // Type.MASK leaves out bit 31, so single-value and multi-value tags of one type give the
        // same result; for example, 0x8A000003 gives 0x0A000000, which is PROPERTY_SET.
        return tag & Type.MASK;
    }

    public static final int getTopLevelDomain(int tag)
    {
        // Example: 0x08100001 gives 0x00100000, which is Domain.ADDRESS; every message tag gives
        // 0.
        return tag & Domain.MASK;
    }

    /**
    * Define the property top level domains.
    */
    public interface Domain
    {
        /**
         * Domains occupy bits 20-23 in steps of 0x00100000, so sixteen values fit, of which five
         * are named.
         */
        public static final int MASK =              0x00f00000;
        public static final int MESSAGE =           0x00000000;
        public static final int ADDRESS =           0x00100000;
        public static final int SERVER =            0x00200000;
        public static final int APPLICATION =       0x00300000;
        public static final int INTERNAL =          0x00400000;

        public interface Internal
        {
            public interface Network365
            {
                public static final int MASK =          0x00ffe000;
                public static final int BASE    =   INTERNAL + 0x00000000;
                /**
                 * Each domain's extended block starts 0x1000 ids above its base, the same offset
                 * used in every nested Network365 interface below.
                 */
                public static final int EXTENDED =  INTERNAL + 0x00001000;

                public interface Extended
                {
                    public static final int MASK =      0x00ffff00;
                    /**
                     * The developer sub-block covers ids 0x1F00 to 0x1FFF, the last 256 ids of the
                     * extended block.
                     */
                    public static final int DEVELOPER = EXTENDED + 0x00000F00;
                }
            }
        }

        public interface Application
        {
            public interface Network365
            {
                public static final int MASK =          0x00ffe000;
                public static final int BASE    = APPLICATION + 0x00000000;
                public static final int EXTENDED =  APPLICATION + 0x00001000;

                public interface Extended
                {
                    public static final int MASK =      0x00ffff00;
                    public static final int DEVELOPER = EXTENDED + 0x00000F00;
                }
            }
        }

        public interface Server
        {
            public interface Network365
            {
                public static final int MASK =          0x00ffe000;
                public static final int BASE =    SERVER + 0x00000000;
                public static final int EXTENDED =  SERVER + 0x00001000;

                public interface Extended
                {
                    public static final int MASK =      0x00ffff00;
                    public static final int DEVELOPER = EXTENDED + 0x00000F00;
                }
            }
        }

        public interface Address
        {
            public interface Network365
            {
                public static final int MASK =          0x00ffe000;
                public static final int BASE    =   ADDRESS + 0x00000000;
                public static final int EXTENDED =  ADDRESS + 0x00001000;

                public interface Extended
                {
                    public static final int MASK =      0x00ffff00;
                    /**
                     * Protocol sub-blocks are 0x100 ids apart. Extended.MASK keeps the domain and
                     * id bits 8-19, so masking an address tag with id 0x1305 gives SMPP, which is
                     * 0x00101300.
                     */
                    public static final int SMS =       EXTENDED + 0x00000000;
                    public static final int SMTP =      EXTENDED + 0x00000100;
                    public static final int UCP =       EXTENDED + 0x00000200;
                    public static final int SMPP =      EXTENDED + 0x00000300;
                    public static final int MMS =       EXTENDED + 0x00000400;
                    public static final int MM7 =       EXTENDED + 0x00000500;
                    public static final int DEVELOPER = EXTENDED + 0x00000F00;
                }
            }
        }

        public interface Message
        {
            public interface Network365
            {
                public static final int MASK =          0x00ffe000;
                public static final int BASE    =   MESSAGE + 0x00000000;
                public static final int EXTENDED =  MESSAGE + 0x00001000;

                public interface Extended
                {
                    public static final int MASK =      0x00ffff00;
                    /**
                     * Mirrors the address sub-blocks but builds on MESSAGE, which is 0, so the
                     * message SMS value is just 0x00001000.
                     */
                    public static final int SMS =       EXTENDED + 0x00000000;
                    public static final int SMTP =      EXTENDED + 0x00000100;
                    public static final int UCP =       EXTENDED + 0x00000200;
                    public static final int SMPP =      EXTENDED + 0x00000300;
                    public static final int MMS =       EXTENDED + 0x00000400;
                    public static final int MM7 =       EXTENDED + 0x00000500;
                    public static final int DEVELOPER = EXTENDED + 0x00000F00;
                }
            }
        }
    }

    /**
    * Define the value type of a property.
    */
    public interface Value
    {
        public static final int SINGLE =            0x00000000;
        /**
         * MULTI and MASK share bit 31, so tag & MASK equals MULTI exactly for multi-value tags.
         */
        public static final int MULTI =             0x80000000;
        public static final int MASK =              0x80000000;
    }

    /**
    * Define the property type.
    */
    public interface Type
    {
        /**
         * Types sit in bits 24-30, one step of 0x01000000 per type. BOOLEAN is 0, so a boolean tag
         * has no type bits set.
         */
        public static final int BOOLEAN =           0x00000000;
        public static final int BYTE =              0x01000000;
        public static final int CHAR =              0x02000000;
        public static final int SHORT =             0x03000000;
        public static final int INT =               0x04000000;
        public static final int LONG =              0x05000000;
        public static final int FLOAT =             0x06000000;
        public static final int DOUBLE =            0x07000000;
        public static final int STRING =            0x08000000;
        public static final int BYTES =             0x09000000;
        public static final int PROPERTY_SET =      0x0A000000;
        public static final int DATE =              0x0B000000;
        /**
         * Seven bits allow 128 type codes. Bit 31 is excluded so the multi-value flag is never
         * read as part of the type.
         */
        public static final int MASK =              0x7f000000;
    }
}
