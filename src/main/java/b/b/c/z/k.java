package b.b.c.z;

import java.util.ArrayList;

/**
 * A named list of items kept in insertion order; b() hands out the backing list itself, not a
 * copy.
 */
public class k {
    private final String b;
    private final ArrayList<c> a;

    public void a(c item) {
        this.a.add(item);
    }

    public Iterable<c> b() {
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
