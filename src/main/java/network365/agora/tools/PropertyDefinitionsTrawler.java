package network365.agora.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 *  This class "trawles" the given packages (directories or jar files) for
 *  the subclasses of a given superclass and extracts all the int fields
 *  declared by them as pairs of the following kind:
 *  [field name: field value]. The program verifies the uniqueness of the
 *  values for the extracted fields, i.e. it guards against situations when
 *  different constants would have the same value. The mapping can be
 *  stored in a properties file whose name is given as the program's
 *  parameter.
 */
public class PropertyDefinitionsTrawler
{
  private static String packagesArg;
  private static String superclassArg;
  private static String mappingFilenameArg;
  private static boolean verboseModeArg;

  public static final void main(String[] args)
  {
    if (args.length < 2)
    {
      printDontCheckVerbose(
        "Copyright (C) 2001 Sample Systems, Ltd. All Rights Reserved.");
      printDontCheckVerbose("Usage: java -cp \"tools.jar\" " +
        "PropertyDefinitionsTrawler <colon-delimited package names> " +
        "<superclass name> [-q (quiet mode)] " +
        "[filename to save the extracted mapping info to]");
      printDontCheckVerbose("Example: java -cp \"tools.jar:" +
        "lib/agora-connector-sdk.jar\" " +
        "PropertyDefinitionsTrawler " +
        "\"network365.agora.api:network365.agora.server\" " +
        "network365.agora.api.PropertyDefinitions -q mapping.conf");
      // Fewer than two arguments prints usage and exits with -1 before any scan.
      System.exit(-1);
    }

    packagesArg = args[0];
    superclassArg = args[1];
    verboseModeArg = true;
    mappingFilenameArg = null;
    // With three arguments the third is either -q or the filename. With four, the fourth is always
    // the filename and a third that isn't -q leaves verbose on. Arguments past the fourth are
    // ignored.
    if (args.length == 3)
    {
      if (args[2].equalsIgnoreCase("-q"))
        verboseModeArg = false;
      else
        mappingFilenameArg = args[2];
    }
    else if (args.length == 4)
    {
      if (args[2].equalsIgnoreCase("-q"))
        verboseModeArg = false;
      else
        verboseModeArg = true;
      mappingFilenameArg = args[3];
    }

    Properties mapping = new Properties();

    printDontCheckVerbose("==============================================");
    printDontCheckVerbose("Copyright (C) 2001 Sample Systems Ltd.");
    printDontCheckVerbose("All Rights Reserved.");
    printDontCheckVerbose("PropertyDefinitionsTrawler");
    printDontCheckVerbose("Packages to scan:       " + packagesArg);
    printDontCheckVerbose("Scan for subclasses of: " + superclassArg);
    printDontCheckVerbose("Save mapping to:        " + mappingFilenameArg);
    printDontCheckVerbose("==============================================");
    printDontCheckVerbose("Scaning packages...");
    try
    {
      Class.forName(superclassArg);
    }
    catch(ClassNotFoundException ex)
    {
      printDontCheckVerbose("Class " + superclassArg + " not found!");
      System.exit(-1);
    }
    // StringTokenizer skips empty tokens, so "a::b" scans only a and b.
    StringTokenizer packagesStringTokenizer =
      new StringTokenizer(packagesArg, ":");
    while (packagesStringTokenizer.hasMoreTokens())
    {
      String packageName = packagesStringTokenizer.nextToken();
      findPublicIntFields(packageName, superclassArg, mapping);
    }
    printDontCheckVerbose("Packages scanned.");

    if (mappingFilenameArg != null)
    {
      // Save this mapping information into a properties file.
      try
      {
        printDontCheckVerbose(
          "Saving mapping information to " 
          + mappingFilenameArg + "...");
        mapping.store(new FileOutputStream(mappingFilenameArg),
          "The public static int fields found in the subclasses of " +
          superclassArg +
          " in the following packages: " + 
          packagesArg);
        printDontCheckVerbose("Saved.");
      }
      catch(IOException ioe)
      {
        // Save failures are printed even in quiet mode, and the program exits with -1.
        printDontCheckVerbose(ioe.toString());
        System.exit(-1);
      }
    }
  } // end of main


