package b.b.c.z;

import com.drew.metadata.Directory;

import java.util.HashMap;

public class i extends Directory {
    /**
     * Keys 1 to 5 match the tag ids j writes with setInt(); every instance shares this one map.
     */
    protected static final HashMap<Integer, String> tagNameMap;

    @Override
    public String getName() {
        return "PSD Header";
    }

    @Override
    protected HashMap<Integer, String> getTagNameMap() {
        return tagNameMap;
    }

    public i() {
        this.setDescriptor(new h(this));
    }

    static {
        HashMap<Integer, String> names = new HashMap<>();
        names.put(1, "Channel Count");
        names.put(2, "Image Height");
        names.put(3, "Image Width");
        names.put(4, "Bits Per Channel");
        names.put(5, "Color Mode");
        tagNameMap = names;
    }
}
