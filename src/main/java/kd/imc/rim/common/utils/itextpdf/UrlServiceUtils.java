package kd.imc.rim.common.utils.itextpdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reading of stored attachments.
 */
public class UrlServiceUtils {

    private static final Log LOGGER = LogFactory.getLog(UrlServiceUtils.class);

    /**
     * The readable content of a stream from the attachment file service. The file service stores
     * the content as it was uploaded, so there is nothing to decode and the stream is returned as
     * it is (null stays null).
     */
    public static InputStream getAttachmentDecodedStream(InputStream in) {
        return in;
    }

    /**
     * Like {@link #getAttachmentDecodedStream(InputStream)}, but when the content is already at
     * hand (fileByte not empty) it is used instead and the stored stream is closed.
     */
    public static InputStream getAttachmentDecodedStream(InputStream in, byte[] fileByte) {
        if (fileByte == null || fileByte.length == 0) {
            return getAttachmentDecodedStream(in);
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                LOGGER.info("close attachment stream failed: {}", e);
            }
        }
        return new ByteArrayInputStream(fileByte);
    }
}