  /**
   * Finds all the classes that are subclasses
   * of superclassName and belong to the package pckgName
   *
   * @param pckgName The name of the package to analyze
   * @param superclassName The name of the superclass
   * @param mapping The properties object to which the names of the int
   * fields found (as keys) and their values will be added. For example,
   * an OK: -1 name value pair would be output to this properties object.
   */
  public static final void findPublicIntFields(String pckgName,
    String superclassName, Properties mapping)
  {
    try
    {
      // Resolved once per package, so a missing superclass prints its message for every package
      // given.
      Class superclass = Class.forName(superclassName);
      findPublicIntFields(pckgName, superclass, mapping);
    } 
    catch(ClassNotFoundException ex)
    {
      printDontCheckVerbose("Class " + superclassName + " not found!");
    }
  }


  /**
   * Finds all the classes that are subclasses of superclass
   * and belong to the package pckgName
   *
   * @param pckgName The name of the package to analyze
   * @param superclass The superclass
   * @param mapping The properties object to which the names of the int
   * fields found (as keys) and their values will be added. For example,
   * an OK: -1 name value pair would be output to this properties object.
   */
  public static final void findPublicIntFields(String pckgName,
    Class superclass, Properties mapping)
  {
    String name = new String(pckgName);

    // Get a File object for the package
    if (!name.startsWith("/"))
      name = "/" + name;
    name = name.replace('.', '/');

    // Get a list of the files in this package
    URL url = PropertyDefinitionsTrawler.class.getResource(name);

    printCheckVerbose(pckgName + " -> " + url);
    
    // Null means the package is not on the classpath; nothing is scanned and only the verbose line
    // above reports it.
    if (url == null)
    {
      return;
    }

    // A jar: URL's file part is "file:...!/path", which is not an existing File, so jar packages
    // fall to the else branch.
    File directory;
    try
    {
      directory = new File(new URI(url.toString()).getSchemeSpecificPart());
    }
    catch (URISyntaxException usex)
    {
      directory = new File(url.getFile());
    }
    if (directory.exists())
    {
      // Get the list of the files contained in the package
      File[] files = directory.listFiles();

      for (int i = 0; i < files.length; i++)
      {
        // we are only interested in .class files
        File file =  files[i];
        String fileName = file.getName();
        if (fileName.endsWith(".class"))
        {
          // removes the .class extension
          String subclassName = fileName.substring(0, fileName.length() - 6);
          try
          {
            // Try to load the given subclass under scope
            Class subclass = Class.forName(pckgName + "." + subclassName);
            if (superclass.isAssignableFrom(subclass))
            {
              printCheckVerbose("Subclass/implementation found: " + 
                                subclassName);

              extractPublicIntFields(subclass, mapping);
            }
          }
          catch (ClassNotFoundException cnfex)
          {
            // swallow silently
          }
          catch (InstantiationException iex)
          {
            // swallow silently
          }
          catch (IllegalAccessException iaex)
          {
            // swallow silently
          }
          catch (NoClassDefFoundError ncdfe)
          {
            printDontCheckVerbose(
              "Class [" + pckgName + "." + subclassName + "]" +
              "can't be instantiated. \n" +
              "Most probably the constructor of this class " +
              "uses the classes that are not in the " +
              "classpath." +
              "If you want to scan this class you should " +
              "fix the classpath.\n" +
              "Exception: " + ncdfe.toString());
          }
        }
        else if (file.isDirectory())
        {
          // If we got to a subdirectory
          findPublicIntFields(pckgName + "." + fileName, superclass, mapping);
        }
      }
    }
    else
    {
      try
      {
        // connect this package inside a jar file
        JarURLConnection conn = (JarURLConnection) url.openConnection();
        String starts = conn.getEntryName();
        JarFile jfile = conn.getJarFile();
        Enumeration e = jfile.entries();
        while (e.hasMoreElements())
        {
          ZipEntry entry = (ZipEntry)e.nextElement();
          String entryName = entry.getName();
          // Keeps only classes directly in the package. For starts "network365/agora/api" (20
          // characters), "network365/agora/api/Foo.class" has its last '/' at index 20 and passes,
          // while "network365/agora/api/x/Foo.class" (last '/' at 22) fails.
          if (entryName.startsWith(starts)
              && entryName.lastIndexOf('/') <= starts.length()
              && entryName.endsWith(".class"))
          {
            // removes the .class extension
            String subclassName = entryName.substring(0, 
                                                entryName.length() - 6);
            if (subclassName.startsWith("/"))
              subclassName = subclassName.substring(1);
            // "network365/agora/api/Foo" becomes the class name "network365.agora.api.Foo".
            subclassName = subclassName.replace('/', '.');
            try
            {
              // Try to load the given subclass under scope
              Class subclass = Class.forName(subclassName);
              if (superclass.isAssignableFrom(subclass))
              {
                printCheckVerbose("Subclass/implementation found: " +
                                  subclassName.substring(
                                   subclassName.lastIndexOf('.') + 1));

                extractPublicIntFields(subclass, mapping);
              }
            }
            catch (ClassNotFoundException cnfex)
            {
              // swallow silently
            }
            catch (InstantiationException iex)
            {
              // swallow silently
            }
            catch (IllegalAccessException iaex)
            {
              // swallow silently
            }
            catch (NoClassDefFoundError ncdfe)
            {
              printDontCheckVerbose(
                "Class [" + pckgName + "." + subclassName + "]" +
                "can't be instantiated. \n" +
                "Most probably the constructor of this " +
                "class uses the classes that are not " +
                "in the classpath." +
                "If you want to scan this class you " +
                "should fix the classpath.\n" +
                "Exception: " + ncdfe.toString());
            }
          }
          else
          {
            if (entry.isDirectory())
            {
              // if we got to a subdirectory
              findPublicIntFields(pckgName + "." + entryName, superclass,
                                  mapping);
            }
          }
        }
      }
      catch (IOException ioex)
      {
        printDontCheckVerbose(ioex.toString());
      }
    }
  } // end of findPublicIntFields


