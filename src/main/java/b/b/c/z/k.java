/*
 * Holds a name and an ordered, growable list of Knot items. a() appends, b() returns the list
 * itself for iteration, and d() counts it. The no-argument constructor uses an empty name.
 */
package b.b.c.z;

import com.drew.metadata.photoshop.Knot;

import java.util.ArrayList;

public class k {
    private final String name;
    private final ArrayList<Knot> knots;

    public void a(Knot item) {
        this.knots.add(item);
    }

    public Iterable<Knot> b() {
        return this.knots;
    }

    public String c() {
        return this.name;
    }

    public int d() {
        return this.knots.size();
    }

    public k(String name) {
        this.name = name;
        this.knots = new ArrayList<>();
    }

    public k() {
        this("");
    }
}
