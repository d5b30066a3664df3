package b.b.c.z;

import b.b.b.o;

import java.io.IOException;

public class j {
    public void a(o reader, b.b.c.e metadata) {
        b.b.c.b_2 headerDirectory = new i();
        // The directory is added before reading, so any error recorded below stays attached to the
        // metadata.
        metadata.a(headerDirectory);
        try {
            int signature = reader.f();
            if (signature != 943870035) {
                headerDirectory.a("Invalid PSD file signature");
                return;
            }

            // Only versions 1 and 2 are accepted; anything else stops before any header field is
            // stored.
            int version = reader.p();
            if (version != 1 && version != 2) {
                headerDirectory.a("Invalid PSD file version (must be 1 or 2)");
                return;
            }

            reader.t(6L);
            headerDirectory.I(1, reader.p());
            headerDirectory.I(2, reader.f());
            headerDirectory.I(3, reader.f());
            headerDirectory.I(4, reader.p());
            headerDirectory.I(5, reader.p());
        } catch (IOException ex) {
            headerDirectory.a("Unable to read PSD header");
            return;
        }

        // Failures from here on are swallowed, leaving the header values already stored.
        try {
            reader.t(reader.q());
            long sectionLength = reader.q();
            (new f()).c(reader, (int) sectionLength, metadata);
        } catch (IOException ex) {
        }
    }
}
