/*
 * Lets a component expose its configuration as Properties and replace it; the replacement may
 * throw.
 */
package network365.agora.api.server;

import java.util.Properties;

public interface ConfigurationSupport
{
	public Properties getConfiguration();
	public void setConfiguration(Properties cfg)
		throws Exception;
}
