package network365.agora.utils;

import java.io.File;
import java.io.IOException;

/**
 * Adds the ability to keep backups of files as we write to them.
 *
 */
public class VersionedFileWriter extends VersionedFile {	   
      
//CONSTANT DECLARATIONS

  /**
   * Default number of previous versions to keep.
   */
  private static final int MAX_VERSIONS_DEFAULT = 5;

  
//VARIABLE DECLARATIONS
    
  /**
   * The file we are currently writing.
   */
  private File preparedFile;

  /**
   * The maximun number of previous versions we want
   * kept.
   */
  private int maxVersions = MAX_VERSIONS_DEFAULT;

  
//CONSTRUCTORS

  /**
   * Create a new VersionFileWriter for the named file.  This will be
   * the name of the current version of the file.
   *
   * @param f the file to make a writer for.
   */
  public VersionedFileWriter( File f ) {
    super( f );
  }
      

  /**
   * Create a new VersionedFileWriter based on the file name.
   *
   * @param n the name of the file.
   */
  public VersionedFileWriter( String n ) {
    super( n );
  }
      

//PUBLIC METHODS

  /**
   * Get the current maximum number of versions that will be retained after a
   * call to commit() is executed.
   *
   * @return the maximum versions that will be retained.
   */
  public int getMaxVersions(){
    return maxVersions;
  }    
      
  /**
   * Set the current maximum number of versions that will be retained after a
   * call to commit() is executed (less than 998).
   */
  public void setMaxVersions( int i ) {
    // 0 is allowed, and then trimVersions deletes every backup after a commit.
    if ( i < 0 || i >= MAX_SUPPORTED_VERSIONS ) {
      throw new IllegalArgumentException( "Max versions outside limits" );
    }
    maxVersions = i;
  }    
      
  
  /**
   * Prepare this VersionedFileWriter for writing.  Makes sure the directory
   * containing the File exists and we have the relevant access etc.
   *
   * @exception IOException if an I/O error occurs
   * @exception SecurityException denied the ability to write the relevant
   * directory.
   */
  public void prepareDirectory()
    throws IOException, SecurityException 
  {
    //Make sure the directory exists:
    if ( !directory.exists() && !directory.mkdirs() ) {
      String msg = "The directory " + directoryName + " for file " + versionedFileName + " could not be created";

      throw new IOException( msg );
    }

    //Make sure its a directory:
    if ( !directory.isDirectory() ) {
      String msg = "The directory " + directoryName + " for file " + versionedFileName + " is not a directory!";

      throw new IOException( msg );
    }

    //Make sure its writable:
    if ( !directory.canWrite() ) {
      String msg = "The directory " + directoryName + " for file " + versionedFileName + " is not writable";

      throw new IOException( msg );
    }
  }      

  /**
   * Prepare this VersionedFileWriter for writing.  Returns a temporary
   * File and writes the data to it until <code>commit()</code> is
   * called when the data will be written to the relevant file in the
   * relevant directory.
   *
   * @exception IOException if an I/O error occurs
   * @exception SecurityException denied the ability to write the
   * directory or create a temp file.
   * @return the File to write to until we <code>commit()</code>.
   */
  public File prepare()
    throws IOException, SecurityException
  {
    //A prepare() implies that we must roll back if inside a previous one:
    if ( preparedFile != null ) {
      // A second prepare deletes the earlier temp file instead of leaving it behind.
      rollback();
    }

    prepareDirectory();

    File tmpFile = null;

    try {
      // The temp file is created in the target directory, so commit can move it into place with a
      // rename.
      tmpFile = File.createTempFile( "ver", ".tmp", directory );
    } 
    
    catch ( IOException e ) {
      String msg = "A temporary file could not be created in " + directoryName + " in order to save " + versionedFileName + ": " + e.toString();
      // Only the original message is carried over, not the exception itself.
      throw new IOException( msg );
    }

    preparedFile = tmpFile;

    return preparedFile;
  }

