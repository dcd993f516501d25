package network365.agora.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Superclass of classes that read and write versioned files.
 * Provides methods for managing a set of files in directory
 * that have the same name + an appended 3-digit version.
 *
 */
class VersionedFile {
    
//CONSTANT DECLARATIONS

  /**
   * The maximun number of previous versions
   * supported.
   */
  protected static final int MAX_SUPPORTED_VERSIONS = 998;


//VARIABLE DECLARATIONS
  
  /**
   * The current version of the file.
   */  
  protected File versionedFile;
  
  /**
   * The name of this versioned file.
   */
  protected String versionedFileName;
  
  /**
   * The directory containing versions of the file.
   */
  protected File directory;
  
  /**
   * The name of the directory containing versions of the file.
   */
  protected String directoryName;
  

//CONSTRUCTORS
    
  /**
   * Create a new versioned file.
   *
   * @param f the file
   */
  VersionedFile( File f ) {
    setFile( f );
  }

  /**
   * Create a new named versioned file.
   *
   * @param n the file's name
   */
  VersionedFile( String n ) {
    setName( n );
  }


//PUBLIC METHODS
  
  /**
   * Get the file represented by this VersionedFile.  Note that this will be
   * the current version of the respective versioned file - for an existing
   * file this should be the file you want to read.
   * 
   * @return a <code>File</code> value
   */
  public File getFile(){
    return versionedFile;
  }

  /**
   * Set the file that represents the current version that this VersionedFile 
   * represents.
   * 
   * @param f a <code>File</code> value
   */
  public void setFile( File f ) {
    versionedFile = f;
    // Version names are built from this bare name, resolved against directory rather than the full
    // path.
    versionedFileName = f.getName();    
    directory = versionedFile.getParentFile();

    // A bare name has no parent, so versions are looked up in the working directory.
    if ( directory == null ) {
      directory = new File( "." + File.separatorChar );
    }

    directoryName = directory.toString();
  }
  
  /**
   * Get the name of this VersionedFile.
   * 
   * @return a <code>String</code> value
   */
  public String getName() {
   return versionedFileName;
  }

  /**
   * Set the name of the current version of file-group that this VersionedFile 
   * represents.
   * 
   * @param n a <code>String</code> value
   */
  public void setName( String n ) {
    setFile( new File( n ) );
  }

  /**
   * Get the full name of the VersionedFile.
   * 
   * @return a <code>String</code> value
   */
  public String getFullName() {
    return versionedFile.toString();
  }

  /**
   * Get the directory containing the file represented by this VersionedFile.
   * 
   * @return a <code>String</code> value
   */
  public String getDirectoryName(){
    return directoryName;
  }    
      
//STATIC METHODS    
      
  /**
   * Get the numeric value of the single character specified. Digit
   * characters ('0', ..., '9') return a value between 0 and 9, 
   * everything else returns -1.
   *
   * @param ch the character whose numeric value we want
   * @return the numeric value of the character, or -1 if its
   * not a digit.
   */
  protected static final int getDigitValue( char ch ) {
    // Only ASCII digits count, not other Unicode digits.
    if ( ch >= '0' && ch <= '9' ) {
      return ch - '0';
    }
    return -1;
  }

  /**
   * Given the name "xxx.vvv" where vvv is an integer in the range "000".."999".
   * This method returns the corresponding integer version (000..999), or -1 indicating
   * that the name is not this file's name followed by ".ddd" where "ddd" is a digit string.
   *
   * @param name the name whose version we want.
   * @return the version of the given name, or -1 if the last 4 characters are not
   * <code>".ddd"</code>.
   */
  protected final int getVersionFromName( String name ) {
    // A match is exactly the base name plus ".ddd"; for base "cfg", "cfg.007" gives 7, but "cfg.7"
    // and "cfg.0007" give -1.
    int len = versionedFileName.length();

    //Check length:
    if ( name.length() != ( len + 4 ) ) {
      return -1;
    }

    //Check prefix name:
    if ( !name.startsWith( versionedFileName ) ) {
      return -1;
    }

    //Check '.':
    if ( name.charAt( len ) != '.' ) {
      return -1;
    }

    //Check trailing digits:
    int d = getDigitValue( name.charAt( len + 1 ) );

    if ( d < 0 ) {
      return -1;
    }

    int version = d * 100;
    d = getDigitValue( name.charAt( len + 2 ) );

    if ( d < 0 ) {
      return -1;
    }

    version += ( d * 10 );
    d = getDigitValue( name.charAt( len + 3 ) );

    if ( d < 0 ) {
      return -1;
    }

    version += d;

    return version;
  }

  /**
   * Given a version number 0, ..., 999,
   * this method returns the "name.vvv" version number that
   * is used to indicate that versioned file.
   *
   * @param ver the version we want the name of
   * @return the name of the corresponding file.
   * @exception IllegalArgumentException if ver is negative.
   */
  protected String getNameFromVersion( int ver ) {
    if ( ver < 0 ) {
      throw new IllegalArgumentException( "Version cannot be -ve" );
    }
    StringBuffer sb = new StringBuffer();

    sb.append( versionedFileName );
    sb.append( '.' );
    // The number is padded to three digits, so 7 gives "name.007". Values of 1000 or more get no
    // padding and would not be read back by getVersionFromName.
    if ( ver < 100 ) {
      sb.append( '0' );
    }
    if ( ver < 10 ) {
      sb.append( '0' );
    }
    sb.append( Integer.toString( ver ) );
    return sb.toString();
  }

  /**
   * Get an array of the names of <i>existing</i> versioned files,
   * sorted into ascending version order (ie 000, 001, .., 999).
   *
   * @exception SecurityException if we are denied read access to the files.
   * @return array of existing versioned files for this file-entry.
   */
  protected String[] getVersionNames()
    throws SecurityException 
  {
    String[] versions = directory.list( new FilenameFilter() {
      public boolean accept( File dir, String name ) {
        // Only names matching this file's base name plus three digits are kept; the current file
        // itself is excluded.
        if ( getVersionFromName( name ) < 0 ) {
          return false;
        }
        return true;
      }
    } );
    //Sort them:
    Arrays.sort( versions );
    return versions;
  }
}
