package b.b.c.z;

import com.drew.metadata.TagDescriptor;

/**
 * The descriptor of the PSD header directory {@link i}; its tags are described by the base class.
 */
public class h extends TagDescriptor<i> {
    public h(i directory) {
        super(directory);
    }
}
