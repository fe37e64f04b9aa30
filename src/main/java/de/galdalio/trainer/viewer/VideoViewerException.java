/*
 * Checked exception carrying a user-facing message when a video viewer cannot be built.
 */
package de.galdalio.trainer.viewer;

public class VideoViewerException extends Exception
{
    public VideoViewerException(String theString)
    {
        super(theString);
    }
}
