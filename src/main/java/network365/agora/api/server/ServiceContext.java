/*
 * Context handed to services through setServiceContext; it adds nothing to Context's logging.
 */
package network365.agora.api.server;

public interface ServiceContext
	extends Context
{
}
