package network365.agora.utils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <b>Replacement</b> for the existent
 * <code>org.apache.log4j.RollingFileAppender</code> class. This Appender will create log
 * files that will rollover at a fixed interval or will grow to a certain size.
 *
 * <p>The file size can be specified as the maximum log file size in Kbytes
 * (<code>MaxFileSize</code>) and/or time frame for rolling the log 
 * file (<code>RolloverInterval</code>).
 *
 * <p>When the first size threshold is reached a roll over will be triggered. 
 * Also each "x" seconds a roll over also will be forced. "x" is the number 
 * of seconds specified in <code>RolloverInterval</code>.
 *
 * <p>Calling FileAppender's <code>setAppend(boolean)</code> method with <code>true</code>
 * as argument will make the file opened for append mode and the current size will
 * be computed.
 *
 */
public final class TimedRollingFileAppender extends FileAppender {

    ////////////////////////////////////////////////////////////////////////////////
    /**
     * The default maximum file size is 840 KB.
     */
    private long       rolloverInterval     = 300000; // 5 minutos
    /**
     * 860160 bytes is 840 * 1024.
     */
    private long       maxFileSize          = 860160;

    /**
     * There is one backup file by default.
     */
    private int        maxBackupIndex       = 1;
    /**
     * The first timed rollover is measured from when this appender was created.
     */
    private long       lastRolloverTimer    = System.currentTimeMillis();

    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Constructs a new TimedRollingFileAppender
     */
    public TimedRollingFileAppender() {
        super();
    }

    /**
     * Instantiate a TimedRollingFileAppender and open the file designated by
     * <code>filename</code>. The opened filename will become the output
     * destination for this appender.
     *
     * <p>If the <code>append</code> parameter is true, the file will be appended
     * to. Otherwise, the file desginated by <code>filename</code> will be
     * truncated before being opened.
     */
    public TimedRollingFileAppender(Layout layout, String filename, boolean append)
    throws IOException {
        super(layout, filename, append);
    }

    /**
     * Instantiate a <code>TimedRollingFileAppender</code> and open the 
     * file designated by <code>filename</code>. The opened filename will 
     * become the ouput destination for this appender.
     */
    public TimedRollingFileAppender(Layout layout, String filename)
    throws IOException {
        super(layout, filename);
    }

    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Roll over the log files updating backup and Roll over stamp.
     */
    public synchronized void rollOver() {
        //Remove the oldest backup file to make room:
        if ( maxBackupIndex > 0 ) {
            // With maxBackupIndex 3 this deletes fileName.3, so the shift below stops at the gap
            // instead of growing the chain.
            File file = new File(fileName + '.' + maxBackupIndex);

            if ( file.exists() ) {
                file.delete();
            }
        }

        //Shift the current file into the backups unless we keep none:
        if ( maxBackupIndex != 0 ) {
            // The current file must be closed before it can be renamed on some platforms.
            closeFile(); //Close the old file so we can rename
            // Moves fileName to fileName.1, pushing any existing numbered backups up by one first.
            shiftFile( 0 );
        }

        //Now reopen a fresh file:
        // Reopens fileName truncated and, through setQWForFiles, installs a fresh CountingQuietWriter.
        try {
            setFile( fileName, false, bufferedIO, bufferSize );
        } catch ( IOException e ) {
            errorHandler.error( "setFile(" + fileName + ", false) call failed." );
        }
    }

    /**
     * Shift the log file at <code>startIndex</code> (and any it would overwrite)
     * up by one index.
     */
    private void shiftFile( int startIndex ) {
        String sourceFileName;
        if ( startIndex == 0 ) {
            sourceFileName = fileName;
        } else {
            sourceFileName = fileName + "." + startIndex;
        }

        try {
            File source = new File( sourceFileName );

            // Integer.MAX_VALUE has no next index, so the file there is deleted instead of
            // renamed.
            if ( startIndex == Integer.MAX_VALUE ) {
                // At the limit of the available index range just delete the oldest.
                source.delete();
            }
            else {
                String destinationFileName = fileName + "." + ( startIndex + 1 );

                if ( source.exists() ) {
                    File destination = new File( destinationFileName );

                    // Recursing first frees the destination before the rename. With .1 and .2
                    // present, shifting 0 renames .2 to .3, then .1 to .2, then fileName to .1.
                    if ( destination.exists() ) {
                        shiftFile( startIndex + 1 );
                    }
                    source.renameTo( destination );
                }
            }
        } catch ( Exception ioe ) {
        }
    }

    public synchronized void setAppend( boolean append ) {
        //Need to know current size:
        super.setAppend( append );
        // In append mode, the existing file length seeds the byte count, so size rollover includes
        // what is already on disk.
        if ( append && qw != null ) {
            File f = new File( fileName );
            ( (CountingQuietWriter)qw ).setCount( f.length() );
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    /**
     * This method differentiates RollingFileAppender from 
     *  its super class.
     *
     */
    protected void setQWForFiles( Writer writer ) {
        // Every writer this appender opens counts bytes; the casts in setAppend and subAppend
        // depend on this.
        this.qw = new CountingQuietWriter( writer, errorHandler );
    }


    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Set the rollover interval in seconds.
     */
    public void setRolloverInterval( long interval ) {
        // Seconds are converted to milliseconds; 0 disables timed rollover in subAppend.
        rolloverInterval = interval * 1000;
    }


    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Set the maximum size that the output file is allowed to reach 
     * before being rolled over to backup files. 
     */
    public synchronized void setMaxFileSize( long sizeKb ) {
        // KB are converted to bytes, so 840 gives 860160; 0 disables size rollover in subAppend.
        maxFileSize = sizeKb * 1024;
    }


    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Set the maximum number of backup files to keep around.
     *
     * <p>The <b>MaxBackupIndex</b> option determines how many backup
     * files are kept before the oldest is erased. This option takes
     * a positive integer value. If set to zero, then there will be no
     * backup files and the log file will be truncated when it reaches
     * <code>MaxFileSize</code>.
     *
     */
    public synchronized void setMaxBackupIndex( int index ) {
        maxBackupIndex = index;
    }

    ////////////////////////////////////////////////////////////////////////////////
    protected void subAppend( LoggingEvent event ) {
        super.subAppend( event );

        // Without a file name there is nothing to roll, so events are just written.
        if ( fileName != null ) {
            // Size is checked after the event has been written, so a file can exceed maxFileSize
            // by up to one event.
            if ( maxFileSize != 0 && ( (CountingQuietWriter)qw ).getCount() >= maxFileSize ) {
                rollOver();
            }
            else if ( rolloverInterval != 0 && ( (CountingQuietWriter)qw ).getCount() != 0 && ( System.currentTimeMillis() > rolloverInterval + lastRolloverTimer ) ) {
                rollOver();
                lastRolloverTimer = System.currentTimeMillis();
            }
        }
    }
}