  /**
   * Commit the write of this VersionedFileWriter.  Copies the written data
   * back to the named file.
   * <p></p>
   * Note:only 998 previous versions (of 000 to 999) are supported <b>
   * maxVersions</b>.
   * <p></p>
   * After the write, older versions beyond <b>maxVersions</b> are deleted.  Remaining
   * versions are renamed to begin at 000 and retain their order (ie the
   * oldest becomes 000, the newest becomes maxVersions-1)
   *
   * @exception IOException if an I/O error occurs
   * @exception SecurityException denied the ability to read the directory.
   */
  public void commit()
    throws IOException, SecurityException 
  {
    //Quietly ignore spurious commit() calls.
    if ( preparedFile == null ) {
      return;
    }

    try {
      //The current file becomes the newest version, then the prepared
      //file is renamed to the current file.
      if ( versionedFile.exists() ) {
        // Backups are listed before the current file is renamed, so the new version is one past
        // the newest; .000 and .001 give .002, and none gives .000.
        String[] versions = getVersionNames();

        //Get the latest version:
        int ver = -1;

        if ( versions.length != 0 ) {
          ver = getVersionFromName( versions[ versions.length - 1 ] );
        }

        ver++;

        File latestVer = new File( directory, getNameFromVersion( ver ) );
        File current = new File( directory, versionedFileName );

        // If this fails, nothing has moved yet, and the catch below only deletes the temp file.
        if ( !current.renameTo( latestVer ) ) {
          throw new IOException( "Failed to rename current file " + current.getName()
                                 + " to latest version " + latestVer.getName() );
        }

        // On failure, the previous current file is put back, so the directory is as before apart
        // from the deleted temp file.
        if ( !preparedFile.renameTo( versionedFile ) ) {
          //Unrename the backup file.
          latestVer.renameTo( versionedFile );
          throw new IOException( "Failed to rename new file " + preparedFile.getName()
                                 + " to current file " + versionedFile.getName() );
        }
      } 
      else if ( !preparedFile.renameTo( versionedFile ) ) {
        throw new IOException( "Failed to rename new file " + preparedFile.getName()
                               + " to current file " + versionedFile.getName() );
      }
    }
    //In case of an exceptional or IO time (such as disk full) then clean up:		
    catch ( IOException e ) {
      // rollback deletes the temp file and clears preparedFile, so a repeated commit then returns
      // at once.
      rollback();
      throw e;
    }
    catch ( Exception e ) {
      rollback();
      throw new IOException( "Unexpected error committing: " + e.toString() );
    }

    //Too late to remember the file, tidy version list:
    preparedFile = null;
    // Trimming runs only after the new current file is in place, and its failures never undo the
    // commit.
    trimVersions();
  }    

  /**
   * Rollback the current write.  Deletes the tmp file prepared in the
   * last call to <code>prepare()</code>.
   */
  public void rollback() {
    if ( preparedFile != null ) {
      try { preparedFile.delete(); } catch ( Throwable t ) {}
      preparedFile = null;
    }
  }    
 

//PRIVATE METHODS

  /**
   * Purge the older versions of this VersionedFileWriter.  Deletes
   * older versions so that there are no more than maxVersions of them.
   */
  private void trimVersions() {
    //Part of a commit - must not be allowed to fail with an exception:
    try {
      String[] versions = getVersionNames();
      int idx = 0;

      //Trim any versions beyond maxVersions:
      int spare = versions.length - maxVersions;
      if ( spare > 0 ) {
        for ( int i = 0; i < spare; i++ ) {
          File curr = new File( directory, versions[ i ] );
          curr.delete();
        }
        idx = spare;
      }

      //Shift remaining versions to names starting at 000
      int ver = 0;

      // Renumbering goes upward, so each target name belongs to a file already deleted or moved
      // down; .002 to .006 become .000 to .004.
      while ( idx < versions.length ) {
        String name = versions[ idx ];
        int fileVer = getVersionFromName( name );

        if ( fileVer != ver ) {
          File curr = new File( directory, name );
          File newName = new File( directory, getNameFromVersion( ver ) );
          curr.renameTo( newName );
        }
        idx++;
        ver++;
      }
    } catch ( Throwable t ) {
      //Non-fatal.
    }
  }
}