  /**
   * Given a subclass of the <code>PropertyDefinitions</code> interface
   * object, extracts the int fields declared by that subclass and stores
   * <code>[ subclass field name : field value ]</code> pairs
   * to the properties object mapping. If mapping already contains
   * a value, an Error is thrown.
   */
  private static final void extractPublicIntFields(Class subclass,
    Properties mapping) 
    throws ClassNotFoundException, InstantiationException,
    IllegalAccessException, IllegalArgumentException
  {
    // An instance is needed to read non-static fields. This needs an accessible no-argument
    // constructor. An interface or abstract class, including the superclass itself when it sits in
    // the scanned package, throws InstantiationException, and the caller swallows it.
    Object subclassObject = subclass.newInstance();
    printCheckVerbose("[Name : Value] pairs for the public int fields in " + 
                      "the package: ");
    Field[] fields = subclass.getDeclaredFields();
    int fieldsLength = fields.length;

    // Classes with no declared fields add nothing to the mapping.
    if (fieldsLength == 0)
    {
      printCheckVerbose("Not found.");
      return;
    }

    for (int j = 0; j < fieldsLength; j++)
    {
      // fields that can't be read as accessible ints are skipped
      try
      {
        String fieldName = fields[j].getName();
        // getInt widens byte, short and char, and throws IllegalArgumentException for long,
        // boolean and object fields. Fields this class may not access throw
        // IllegalAccessException. Both cases are skipped by the catches below.
        String fieldValue = Integer.toString(fields[j].getInt(subclassObject));
        // The check spans every class and package scanned so far, because one mapping is shared.
        // The Error escapes every catch in this class, so the run stops and no file is written. A
        // name seen twice keeps the later value.
        if (mapping.containsValue(fieldValue))
        {
          throw new Error(
            "Duplicated tag found: " + fieldName + " : " + fieldValue);
        }
        mapping.put(fieldName, fieldValue);
        printCheckVerbose(fieldName + " : " + fieldValue);
      }
      catch (IllegalArgumentException iae)
      {
        // swallow silently
      }
      catch(IllegalAccessException iacce)
      {
        // swallow silently
      }
    }
  } // end of extractPublicIntFields


  /**
   * If -q (quiet) was not set for the class, the method prints the
   * given <code>String</code> to System.out. Otherwise nothing is printed.
   */
  public static void printCheckVerbose(String line)
  {
    // The flag is a static boolean that is false until main sets it, so calls made without main
    // print nothing here.
    if (verboseModeArg)
    {
      System.out.println(line);
    }
  }


  /**
   * Prints the given line to System.out. Doesn't check whether or not
   * the -q (quiet) switch was set.
   */
  public static void printDontCheckVerbose(String line)
  {
    System.out.println(line);
  }
}
