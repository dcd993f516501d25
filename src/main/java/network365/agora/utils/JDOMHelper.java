package network365.agora.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The JDOMHelper class provides a number of utility functions that help with
 * managing JDOM data.
 */
public final class JDOMHelper {
    /**
     * The default comments to be placed at the head of generated files to
     * indicate that a file should not be edited.
     */
    public static final String[] GENERATED_FILE_COMMENTS = {
        "***************************************************************************",
        "                 THIS IS AN AUTOMATICALLY GENERATED FILE",
        "            PLEASE DO NOT EDIT BY HAND OR CHANGES MAY BE LOST!",
        "***************************************************************************"
    };

    /**
     * The size of the buffer used to bufferize the streams.
     * Default is 2048.
     */
    private static int STREAM_BUFFER_SIZE = 2048;

    /**
     * The default line separator.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Private constructor to prevent instantiation.
     */
    private JDOMHelper() {
    }

    /**
     * Generates a comment element from the list of strings passed.  A null
     * entry is replaced by the current generation date.
     * 
     * @param comments The comments to be concatenated.
     * 
     * @return The resulting comment element.
     */
    public static Comment makeComment(String[] comments) {
        StringBuffer sb = new StringBuffer(512);

        sb.append(LINE_SEPARATOR);

        for (int i = 0; i < comments.length; i++) {
            sb.append("  ");

            if (comments[i] != null) {
                sb.append(comments[i]);
            } else {
                sb.append("Generated on: ");
                sb.append(new Date().toString());
            }

            sb.append(LINE_SEPARATOR);
        }

        return new Comment(sb.toString());
    }

    /**
     * Loads the JDOM tree from the given stream.  The stream is buffered if
     * needed.
     * 
     * @param is The stream to read.
     * 
     * @return The root element of the loaded tree.
     */
    public static Element load(InputStream is) throws JDOMException {
        if (!(is instanceof BufferedInputStream)) {
            is = new BufferedInputStream(is, STREAM_BUFFER_SIZE);
        }

        SAXBuilder saxBuilder = new SAXBuilder();
        Document doc = saxBuilder.build(is);
        Element element = doc.getRootElement();

        return element;
    }

    /**
     * Load a JDOM tree from a file.
     * 
     * @param file The file containing the tree to be loaded.
     * 
     * @return The root element of the loaded tree.
     * 
     * @exception JDOMException Thrown if the file couldn't be found or read.
     */
    public static Element load(File file) throws JDOMException {
        try {
            return load(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new JDOMException("The file " + file.toString() + " could not be found");
        }
    }

    /**
     * Saves a JDOM Element, together with comments to an output stream.
     * This method buffers the output stream if needed and closes it when
     * done.
     * 
     * @param element The root element to output.
     * @param comments The comments to place before the root element.
     * @param os The output stream to output to.
     */
    public static void save(Element element, String[] comments, OutputStream os) throws IOException {
        Document document;

        if (comments != null) {
            // Construct the element list in the form of [comments, element]
            List list = new ArrayList();
            list.add(makeComment(comments));
            list.add(element);

            // Create the document from the list
            document = new Document(list);
        } else { //  no comments
            document = new Document(element);
        }

        XMLOutputter outputter = new XMLOutputter("  ", true); // indenting
        outputter.setLineSeparator(LINE_SEPARATOR);

        if (!(os instanceof BufferedOutputStream)) {
            os = new BufferedOutputStream(os, STREAM_BUFFER_SIZE);
        }

        try {
            outputter.output(document, os);
            os.flush();
            os.close();
            os = null;
        } catch (IOException e) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    // Ignore
                }

                os = null;
            }

            throw e;
        }
    }

    /**
     * Saves a JDOM Element, together with comments to a file.
     * 
     * @param element The root element to output.
     * @param comments The comments to place before the root element.
     * @param file The file to output to.
     * 
     * @exception IOException Thrown if there was an I/O problem writing to the file.
     */
    public static void save(Element element, String[] comments, File file) throws IOException {
        save(element, comments, new FileOutputStream(file));
    }

    /**
     * Saves a JDOM Element to a file.
     * 
     * @param element The root element to output.
     * @param file The file to output to.
     * 
     * @exception IOException Thrown if there was an I/O problem writing to the file.
     */
    public static void save(Element element, File file) throws IOException {
        save(element, null, new FileOutputStream(file));
    }
}
