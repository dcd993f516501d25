package network365.agora.utils;

import java.io.File;
import java.io.IOException;

/**
 * Adds the ability to read versioned files.
 *
 */
public class VersionedFileReader extends VersionedFile {

//VARIABLE DECLARATIONS
  
  /**
   * The names of the versions sorted into ascending order.
   */
  private String[] versions;

  /**
   * The current index into versoions from which the next file to be
   * returned can be found. -1 if we haven't done a prepare yet.
   */
  private int versionIdx = -1;


//CONSTRUCTORS
   
  /**
   * Create a new VersionFileReader for the named file.  This will be
   * the name of the current version of the file - however, as with all
   * one-object to n-file situations there is still the possibility of
   * the file not existing, and one of the old versions having to be used.
   *
   * @param f the file to make a reader for.
   */
  public VersionedFileReader( File f ) {
    super( f );
  }    

  /**
   * Create a new VersionedFileReader based on the file name.
   *
   * @param n the name of the file.
   */
  public VersionedFileReader( String n ) {
    super( n );
  }
      
  
//PUBLIC METHODS
	  
  /**
   * Check that the directory containing the file exists, is a directory
   * and is readable.
   * 
   * @exception IOException if any of the checks fails
   * @exception SecurityException denied the ability to read the relevant
   * directory.
   */
  public void prepareDirectory()
    throws IOException, SecurityException 
  {
    //Make sure the directory exists:
    if ( !directory.exists() ) {
      String msg = "The directory " + directoryName + " for file " + versionedFileName + " does not exist";

      throw new IOException( msg );
    }

    //Make sure its a directory:
    if ( !directory.isDirectory() ) {
      String msg = "The directory " + directoryName + " for file " + versionedFileName + " is not a directory!";

      throw new IOException( msg );
    }

    //Make sure its readable:
    if ( !directory.canRead() ) {
      String msg = "The directory " + directoryName + " for file " + versionedFileName + " is not readable";

      throw new IOException( msg );
    }
  }

  /**
   * Prepare this VersionedFileReader for reading.
   * <p>
   * Must be called before reading.
   * </p><p>
   * Returns the current version of the file if readable, otherwise the
   * newest readable previous version.
   * </p>
   * 
   * @exception IOException if an I/O error occurs
   * @exception SecurityException denied the ability to read the files
   * @return the first readable version of the file.
   */  
  public File prepare()
    throws IOException, SecurityException 
  {
    //A prepare() implies that we must reset if inside an old iteration:
    if ( versions != null ) {
      // Drops the listing from any earlier prepare, so a new one is taken below.
      reset();
    }

    prepareDirectory();
    //Save the lists of version names:
    versions = getVersionNames();
    // versions is sorted ascending, so counting down from its length gives the newest version
    // first.
    versionIdx = versions.length; //previous() starts from the newest version.

    // The current file is preferred; older versions are used only when it is missing or
    // unreadable.
    if ( versionedFile.exists() && versionedFile.canRead() ) {
      return versionedFile;
    }

    //OK, have to try tho older versions of the named file
    File f = previous();

    // Reached only when neither the current file nor any listed version is readable.
    if ( f == null ) {
      throw new IOException( "Could not find a version of " + versionedFileName );
    }
    return f;
  }

  /**
   * Get the next previous version of this VersionedFileReader.
   *
   * @return a previous unread version of this constructor's file,
   * null if we've exhausted all versions of the file.
   */
  public File previous() {
    // Before prepare, or after reset, versionIdx is -1, so no file is tried and null is returned.
    while ( versionIdx > 0 ) {
      versionIdx--;

      File f = new File( directory, versions[ versionIdx ] );

      // Files can disappear or lose permissions after the listing, so each one is checked when
      // reached and unreadable ones are skipped.
      if ( f.exists() && f.canRead() ) {
        return f;
      }
    }

    //Else we've done all the values:
    return null;
  }    

  /**
   * Forget the previous versions, next time a prepare() is
   * called a new set of them will be generated.  If there
   * has been an inintervening previous() then it will
   * have to start from the begining again.
   */
  public void reset() {
    versions = null;
    versionIdx = -1;
  }
  
} // end class VersionedFileReader
