/*
 * Feeds hand-built byte buffers through the metadata-extractor classes under test and checks what
 * lands in the Metadata directories. One part covers a 34-byte header, valid or with a wrong
 * signature or version, and the other an XMP packet passed through the custom TIFF tag handler.
 * The last test checks that the generated data-binding mapper reports its single dependency.
 */
package jp.co.belbefen.mx_03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.databinding.DataBinderMapper;

import com.drew.lang.ByteArrayReader;
import com.drew.lang.SequentialByteArrayReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.photoshop.Knot;
import com.drew.metadata.xmp.XmpDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import b.b.c.z.g;
import b.b.c.z.i;
import b.b.c.z.j;
import b.b.c.z.k;

/** The PSD metadata classes b.b.c.z and the data-binding mapper. */
@RunWith(RobolectricTestRunner.class)
public class MetadataAndBindingTest {

    /**
     * Lays out 34 bytes: a 4-byte signature, a 2-byte version and 6 zero bytes, then the short 3,
     * the ints 100 and 200, the shorts 8 and 3, and two zero ints. These pass through j().a, and
     * the first i directory in the Metadata is returned.
     */
    private static i header(int signature, int version) {
        ByteBuffer psd = ByteBuffer.allocate(34);
        psd.putInt(signature).putShort((short) version).put(new byte[6]);
        psd.putShort((short) 3).putInt(100).putInt(200).putShort((short) 8).putShort((short) 3);
        psd.putInt(0).putInt(0);
        Metadata metadata = new Metadata();
        new j().a(new SequentialByteArrayReader(psd.array()), metadata);
        return metadata.getFirstDirectoryOfType(i.class);
    }

    @Test
    public void psdHeaderIsReadIntoItsDirectoryAndABadOneRecordsWhy() throws Exception {
        // With the accepted signature and version 1, the five values after the padding are
        // expected as tags 1 to 5 in write order, with tag 3 named Image Width.
        i directory = header(0x38425053, 1);
        assertFalse(directory.hasErrors());
        assertEquals(3, directory.getInt(1));
        assertEquals(100, directory.getInt(2));
        assertEquals(200, directory.getInt(3));
        assertEquals(8, directory.getInt(4));
        assertEquals(3, directory.getInt(5));
        assertEquals("Image Width", directory.getTagName(3));
        assertEquals("200", directory.getDescription(3));

        // Changing the signature's last byte must record an error and store no values, so tag 1 is
        // missing.
        i badSignature = header(0x38425054, 1);
        assertEquals("Invalid PSD file signature", badSignature.getErrors().iterator().next());
        assertFalse(badSignature.containsTag(1));
        // Version 3 is rejected with its own message, while versions 1 and 2 are the accepted
        // ones.
        i badVersion = header(0x38425053, 3);
        assertEquals("Invalid PSD file version (must be 1 or 2)", badVersion.getErrors().iterator().next());
    }

    @Test
    public void photoshopTiffTagXmpIsReadAndKnotsKeepTheirOrder() throws Exception {
        byte[] xmp = ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\" xmp:CreatorTool=\"Board\"/></rdf:RDF></x:xmpmeta>")
                .getBytes(StandardCharsets.UTF_8);
        Metadata metadata = new Metadata();
        g handler = new g(metadata, null);
        // Tag 700 is the TIFF XMP tag; the handler must claim it, and the parsed CreatorTool
        // property must reach an XmpDirectory in the same Metadata.
        assertTrue(handler.customProcessTag(0, new HashSet<>(), 0, new ByteArrayReader(xmp), 700, xmp.length));
        assertEquals("Board", metadata.getFirstDirectoryOfType(XmpDirectory.class).getXmpProperties().get("xmp:CreatorTool"));

        k knots = new k("path");
        Knot first = new Knot("first");
        Knot second = new Knot("second");
        knots.a(first);
        knots.a(second);
        // The test expects b() to return the knots in the order a() received them, compared by
        // identity, and d() to report 2.
        Iterator<Knot> order = knots.b().iterator();
        assertTrue(order.next() == first && order.next() == second);
        assertEquals(2, knots.d());
    }

    @Test
    public void dataBinderMapperDependsOnTheBaseAdaptersMapper() {
        // The generated mapper must list exactly one dependency, the base adapters' mapper.
        List<DataBinderMapper> dependencies = new DataBinderMapperImpl().collectDependencies();
        assertEquals(1, dependencies.size());
        assertTrue(dependencies.get(0) instanceof com.android.databinding.library.baseAdapters.DataBinderMapperImpl);
    }
}
