package b.b.c.z;

import b.b.c.n.n;

import java.io.IOException;
import java.util.Set;

public class g extends n {
    public g(b.b.c.e metadata, b.b.c.b_2 directory) {
        super(metadata, directory);
    }

    @Override
    public boolean u(int tagOffset, Set<Integer> processedOffsets, int baseOffset, b.b.b.k reader, int tagId, int byteCount) throws IOException {
        if (tagId != 700) {
            switch (tagId) {
                case 34377:
                    byte[] resourceBytes = reader.c(tagOffset, byteCount);
                    (new f()).c(new b.b.b.n(resourceBytes), byteCount, d);
                    return true;
                case 34675:
                    byte[] profileBytes = reader.c(tagOffset, byteCount);
                    (new b.b.c.q.c()).c(new b.b.b.b_2(profileBytes), d);
                    return true;
                default:
                    return super.u(tagOffset, processedOffsets, baseOffset, reader, tagId, byteCount);
            }
        } else {
            (new b.b.c.e0.c()).f(reader.c(tagOffset, byteCount), d);
            return true;
        }
    }
}
