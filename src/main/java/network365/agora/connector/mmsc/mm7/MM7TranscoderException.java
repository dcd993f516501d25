/*
 * Signals a transcoding failure and may carry an MM7 ErrorCode; getErrorCode returns null when the
 * message-only constructor was used.
 */
package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.mm7.ErrorCode;

/**
 * MM7 exception thrown for transcoding problems.
 *
 */

public class MM7TranscoderException extends MM7Exception {

    ErrorCode code = null;

    public MM7TranscoderException(String message) {
        super(message);
    }

    public MM7TranscoderException(String message, ErrorCode code) {
        super(message);
        this.code = code;
    }

    public ErrorCode getErrorCode() {

        return code;
    }

}
