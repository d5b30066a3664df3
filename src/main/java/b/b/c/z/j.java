/*
 * Parses the fixed PSD header from a sequential reader into a new i directory, then passes the
 * section after it to PhotoshopReader. The directory is added to metadata before any read, so
 * errors recorded on it stay visible when parsing stops early.
 */
package b.b.c.z;

import com.drew.lang.SequentialReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.photoshop.PhotoshopReader;

import java.io.IOException;

public class j {
    public void a(SequentialReader reader, Metadata metadata) {
        Directory headerDirectory = new i();
        metadata.addDirectory(headerDirectory);
        try {
            int signature = reader.getInt32();
            if (signature != 943870035) {
                headerDirectory.addError("Invalid PSD file signature");
                return;
            }

            int version = reader.getUInt16();
            if (version != 1 && version != 2) {
                headerDirectory.addError("Invalid PSD file version (must be 1 or 2)");
                return;
            }

            // Skips 6 bytes between the version and the channel count. The next five reads fill
            // tags 1 to 5 in file order.
            reader.skip(6L);
            headerDirectory.setInt(1, reader.getUInt16());
            headerDirectory.setInt(2, reader.getInt32());
            headerDirectory.setInt(3, reader.getInt32());
            headerDirectory.setInt(4, reader.getUInt16());
            headerDirectory.setInt(5, reader.getUInt16());
        } catch (IOException ex) {
            headerDirectory.addError("Unable to read PSD header");
            return;
        }

        try {
            // Skips a length-prefixed block, then reads the next section's length. An IOException
            // here is ignored, and the header tags already set remain.
            reader.skip(reader.getUInt32());
            long sectionLength = reader.getUInt32();
            (new PhotoshopReader()).extract(reader, (int) sectionLength, metadata);
        } catch (IOException ex) {
        }
    }
}
