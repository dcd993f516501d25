// Stand-in for the queue-server host's admin CLI (a SwiftMQ router, not available here).
package com.swiftmq.admin.cli;

public class CLIException extends Exception
{
    public CLIException(String message)
    {
        super(message);
    }
}
