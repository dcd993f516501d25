package network365.agora.api;

import java.util.List;

/**
 * A message: a property set whose FROM and TO properties hold Address property sets.
 */
public interface Message extends PropertySet
{
    public void getFromList(List list);

    public void setFromList(List list);

    public void getToList(List list);

    public void setToList(List list);
}
