// Stand-in for the maker's management SDK (network365.management.sdk), which is not available.
package network365.management.sdk.utils;

public class UserInfoException extends Exception
{
}
