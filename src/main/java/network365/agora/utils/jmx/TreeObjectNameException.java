/*
 * Checked exception with an optional message and no added state.
 */
package network365.agora.utils.jmx;

public class TreeObjectNameException extends Exception
{
	public TreeObjectNameException()
	{
	}

	public TreeObjectNameException(String msg)
	{
		super(msg);
	}

}
