/*
 * Adds charge logging to Context, taking a direction, an account, count and net costs, summaries
 * and a related recipient.
 */
package network365.agora.api.server;

import network365.agora.api.PropertySet;

public interface MessageContext
	extends Context
{
	public void logCharge(int direction, String account, int countCost, int netCost,
		PropertySet summary, String relatedRecipient, PropertySet subCosts);
}
