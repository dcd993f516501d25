package network365.agora.api;

/**
* A transactional operation was aborted.
* <p>
* This exception can hold the original error that caused the failure if
* one exists.
*/
public class TransactionAbortedException extends ConnectionException
{
    public TransactionAbortedException()
    {
        super();
    }

    public TransactionAbortedException(String message)
    {
        super(message);
    }

    public TransactionAbortedException(String message, Throwable ex)
    {
        // ex is the error that caused the abort. It is handed on to ConnectionException.
        super(message, ex);
    }
}
