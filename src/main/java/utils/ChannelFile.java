/*
 * Finds the zip end-of-central-directory record by scanning backwards from the end of the file and
 * returns that record's comment bytes. Props then parses those bytes as Java properties. The
 * caller owns the RandomAccessFile, and this method moves its file pointer.
 */
package utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Properties;

/**
 * Reads the channel properties that are written into the zip comment of the installed package.
 */
public class ChannelFile {
    private static final int END_RECORD_SIZE = 22;

    /**
     * The comment of the zip's end-of-central-directory record, or null when there is none.
     */
    public static byte[] readComment(RandomAccessFile file) throws IOException {
        // The record is 22 bytes plus a comment of at most 0xFFFF bytes, so only that tail can
        // hold it; a shorter file is read whole.
        int size = (int) Math.min(file.length(), END_RECORD_SIZE + 0xFFFF);
        byte[] tail = new byte[size];
        file.seek(file.length() - size);
        file.readFully(tail);
        // A file shorter than 22 bytes skips the loop and yields null. A match needs the PK 5 6
        // signature and a comment length that ends exactly at the end of the file, which rejects
        // signature bytes that happen to lie inside a comment.
        for (int i = size - END_RECORD_SIZE; i >= 0; i--) {
            // Little-endian 16-bit length taken from offsets 20 and 21 of the candidate record;
            // for example, bytes 0x10 and 0x00 give 16.
            int commentLength = (tail[i + 20] & 0xFF) | (tail[i + 21] & 0xFF) << 8;
            if (tail[i] == 'P' && tail[i + 1] == 'K' && tail[i + 2] == 5 && tail[i + 3] == 6
                    && i + END_RECORD_SIZE + commentLength == size) {
                // An empty comment returns null, just as a missing record does.
                return commentLength == 0 ? null : Arrays.copyOfRange(tail, i + END_RECORD_SIZE, size);
            }
        }
        return null;
    }

    public static class Props {
        public Properties properties = new Properties();

        /**
         * Reads key=value lines.
         */
        public void load(byte[] bytes) throws IOException {
            properties.load(new ByteArrayInputStream(bytes));
        }
    }
}
