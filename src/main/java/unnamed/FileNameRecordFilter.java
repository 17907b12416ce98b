/*
 * Record filter that accepts a record whose data begins with a UTF string, in the form
 * DataOutputStream.writeUTF writes, equal to the given file name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

    final class FileNameRecordFilter implements RecordFilter {

        private final String fileName;

        FileNameRecordFilter(String fileName) {
            this.fileName = fileName;
        }

        public boolean matches(byte[] candidate) {
            String filename = null;
            DataInputStream in = null;
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(candidate);
                in = new DataInputStream(bytes);
                filename = in.readUTF();
            } catch (IOException e) {
            } finally {
                Utils.closeQuietly(in);
            }
            // If the record is too short or malformed, filename stays null and equals returns
            // false, so an unreadable record never matches.
            return fileName.equals(filename);
        }
    }
