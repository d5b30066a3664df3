package b.b.c.z;

import com.drew.metadata.photoshop.Knot;

import java.util.ArrayList;

/**
 * A named list of items kept in insertion order; b() hands out the backing list itself, not a
 * copy.
 */
public class k {
    private final String b;
    private final ArrayList<Knot> a;

    public void a(Knot item) {
        this.a.add(item);
    }

    public Iterable<Knot> b() {
        return this.a;
    }

    public String c() {
        return this.b;
    }

    public int d() {
        return this.a.size();
    }

    public k(String name) {
        this.b = name;
        this.a = new ArrayList<>();
    }

    public k() {
        this("");
    }
}
