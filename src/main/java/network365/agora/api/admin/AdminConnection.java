/*
 * Root of the administration API. Accounts are created, opened, deleted and enumerated by name
 * here, and the installed acceptor and filter plug-ins are listed. Queues, chains, acceptors and
 * filters are all reached through the accounts it returns.
 */
package network365.agora.api.admin;

import java.util.Iterator;

/**
 * A connection to the server's administration: its accounts and installed plug-ins.
 */
public interface AdminConnection
{
    public AdminAccount openAccount(String name) throws AdminException;

    public void deleteAccount(String name) throws AdminException;

    /**
     * Returns the new account already open, so no openAccount call is needed after it.
     */
    public AdminAccount createAccount(String name) throws AdminException;

    public Iterator enumerateAccounts() throws AdminConnectionException;

    public Iterator getInstalledAddressAcceptors() throws AdminConnectionException;

    public Iterator getInstalledMessageFilters() throws AdminConnectionException;

    public void close() throws AdminConnectionException;
}
