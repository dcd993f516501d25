/*
 * Rebuilds a Content-Type value so that its boundary parameter is copied from a second
 * Content-Type value. getDsnContentType uses this to give a fixed delivery-status report type the
 * boundary of an existing multipart value.
 */
package network365.agora.connector.smtp;

import java.util.StringTokenizer;

import network365.agora.server.EventLogContext;

class ContentTypeResolver {

    private static final EventLogContext log =
    new EventLogContext ("SMTP ContentTypeResolver");

    String resolveContentType (String contentTypeOld, String contentTypeNew) {

        String resolvedContentType = contentTypeOld;
        // With no second value the old one is returned untouched; otherwise it is rebuilt even if
        // no boundary is found.
        if (contentTypeNew != null) {
            resolvedContentType =
                replaceBoundaryString(contentTypeOld,
                                      getBoundary(contentTypeNew));
        }
        return(resolvedContentType);
    }

    String getDsnContentType(String cType) {
        log.debug("getDsnContentType(): " + cType);
        String resultContentType =
            "multipart/report; report-type=delivery-status; boundary=abc";

        // Example: for cType "multipart/mixed; boundary=XYZ", the token " boundary=abc" is
        // replaced by " boundary=XYZ", giving "multipart/report; report-type=delivery-status;
        // boundary=XYZ".
        return(resolveContentType(resultContentType, cType));
    }

    private String getBoundary(String cType) {

        String boundary = null;

        StringTokenizer tokenizer = new StringTokenizer(cType, ";");
        while (tokenizer.hasMoreTokens()) {
            String element = tokenizer.nextToken();
            // Matching ignores case and surrounding spaces, but the raw token, leading space
            // included, is returned so it can be spliced back in unchanged.
            if (element.toLowerCase().trim().startsWith("boundary")) {
                boundary = element;
                break;
            }
        }

        log.debug("getBoundary(" + cType + "): " + boundary);

        return(boundary);
    }

    private String replaceBoundaryString(String cType, String boundary) {

        String result = null;

        StringBuffer strBuff = new StringBuffer();
        StringTokenizer strTok = new StringTokenizer(cType, ";");
        String current;

        while (strTok.hasMoreTokens()) {
            current = strTok.nextToken();
            // With a null boundary every token is kept, though empty segments between semicolons
            // disappear because StringTokenizer skips them.
            if (boundary != null && current.toLowerCase().trim().startsWith("boundary")) {
                current = boundary;
            }
            strBuff.append(current).append(";");
        }
        result = strBuff.toString();
        // A semicolon is appended after every token, so the last one is removed to restore the
        // original separator layout.
        if (result.endsWith(";")) {
            result = result.substring(0, result.length() - 1);
        }

        log.debug("replaceBoundaryString():");
        log.debug("cType = " + cType);
        log.debug("boundary = " + boundary);
        log.debug("result = " + result);

        return(result);
    }
}
