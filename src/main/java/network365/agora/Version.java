package network365.agora;

/**
 *  Product name, version and copyright information.
 */
public class Version {

  /** The product name */
  protected static String PRODUCT_NAME = "Examplesoft Mobile Delivery Platform";

  /** The prefix used for CVS BUILD tags. */
  protected static String CVS_TAG_PREFIX_BUILD = "b";

  /** The prefix used for CVS RELEASE tags. */
  protected static String CVS_TAG_PREFIX_RELEASE = "v";

  /** The major version number. */
  protected static int VERSION_MAJOR = 3;

  /** The minor version number. */
  protected static int VERSION_MINOR = 1;

  /** The point version number */
  protected static int VERSION_POINT = 0;

  /** The patch version number. */
  protected static int VERSION_PATCH = 0;

  /** The milestone identifier. */
  protected static String VERSION_MILESTONE = "";

  /** The build number. */
  protected static int BUILD_NUMBER = 500;

  /** The branch build number. */
  protected static int BRANCH_BUILD_NUMBER = 0;

  /** The copyright start year. */
  protected static int COPYRIGHT_START_YEAR = 2001;

  /** The copyright end year. */
  protected static int COPYRIGHT_END_YEAR = 2005;

  /**
   * Returns the product name.
   *
   * @return The product name.
   */
  public String getProductName() {
    return PRODUCT_NAME;
  }

  /**
   * Returns the version major number.
   *
   * @return The version major number.
   */
  public int getVersionMajor() {
    return VERSION_MAJOR;
  }

  /**
   * Returns the version minor number.
   *
   * @return The version minor number.
   */
  public int getVersionMinor() {
    return VERSION_MINOR;
  }

  /**
   * Returns the version point number.
   *
   * @return The version point number.
   */
  public int getVersionPoint() {
    return VERSION_POINT;
  }

  /**
   * Returns the version patch number.
   *
   * @return The version patch number.
   */
  public int getVersionPatch() {
    return VERSION_PATCH;
  }

  /**
   * Returns the version milestone identifier.
   *
   * @return The version milestone identifier.
   */
  public String getVersionMilestone() {
    return VERSION_MILESTONE;
  }

  /**
   * Returns the build number.
   *
   * @return The build number.
   */
  public int getBuildNumber() {
    return BUILD_NUMBER;
  }

  /**
   * Returns a string representing the version.
   *
   * @param cvsLabel Indicates whether the label should be CVS compliant.
   * @return A string representing the version.
   */
  private String makeLabel(boolean cvsLabel) {

    // With the current values, getVersion() gives "3.1" and getReleaseLabel() gives "v3-1".
    StringBuffer sb = new StringBuffer(64);
    String valueSeparator = (cvsLabel) ? "-" : ".";

    if (cvsLabel) {
      sb.append(CVS_TAG_PREFIX_RELEASE);
    }

    sb.append(VERSION_MAJOR);
    sb.append(valueSeparator);
    sb.append(VERSION_MINOR);

    // The point number is added only when nonzero: point 0 gives "3.1", point 2 gives "3.1.2".
    if (VERSION_POINT != 0) {
      sb.append(valueSeparator);
      sb.append(VERSION_POINT);
    }

    // Patch is padded to two digits after "_": 5 gives "3.1_05" and 12 gives "3.1_12". A nonzero
    // patch hides the milestone.
    if (VERSION_PATCH != 0) {
      sb.append("_");

      if (VERSION_PATCH < 10) {
        sb.append("0");
      }

      sb.append(VERSION_PATCH);
    } else if (VERSION_MILESTONE.length() != 0) {
      sb.append("-");
      sb.append(VERSION_MILESTONE);
    }

    return sb.toString();
  }

  /**
   * Returns a string representing the version.
   *
   * @return A string representing the version.
   */
  public String getVersion() {
    return makeLabel(false);
  }

  /**
   * Returns a string representing the CVS tag for the version.
   *
   * @return A string representing the CVS tag for the version.
   */
  public String getReleaseLabel() {
    return makeLabel(true);
  }

  /**
   * Returns a string representing the CVS tag for the build.
   *
   * @return A string representing the CVS tag for a build.
   */
  public String getBuildLabel() {
    // With the current build number, this gives "b500".
    return new StringBuffer().append(CVS_TAG_PREFIX_BUILD).append(BUILD_NUMBER).toString();
  }

  /**
   *  Returns a string representation of the product's copyright period.
   *
   * @return A string representation of the product's copyright period.
   */
  public String getCopyright() {

    String range;

    // Shows one year when start and end are equal, otherwise "start-end".
    if (COPYRIGHT_START_YEAR == COPYRIGHT_END_YEAR) {
      range = Integer.toString(COPYRIGHT_START_YEAR);
    } else {
      range = new StringBuffer().append(Integer.toString(COPYRIGHT_START_YEAR)).append("-").
        append(Integer.toString(COPYRIGHT_END_YEAR)).toString();
    }

    return new StringBuffer().append("Copyright (C) ").append(range).
      append(" Examplesoft. All rights reserved.").toString();
  }

  /**
   *  Gets a string representation of the agent's name and version.
   *
   * @return A string representation of the agent's name and version.
   */
  public String getNameAndVersion() {
    return new StringBuffer().append(getProductName()).append(" Version ").append(getVersion()).
      toString();
  }

  /**
   *  Return a string representation of this Version instance.
   *
   * @return A string representation of this Version instance.
   */
  public String toString() {
    return getNameAndVersion();
  }

  /**
   *  Test driver for Version.
   *
   * @param args Command line arguments
   */
  public static void main(String[] args) {

    Version ver = new Version();

    System.out.println(new StringBuffer().append("Product: ").append(ver.getProductName()).toString());
    System.out.println(new StringBuffer().append("Version: ").append(ver.getVersion()).toString());
    System.out.println(new StringBuffer().append("Copyright: ").append(ver.getCopyright()).toString());
    System.out.println(new StringBuffer().append("Release label: ").
        append(ver.getReleaseLabel()).toString());
    System.out.println(new StringBuffer().append("Build label: ").
        append(ver.getBuildLabel()).toString());
  }

}
