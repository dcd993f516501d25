/*
 * Interactive console tool that builds a JMS server directory from a template tree. Main asks for
 * one of two template layouts, a target directory, a router name, a listener port and
 * administrator credentials, and keeps the answers in instance fields. It then copies the chosen
 * template tree with copyFiles and runs instantiateTemplate on each 'tpl.' file in the copied
 * configuration and script directories. instantiateTemplate substitutes the stored answers for the
 * ${...} tags, so every prompt must finish before any copying starts. Bad input is asked for
 * again, while end of input or a read error ends the process with exit code -1.
 */
package network365.agora.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class CreateMQ {
  private static final String DEFAULT_ROUTER_NAME = "mdpmq";
  private static final String DEFAULT_LISTEN_PORT = "4001";
  private static final String DEFAULT_ADMIN_USERNAME = "mdp";
  private static final String DEFAULT_ADMIN_PASSWORD = "mdp";

  /**
   * Placeholders replaced in each template line by the router name, port, administrator name and
   * password answers respectively.
   */
  private static final String TAG_ROUTER_NAME = "${ROUTER_NAME}";
  private static final String TAG_LISTEN_PORT = "${LISTEN_PORT}";
  private static final String TAG_ADMIN_USER = "${ADMIN_USER}";
  private static final String TAG_ADMIN_PASSWORD = "${ADMIN_PASSWORD}";

  /**
   * One reader over standard input shared by every prompt, so input typed ahead carries over to
   * the next question.
   */
  private BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));

  private String routerName;
  private String listenPort;
  private String adminUsername;
  private String adminPassword;

  private File baseDirectory;

  /** Base directory for SwiftMQ 2.1 distribution under templates. */
  private static final String SWIFTMQ21_TEMPLATE_ROOT = "../templates/swiftmq21";
  /**
   * Template roots are relative paths, resolved against the working directory the tool is started
   * from; the sub-directory names are where 'tpl.' files are looked for after copying.
   */
  private static final String SWIFTMQ21_CONFIG_DIR = "conf";
  private static final String SWIFTMQ21_SCRIPTS_DIR = "scripts";
  /** Base directory for SwiftMQ 5.0 distribution under templates. */
  private static final String SWIFTMQ50_TEMPLATE_ROOT = "../templates/swiftmq50";
  private static final String SWIFTMQ50_TEMPLATE_JARS = "jars";
  private static final String SWIFTMQ50_TEMPLATE_KERNEL = "kernel";
  private static final String SWIFTMQ50_CONFIG_DIR = "config";
  private static final String SWIFTMQ50_SCRIPTS_DIR = "scripts";

  /**
   * Copies the whole template tree into baseDirectory, then instantiates the 'tpl.' files found
   * directly in the copied conf and scripts directories; templates in deeper sub-directories stay
   * as copied.
   */
  private void makeSwiftMq21Server() {
    // Copy the appropriate files and directories into the base directory.
    copyFiles(new File(SWIFTMQ21_TEMPLATE_ROOT), baseDirectory);

    // Now instantiate each template.
    File confDir = new File(baseDirectory, SWIFTMQ21_CONFIG_DIR);
    File[] templates = confDir.listFiles();
    for (int i = 0; i < templates.length; i++)
      if (templates[i].getName().startsWith("tpl.")) instantiateTemplate(templates[i]);

    File scriptsDir = new File(baseDirectory, SWIFTMQ21_SCRIPTS_DIR);
    templates = scriptsDir.listFiles();
    for (int i = 0; i < templates.length; i++)
      if (templates[i].getName().startsWith("tpl.")) instantiateTemplate(templates[i]);
  }

  /**
   * Requires both the jars and kernel directories under the template root to exist and hold at
   * least one entry. Otherwise it prints where to copy them and exits with -1, before any target
   * directory is asked for.
   */
  private void checkSwiftMq50Template() {
    boolean jarsOk = false;
    boolean kernelOk = false;

    File directory = new File(SWIFTMQ50_TEMPLATE_ROOT, SWIFTMQ50_TEMPLATE_JARS);
    if (directory.isDirectory()) {
      File[] contents = directory.listFiles();
      if (contents.length > 0) jarsOk = true;
    }

    directory = new File(SWIFTMQ50_TEMPLATE_ROOT, SWIFTMQ50_TEMPLATE_KERNEL);
    if (directory.isDirectory()) {
      File[] contents = directory.listFiles();
      if (contents.length > 0) kernelOk = true;
    }

    if (!jarsOk || !kernelOk) {
      directory = new File(SWIFTMQ50_TEMPLATE_ROOT);
      System.out.println("\n"
          + "This utility requires access to a licensed SwiftMQ 5.0 distribution in order\n"
          + "to proceed. Please copy the 'jars' and 'kernel' sub-directories from the\n"
          + "distribution to the following location: \n"
          + "\n"
          + "  " + absPath(directory) + "\n\n"
          + "When the directories are copied, re-run this utility to create a SwiftMQ 5.0\n"
          + "configuration that can be used with the Examplesoft MDP Messaging Server.\n"
          + "\n"
          + "After you have installed Examplesoft MDP server, edit conf/agent.xml in the Examplesoft MDP server\n"
          + "directory. This file contains instructions on how to complete the configuration\n"
          + "of Examplesoft MDP server for use with SwiftMQ 5.0.\n");
      System.exit(-1);
    }
  }

  /**
   * Same copy-then-instantiate sequence as the first layout, but using the config and scripts
   * directories.
   */
  private void makeSwiftMq50Server() {
    // Copy the appropriate files and directories into the base directory.
    copyFiles(new File(SWIFTMQ50_TEMPLATE_ROOT), baseDirectory);

    // Now instantiate each template.
    File directory = new File(baseDirectory, SWIFTMQ50_CONFIG_DIR);
    File[] templates = directory.listFiles();
    for (int i = 0; i < templates.length; i++)
      if (templates[i].getName().startsWith("tpl.")) instantiateTemplate(templates[i]);

    directory = new File(baseDirectory, SWIFTMQ50_SCRIPTS_DIR);
    templates = directory.listFiles();
    for (int i = 0; i < templates.length; i++)
      if (templates[i].getName().startsWith("tpl.")) instantiateTemplate(templates[i]);
  }

  /**
   * Both fatal helpers end the JVM, so callers never see a return; getString relies on this after
   * a failed or exhausted read.
   */
  private static void fatalEosError(String description) {
    System.out.println();
    System.out.println(new StringBuffer(128).append("Error: Unexpected end of input stream while reading response for [")
        .append(description).append("]").toString());
    System.exit(-1);
  }

  private static void fatalException(String description, Exception e) {
    System.out.println();
    System.out.println(new StringBuffer(128).append("Error: Unexpected exception while reading response for [")
        .append(description).append("]").toString());
    System.out.println(new StringBuffer(128).append("Exception: ").append(e.toString()).toString());
    System.exit(-1);
  }

  /**
   * Prefers the canonical path for messages and falls back to the absolute path when
   * canonicalisation throws.
   */
  private String absPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException ex) {
      return file.getAbsolutePath();
    }
  }

  /**
   * Loops until it can return: a non-empty line is returned as typed, and an empty line returns
   * defaultValue when allowDefault is set or asks again otherwise. End of input or an IOException
   * exits through the fatal helpers.
   */
  private String getString(String prompt, boolean allowDefault, String defaultValue) {
    for (; ; ) {
      System.out.print(prompt);
      String s = "";
      try {
        s = bufferedReader.readLine();
      } catch (IOException e) {
        fatalException(prompt, e);
      }
      if (s == null) fatalEosError(prompt);
      if (s.length() > 0) return s;
      if (allowDefault) return defaultValue;
    }
  }

  /**
   * Passes an empty default to getString so an empty line can be told apart from typed text: empty
   * gives defaultValue, a number is returned, and anything else, such as 'abc', prints 'Invalid
   * value: abc' and asks again.
   */
  private int getInt(String prompt, boolean allowDefault, int defaultValue) {
    for (; ; ) {
      String s = getString(prompt, allowDefault, "");
      if (s.length() > 0) try {
        int n = Integer.parseInt(s);
        return n;
      } catch (NumberFormatException ex) {
      } // Ignore and continue
      else if (allowDefault) return defaultValue;
      System.out.println("Invalid value: " + s);
    }
  }

  /**
   * Accepts a letter followed only by letters or digits: 'mq1' passes, while '1mq', 'my-mq' and
   * the empty string fail.
   */
  private boolean validateName(String name) {
    if (name.length() > 0) {
      char[] ca = name.toCharArray();
      if (Character.isLetter(ca[0])) {
        for (int i = 1; i < name.length(); i++) {
          if (!Character.isLetterOrDigit(ca[i])) return false;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Recursively copies a directory tree, creating destination directories as needed. An I/O error
   * on one file is reported and copying continues with the next file.
   */
  private void copyFiles(File sourcePath, File destinationPath) {
    // Make the destination directory if necessary
    if (!sourcePath.isDirectory())
      throw new IllegalArgumentException("Bad source path: '" + absPath(sourcePath) + "'");
    // mkdirs also creates any missing parents; an existing destination that is not a directory is
    // rejected instead.
    if (!destinationPath.exists()) destinationPath.mkdirs();
    else if (!destinationPath.isDirectory())
      throw new IllegalArgumentException("Bad destination path: '" + absPath(destinationPath) + "'");

    File[] sourceFiles = sourcePath.listFiles();
    FileInputStream in = null;
    FileOutputStream out = null;
    byte[] ab = new byte[1024];
    int cb;
    for (int i = 0; i < sourceFiles.length; i++) {
      // Sub-directories recurse, so their destination directories are created even when empty. A
      // file is skipped only when it is named empty.txt and has zero length, so a directory
      // holding just such a file arrives empty.
      if (sourceFiles[i].isDirectory()) copyFiles(sourceFiles[i], new File(destinationPath, sourceFiles[i].getName()));
      else if (sourceFiles[i].length() != 0 || !sourceFiles[i].getName().equals("empty.txt")) {
        try {
          in = new FileInputStream(sourceFiles[i]);
          out = new FileOutputStream(new File(destinationPath, sourceFiles[i].getName()));
          while ((cb = in.read(ab)) != -1) {
            out.write(ab, 0, cb);
          }
        } catch (IOException ex) {
          // A failed copy is reported and the loop moves on; the streams are still closed below
          // and reset to null so the next file starts fresh.
          System.out.println("Copy failure: '" + absPath(sourceFiles[i]) + "': " + ex.toString());
        }
        if (in != null) {
          try {
            in.close();
          } catch (IOException ex) {
          }
          in = null;
        }
        if (out != null) {
          try {
            out.close();
          } catch (IOException ex) {
            System.out.println("Copy failure: '" + absPath(sourceFiles[i]) + "': " + ex.toString());
          }
          out = null;
        }
      }
    }
  }

  /**
   * Reads template 'tpl.X' and writes X beside it, so tpl.router.xml becomes router.xml, with each
   * tag replaced by its answer everywhere it appears in a line. Lines are rewritten with println,
   * so the platform line separator is used. The template is deleted afterwards whether or not the
   * write succeeded.
   */
  private void instantiateTemplate(File template) {
    String templateName = template.getName();
    if (!templateName.startsWith("tpl.")) throw new IllegalArgumentException("Invalid template file: '" + templateName + "'");
    String fileName = templateName.substring(4);
    File file = new File(template.getParent(), fileName);
    BufferedReader br = null;
    PrintStream ps = null;
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(template)));
      ps = new PrintStream(new FileOutputStream(file));
      String line;
      while ((line = br.readLine()) != null) {
        while (line.indexOf(TAG_ROUTER_NAME) >= 0) line = replaceString(line, TAG_ROUTER_NAME, routerName);
        while (line.indexOf(TAG_LISTEN_PORT) >= 0) line = replaceString(line, TAG_LISTEN_PORT, listenPort);
        while (line.indexOf(TAG_ADMIN_USER) >= 0) line = replaceString(line, TAG_ADMIN_USER, adminUsername);
        while (line.indexOf(TAG_ADMIN_PASSWORD) >= 0) line = replaceString(line, TAG_ADMIN_PASSWORD, adminPassword);
        ps.println(line);
        ps.flush();
      }
    } catch (IOException ex) {
      System.out.println("Instantiation failure: " + ex.toString());
    }
    if (br != null) try {
      br.close();
    } catch (Exception ex) {
    }
    if (ps != null) try {
      ps.close();
    } catch (Exception ex) {
    }
    template.delete();
  }

  /**
   * Replaces only the first occurrence of match; callers check indexOf first and loop until none
   * remain, since i would be -1 otherwise.
   */
  private String replaceString(String orig, String match, String replace) {
    int i = orig.indexOf(match);
    int j = i + match.length();
    String s = new StringBuffer().append(orig.substring(0, i)).append(replace).append(orig.substring(j)).toString();
    return s;
  }

  public static void showBanner() {
    System.out.println("Examplesoft Mobile Delivery Platform Queue Server Creation Utility");
  }

  public static void main(String[] args) {
    showBanner();
    CreateMQ amqc = new CreateMQ();
    amqc.Main();
  }

  private void Main() {
    String jmsMenu = "\n" + "Please select from the following JMS Implementations\n" + "\n"
        + "  1. SwiftMQ 2.1\n"
        + "  2. SwiftMQ 5.0\n";
    // The first option's number doubles as the default, so pressing Enter picks it.
    String jmsPrompt = "Choose JMS Implementation [" + JMSImplementation.SWIFTMQ21 + "]: ";
    int jmsImpl = -1;
    while (jmsImpl == -1) {
      System.out.println(jmsMenu);
      jmsImpl = getInt(jmsPrompt, true, JMSImplementation.SWIFTMQ21);
      // Any number other than the two options resets jmsImpl to -1 so the menu repeats; picking
      // the second option runs the template check, which may exit.
      switch (jmsImpl) {
        default:
          // Bad choice, try again.
          System.out.println("Bad option: " + jmsImpl);
          jmsImpl = -1;
          break;
        case JMSImplementation.SWIFTMQ21:
          // OK, zero-config file copy should be fine. We're done here.
          System.out.println("SwiftMQ 2.1 JMS server selected.");
          break;
        case JMSImplementation.SWIFTMQ50:
          checkSwiftMq50Template();
          System.out.println("SwiftMQ 5.0 JMS server selected.");
          break;
      }
    }

    // Get Directory
    getInstallationDirectory();

    // Get Router name.
    System.out.println();
    for (; ; ) {
      routerName = getString("Enter the JMS server router name [" + DEFAULT_ROUTER_NAME + "]: ", true, DEFAULT_ROUTER_NAME);
      if (validateName(routerName)) break;
      System.out.println("Invalid name: '" + routerName + "'");
    }

    System.out.println();
    for (; ; ) {
      listenPort = getString("Enter the JMS server listener port [" + DEFAULT_LISTEN_PORT + "]: ",
          true, DEFAULT_LISTEN_PORT);
      try {
        int port = Integer.parseInt(listenPort);
        // The port is kept as the typed string and only has to parse to a value from 0 to 65535,
        // so input such as 04001 reaches the templates unchanged.
        if (port >= 0 && port <= 65535) break;
      } catch (NumberFormatException ex) {
      }
      System.out.println("Invalid port: '" + listenPort + "'");
    }

    System.out.println();
    for (; ; ) {
      adminUsername = getString("Enter the JMS server administrator name [" + DEFAULT_ADMIN_USERNAME + "]: ",
          true, DEFAULT_ADMIN_USERNAME);
      if (validateName(adminUsername)) break;
      System.out.println("Invalid name: '" + adminUsername + "'");
    }

    System.out.println();
    // The password is not validated; any non-empty line is taken as typed.
    adminPassword = getString("Enter the JMS server administrator password [" + DEFAULT_ADMIN_PASSWORD + "]: ",
        true, DEFAULT_ADMIN_PASSWORD);

    // Create the MQ configuration files.
    //if using a template to create the SWN-MQ config, either ensure that the directory already exists (copyFiles() below
    // will create it otherwise), or you may get a null pointer exception when attempting a template instantiate

    if (!baseDirectory.exists()) {
      if (!baseDirectory.mkdirs()) System.out.println("Failed to create the directory");
    }
    switch (jmsImpl) {
      case JMSImplementation.SWIFTMQ21:
        makeSwiftMq21Server();
        break;
      case JMSImplementation.SWIFTMQ50:
        makeSwiftMq50Server();
        break;
    }
  }

  /**
   * Loops until a usable path is entered, with no default. An existing directory must be writable,
   * and the overwrite question must be answered with anything but N or n. A new path needs its
   * nearest existing ancestor to be a writable directory, and a bare relative name such as 'mq'
   * has no parent File and is rejected.
   */
  private void getInstallationDirectory() {
    for (; ; ) {
      System.out.println();
      String s = getString("Enter the JMS server directory: ", false, "");
      baseDirectory = new File(s);
      if (baseDirectory.isDirectory()) {
        if (!baseDirectory.canWrite()) {
          System.out.println("You don't have write access to the specified directory. Please enter a different directory.");
          continue;
        }
        System.out.println("Warning: This directory already exists.");
        s = getString("Overwrite (Y/N) [N]:", true, "N");
        if (s.equalsIgnoreCase("N")) continue;

      } else {
        if (baseDirectory.exists()) {
          System.out.println("Invalid directory.");
          continue;
        }
        File parent = baseDirectory.getParentFile();
        if (parent == null) {
          System.out.println("Invalid directory.");
          continue;
        }
        // Walks up to the nearest ancestor that exists as a directory, ending at null when there
        // is none.
        while (!parent.isDirectory()) {
          parent = parent.getParentFile();
          if (parent == null) break;
        }
        if (parent == null) {
          System.out.println("Invalid directory.");
          continue;
        }
        if (!parent.canWrite()) {
          System.out.println("You don't have write access to the directory ["
              + parent.getAbsolutePath() + "]" + " Please enter a different directory.");
          continue;
        }
      }
      break;
    }
  }

  /**
   * Option numbers shown in the menu, used as the prompt default and as switch cases in Main.
   */
  private interface JMSImplementation {
    static final int SWIFTMQ21 = 1;
    static final int SWIFTMQ50 = 2;
  }
}
