package network365.agora.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Class to assist in creating subsets of jar files.
 */
public class JarUtils {

  /**
   * Create a new jar file containing a sub-set of the files from an existing jar.
   *
   * @param originalJar
   *          the original jar file
   * @param entries
   *          the array of entries to copy
   * @param subsetJar
   *          the destination file to copy the sub-set to
   * @throws IOException
   *           if an I/O error occurs
   */
  public static void makeJarSubset(
      File originalJar, String[] entries, File subsetJar)
      throws IOException {
    // Names not found in the original jar are skipped. Entries are written in the order given,
    // reusing the original JarEntry and its metadata.
    try (JarFile inputJar = new JarFile(originalJar);
        JarOutputStream outputJar = new JarOutputStream(new FileOutputStream(subsetJar))) {
      byte[] ab = new byte[32];
      for (int i = 0; i < entries.length; i++) {
        JarEntry entry = inputJar.getJarEntry(entries[i]);
        if (entry != null) {
          outputJar.putNextEntry(entry);
          int cbEntry = (int) entry.getSize();
          // The buffer grows to the largest entry seen so far and is reused. The loop below fills it
          // until cbEntry bytes have been read.
          if (cbEntry > ab.length) ab = new byte[cbEntry];
          try (InputStream entryStream = inputJar.getInputStream(entry)) {
            for (int cb = 0; cb < cbEntry; cb += entryStream.read(ab, cb, cbEntry - cb))
              ;
          }
          outputJar.write(ab, 0, cbEntry);
        }
      }
      outputJar.close();
    }
  }
}
