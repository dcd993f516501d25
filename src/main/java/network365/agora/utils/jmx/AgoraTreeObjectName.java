package network365.agora.utils.jmx;

import java.util.Iterator;

import javax.management.ObjectName;

import network365.management.sdk.jmx.TreeObjectName;

/**
* Encapsulates JMX object name. 
* 
* @see javax.management.ObjectName  
*/
public class AgoraTreeObjectName extends TreeObjectName
{
	public AgoraTreeObjectName(ObjectName on)
	{
		super(on);
	}

	public AgoraTreeObjectName(String s)
	{
		super(s);
	}

	public void validate() { }
	
	public void validate(String expectedType, String expectedParentType) throws TreeObjectNameException { }

	/**
	 * @param childType
	 * @param childName
	 * @param displayName - if null then use childName
	 * @param userKeys -- may be null, otherwise must be even-length array
	 * @return the child object name
	 */
	public AgoraTreeObjectName createChild(String childType, String childName, String displayName, String[] userKeys)
	{
		AgoraTreeObjectName ton = new AgoraTreeObjectName(getDomain());
		
		Iterator iter = keys.keySet().iterator();
		
		while (iter.hasNext())
		{
			String type = (String)iter.next();
			
			ton.setSpecialKey(type, (String)keys.get(type));
		}
		
		ton.setType(childType);
		
		ton.setName(childName);
		
		ton.setParentTypeAndName(getType(), getName());
		
		ton.setLocation(getLocation());
		
		if (displayName != null)
			ton.setDisplayName(displayName);
		else
			ton.setDisplayName(childName);
		
		if(userKeys != null)
		{
			if((userKeys.length & 1) != 0) // odd
			{
				throw new IllegalArgumentException("userKeys must have even length");
			}
			
			for (int i = 0; i < userKeys.length; i+=2)
			{
				ton.setKey(userKeys[i], userKeys[i + 1]);
			}
		}


		
		return ton;
	}
}
