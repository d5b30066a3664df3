/*
 * Extends the EXIF/TIFF tag handler so that three tags holding embedded blocks go to other readers
 * instead of the default tag path. For each of these tags, customProcessTag copies byteCount bytes
 * starting at tagOffset. It then passes them to XmpReader, PhotoshopReader or IccReader, and each
 * reader writes into the shared _metadata. Every other tag is handled by the superclass.
 */
package b.b.c.z;

import com.drew.lang.ByteArrayReader;
import com.drew.lang.RandomAccessReader;
import com.drew.lang.SequentialByteArrayReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifTiffHandler;
import com.drew.metadata.icc.IccReader;
import com.drew.metadata.photoshop.PhotoshopReader;
import com.drew.metadata.xmp.XmpReader;

import java.io.IOException;
import java.util.Set;

public class g extends ExifTiffHandler {
    public g(Metadata metadata, Directory directory) {
        super(metadata, directory);
    }

    @Override
    public boolean customProcessTag(int tagOffset, Set<Integer> processedOffsets, int baseOffset, RandomAccessReader reader, int tagId, int byteCount) throws IOException {
        // Each branch that handles a tag returns true. Only the default branch defers to the
        // superclass, and its result is passed back unchanged.
        if (tagId != ExifDirectoryBase.TAG_APPLICATION_NOTES) {
            switch (tagId) {
                case 34377:
                    // PhotoshopReader reads from a sequential reader over a copy of the tag bytes,
                    // with byteCount as the length it may consume.
                    byte[] resourceBytes = reader.getBytes(tagOffset, byteCount);
                    (new PhotoshopReader()).extract(new SequentialByteArrayReader(resourceBytes), byteCount, _metadata);
                    return true;
                case ExifDirectoryBase.TAG_INTER_COLOR_PROFILE:
                    byte[] profileBytes = reader.getBytes(tagOffset, byteCount);
                    (new IccReader()).extract(new ByteArrayReader(profileBytes), _metadata);
                    return true;
                default:
                    return super.customProcessTag(tagOffset, processedOffsets, baseOffset, reader, tagId, byteCount);
            }
        } else {
            (new XmpReader()).extract(reader.getBytes(tagOffset, byteCount), _metadata);
            return true;
        }
    }
}
