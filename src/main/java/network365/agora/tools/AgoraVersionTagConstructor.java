/*
 * Rewrites the integer version constants in a Java source file and records a matching release tag
 * in a properties file. main reads the whole source into the static fileContents and pulls the
 * four values out with getValueOfField. It then raises the requested field, resets the lower ones,
 * writes each value back with setValueOfField and saves the file. Last, it stores the tag under
 * the key cvstag. Both helpers work only on fileContents, so the file must be loaded before either
 * is called.
 */
package network365.agora.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * Increments version fields in a Java version file and stores the resulting tag in a properties file.
 *
 */
public class AgoraVersionTagConstructor {
    /**
     * Each marker is matched literally, so the version file must use exactly this modifier order
     * and spacing; the value is the text between the next '=' and the following ';'.
     */
    private static final String VERSION_MAJOR = "protected static int VERSION_MAJOR";
    private static final String VERSION_MINOR = "protected static int VERSION_MINOR";
    private static final String BUILD_NUMBER = "protected static int BUILD_NUMBER";
    private static final String BRANCH_BUILD_NUMBER = "protected static int BRANCH_BUILD_NUMBER";
    private static final String EQUALS = "=";
    private static final String SEMICOLON = ";";

    /**
     * Whole text of the version file, shared by main and both helpers; setValueOfField replaces it
     * with an edited copy on each call.
     */
    protected static String fileContents;

    /**
     * Finds the first occurrence of the marker, then the first '=' after it and the first ';'
     * after that, and parses the trimmed text between them, so 'BUILD_NUMBER = 7;' yields 7. A
     * missing piece or non-numeric text raises IllegalArgumentException.
     */
    protected static int getValueOfField(String field) {
        int index = fileContents.indexOf(field);
        if (index == -1)
            throw new IllegalArgumentException("Invalid version file");
        int indexEquals = fileContents.indexOf(EQUALS, index);
        if (indexEquals == -1)
            throw new IllegalArgumentException("Invalid version file");
        int indexSemicolon = fileContents.indexOf(SEMICOLON, indexEquals);
        if (indexSemicolon == -1)
            throw new IllegalArgumentException("Invalid version file");
        try {
            return Integer.parseInt(fileContents.substring(indexEquals + 1, indexSemicolon).trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid version number");
        }
    }

    /**
     * Locates the value the same way as getValueOfField and splices in one space and the new
     * number, so 'BUILD_NUMBER =7 ;' becomes 'BUILD_NUMBER = 8;' with the rest of fileContents
     * kept.
     */
    protected static void setValueOfField(String field, int value) {
        int index = fileContents.indexOf(field);
        if (index == -1)
            throw new IllegalArgumentException("Invalid version file");
        int indexEquals = fileContents.indexOf(EQUALS, index);
        if (indexEquals == -1)
            throw new IllegalArgumentException("Invalid version file");
        int indexSemicolon = fileContents.indexOf(SEMICOLON, indexEquals);
        if (indexSemicolon == -1)
            throw new IllegalArgumentException("Invalid version file");
        fileContents = new StringBuffer(fileContents.substring(0, indexEquals + 1)).append(' ').append(value).append(fileContents.substring(indexSemicolon)).toString();
    }

    public static void main(String[] args) {
        // Exactly three arguments are required, so each run raises a single field; anything else
        // prints usage and exits with -1.
        if (args.length != 3) {
            System.out.println("AgoraVersionTagConstructor\nArguments:\n    <JAVA version file>\n    <Ant properties file>\n    <Field to increment>\nwhere <Field to increment> is one of\n    <VERSION_MAJOR|VERSION_MINOR|BUILD_NUMBER|BRANCH_BUILD_NUMBER>");
            System.exit(-1);
        }
        try {
            // Get the name of the version file and the name of the version field to change.
            String filename = args[0];
            String tagFilename = args[1];
            String[] fields = new String[args.length - 2];
            System.arraycopy(args, 2, fields, 0, args.length - 2);

            // Load up the version file.
            File file = new File(filename);
            FileReader fileReader = new FileReader(file);
            // The buffer is sized from the file's byte length and filled until it is full or read
            // stops returning characters; only the characters actually read go into fileContents.
            char[] fileContentChars = new char[(int) file.length()];
            int length = 0;
            int count;
            while (length < fileContentChars.length && (count = fileReader.read(fileContentChars, length, fileContentChars.length - length)) > 0)
                length += count;
            fileContents = new String(fileContentChars, 0, length);
            fileReader.close();

            // Read the current field values.
            int versionMajor = getValueOfField(VERSION_MAJOR);
            int versionMinor = getValueOfField(VERSION_MINOR);
            int buildNumber = getValueOfField(BUILD_NUMBER);
            int branchBuildNumber = getValueOfField(BRANCH_BUILD_NUMBER);

            // Increment the requested field and reset any lower version fields.
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].equals("VERSION_MAJOR")) {
                    versionMajor++;
                    versionMinor = 0;
                    buildNumber = 1;
                    branchBuildNumber = 0;
                } else if (fields[i].equals("VERSION_MINOR")) {
                    versionMinor++;
                    buildNumber = 1;
                    branchBuildNumber = 0;
                } else if (fields[i].equals("BUILD_NUMBER")) {
                    buildNumber++;
                    branchBuildNumber = 0;
                } else if (fields[i].equals("BRANCH_BUILD_NUMBER")) {
                    branchBuildNumber++;
                } else {
                    throw new IllegalArgumentException("No field found: " + fields[i]);
                }
            }

            // Store the changes back to the version file.
            setValueOfField(VERSION_MAJOR, versionMajor);
            setValueOfField(VERSION_MINOR, versionMinor);
            setValueOfField(BUILD_NUMBER, buildNumber);
            setValueOfField(BRANCH_BUILD_NUMBER, branchBuildNumber);

            // Write the data
            FileWriter fileWriter = new FileWriter(file);
            // The version file is overwritten before the tag file is written, so a failure while
            // storing the tag leaves the new numbers in place.
            fileWriter.write(fileContents.toCharArray());
            fileWriter.flush();
            fileWriter.close();

            // Construct the tag.
            String prefix = "R";
            String delimiter = "-";
            String suffix = "";
            String tag;

            if (branchBuildNumber > 0) tag = prefix + versionMajor + delimiter + versionMinor + delimiter + buildNumber + delimiter + branchBuildNumber + suffix;
            else tag = prefix + versionMajor + delimiter + versionMinor + delimiter + buildNumber + suffix;

            // Report the tag to stdout.
            System.out.println("Tag constructed: " + tag);

            // Place the tag in the properties file.
            Properties tagProps = new Properties();
            // Properties.store writes the cvstag entry with the given comment and a timestamp
            // header, replacing any earlier contents of the file.
            tagProps.setProperty("cvstag", tag);
            FileOutputStream tagOut = new FileOutputStream(tagFilename);
            try {
                tagProps.store(tagOut, "TagName to tag the build by");
            } finally {
                tagOut.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.exit(-1);
        }
    }
}
