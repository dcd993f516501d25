/*
 * Holds the description of one administrable attribute: its description text, its type name, and
 * whether it may be read or written. All four values are fixed by the constructor, since no
 * setters exist.
 */
package network365.agora.server;

import network365.agora.api.admin.AdminAttributeInfo;

public class AttributeConfig
        implements AdminAttributeInfo {
    public AttributeConfig(String description, String type,
            boolean readable, boolean writeable) {
        this.attributeDescription = description;
        this.attributeType = type;
        this.attributeReadable = readable;
        this.attributeWriteable = writeable;
    }

    public String getAttributeDescription() {
        return attributeDescription;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public boolean isReadable() {
        return attributeReadable;
    }

    /**
     * Reports the writeable flag passed to the constructor.
     */
    public boolean isWritable() {
        return attributeWriteable;
    }

    private String attributeDescription;
    private String attributeType;
    private boolean attributeReadable;
    private boolean attributeWriteable;
}
