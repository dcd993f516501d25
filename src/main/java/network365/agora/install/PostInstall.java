/*
 * Command-line install step that checks the home directory named by a system property, together
 * with its lib and conf subdirectories, are readable and writable. It then builds a JAR in lib by
 * calling JarUtils.makeJarSubset with a source JAR and the entry names listed in a conf file. The
 * source JAR path comes from a property in an optional properties file given as the single
 * argument, or otherwise from a line typed on standard input. Failures end the JVM through
 * System.exit(-1), in most cases after printing a message, so each step runs only if the one
 * before it succeeded.
 */
package network365.agora.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import network365.agora.tools.JarUtils;

public class PostInstall
{
   /**
    * Location of installation directories.
    */
   private static File agoraHome;
   /**
    * Set by main before makeWeblogicJmxPatch reads them.
    */
   private static File agoraLib;
   private static File agoraConf;

   /**
    * Location of properties file (optional).
    */
   private static String propsFile;

   /**
    * Property set (optional).
    */
   private static Properties props;

   /**
    * Property names.
    */
   private static String JMXPATCH_WEBLOGIC_JAR_PATH = "jmxpatch.weblogic.jar.path";

   /**
    * File names.
    */
   private static String WEBLOGIC_JMX_ENTRIES = "jmxentries.conf";
   private static String WEBLOGIC_JMX_PATCH   = "weblogicjmx.jar";

   private static void makeWeblogicJmxPatch()
   {
      // get path to weblogic.jar
      String weblogicPath = null;
      // props is non-null only when main loaded a properties file; otherwise the path is read from
      // the console.
      if (props != null)
      {
         weblogicPath = props.getProperty(JMXPATCH_WEBLOGIC_JAR_PATH);
         if (weblogicPath == null)
         {
            System.out.println(new StringBuffer(128)
               .append("Missing setting [")
               .append(JMXPATCH_WEBLOGIC_JAR_PATH)
               .append("] in properties file [")
               .append(propsFile)
               .append("]")
            .toString());
            System.exit(-1);
         }
      }
      else
      {
         BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
         System.out.println("Input the path to weblogic.jar: ");
         try
         {
            // readLine returns null at end of input; checkFile then rejects null, so the run stops
            // with the access error.
            weblogicPath = reader.readLine();
         }
         catch (IOException ioe)
         {
            System.exit(-1);
         }
      }

      // check it
      if (!checkFile(weblogicPath))
      {
         System.out.println(new StringBuffer(128)
            .append("Cannot access weblogic JAR file [")
            .append(weblogicPath)
            .append("]")
         .toString());
         System.exit(-1);
      }

      // get entries
      try
      {
         // read entries
         File entryFile = new File(agoraConf, WEBLOGIC_JMX_ENTRIES);
         ArrayList entryList = new ArrayList();
         BufferedReader reader = new BufferedReader(new FileReader(entryFile));
         try
         {
            String line;
            while ((line = reader.readLine()) != null)
            {
               // trim
               line = line.trim();
               // Lines that are blank or start with '#' after trimming are skipped, and each other
               // line becomes one entry name.
               if (line.length() == 0 || line.startsWith("#")) continue;

               entryList.add(line.trim());
            }
         }
         finally
         {
            reader.close();
         }

         // convert to array
         String[] entries = new String[entryList.size()];
         entries = (String[])entryList.toArray(entries);

         // jar it up
         File weblogicJar = new File(weblogicPath);
         File jmxPatchJar = new File(agoraLib, WEBLOGIC_JMX_PATCH);
         // The target file is fixed as the configured patch JAR name inside the lib directory.
         JarUtils.makeJarSubset(weblogicJar, entries, jmxPatchJar);

         // done!
         System.out.println(new StringBuffer(128)
            .append("Weblogic JMX patch library created successfully [")
            .append(jmxPatchJar.getPath())
            .append("]")
         .toString());
      }
      catch (IOException ioe)
      {
         System.out.println(new StringBuffer(128)
            .append("Unexpected error generating patch JAR. Error: ")
            .append(ioe.toString())
         .toString());
         System.exit(-1);
      }
   }

   private static boolean checkFile(String name)
   {
      if (name != null)
      {
         File file = new File(name);
         // The path must exist, be a regular file and be readable, so a directory path is
         // rejected.
         return (file.exists() && file.isFile() && file.canRead());
      }

      return false;
   }

   public static void main(String[] args)
   {
      // get installation paths
      agoraHome = new File(System.getProperty("mdp.home"));
      if (!agoraHome.isDirectory() || !agoraHome.canRead() || !agoraHome.canWrite())
      {
         System.out.println("Cannot access Valista MDP home directory.");
         System.exit(-1);
      }
      agoraLib = new File(agoraHome, "lib");
      if (!agoraLib.isDirectory() || !agoraLib.canRead() || !agoraLib.canWrite())
      {
         System.out.println("Cannot access Valista MDP lib directory.");
         System.exit(-1);
      }
      agoraConf = new File(agoraHome, "conf");
      if (!agoraConf.isDirectory() || !agoraConf.canRead() || !agoraConf.canWrite())
      {
         System.out.println("Cannot access Valista MDP conf directory.");
         System.exit(-1);
      }

      // No arguments means the path is prompted for, one argument names a properties file, and
      // more than one prints the usage and exits.
      if (args.length == 1)
      {
         // got a properties file
         props = new Properties();
         try
         {
            // Stored before the file is opened so that a later missing-setting message can name
            // the file.
            propsFile = args[0];
            FileInputStream in = new FileInputStream(args[0]);
            try
            {
               props.load(in);
            }
            finally
            {
               in.close();
            }
         }
         catch (IOException ioe)
         {
            System.out.println(new StringBuffer(128)
               .append("Failed to load properties file [")
               .append(args[0])
               .append("]. Error: ")
               .append(ioe.toString()));
            System.exit(-1);
         }
      }
      else if (args.length > 1)
      {
         // bad number of arguments
         System.out.println("Usage: PostInstall [<properties-file>]");
         System.exit(-1);
      }

      // generate weblogic JMX patch
      makeWeblogicJmxPatch();
   }
}
