/*
 * General checked exception for viewer windows; the ViewerWindow constructor declares it, and its
 * four constructors simply pass message and cause on to Exception.
 */
package de.galdalio.trainer.viewer;

public class ViewerException extends Exception
{
    private static final long serialVersionUID = 4348181868232855947L;

    public ViewerException()
    {
        super();
    }

    public ViewerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ViewerException(String message)
    {
        super(message);
    }

    public ViewerException(Throwable cause)
    {
        super(cause);
    }
}
