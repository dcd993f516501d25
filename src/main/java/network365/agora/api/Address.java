package network365.agora.api;

/**
 * An address: a property set, written and read by the helpers of api.extensions.
 */
public interface Address extends PropertySet
{
}
