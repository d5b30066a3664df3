/*
 * Stand-in for the CameraView 1.x library (com.otaliastudios.cameraview), which no registry serves
 * at the API the app uses. The camera is a device: see CameraView for where its pictures come from.
 */
package com.otaliastudios.cameraview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SizeSelectors {

    private interface Filter {
        boolean accepts(Size size);
    }

    /**
     * The sizes the filter accepts, in their order.
     */
    private static SizeSelector withFilter(final Filter filter) {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                List<Size> sizes = new ArrayList<>();
                for (Size size : source) {
                    if (filter.accepts(size)) {
                        sizes.add(size);
                    }
                }
                return sizes;
            }
        };
    }

    public static SizeSelector maxHeight(final int height) {
        return withFilter(new Filter() {
            @Override
            public boolean accepts(Size size) {
                return size.getHeight() <= height;
            }
        });
    }

    public static SizeSelector maxWidth(final int width) {
        return withFilter(new Filter() {
            @Override
            public boolean accepts(Size size) {
                return size.getWidth() <= width;
            }
        });
    }

    /**
     * All sizes, the largest area first.
     */
    public static SizeSelector biggest() {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                List<Size> sizes = new ArrayList<>(source);
                Collections.sort(sizes, new Comparator<Size>() {
                    @Override
                    public int compare(Size a, Size b) {
                        return Long.compare((long) b.getWidth() * b.getHeight(), (long) a.getWidth() * a.getHeight());
                    }
                });
                return sizes;
            }
        };
    }

    /**
     * Each selector in turn picks from what the one before it kept.
     */
    public static SizeSelector and(final SizeSelector... selectors) {
        return new SizeSelector() {
            @Override
            public List<Size> select(List<Size> source) {
                List<Size> sizes = source;
                for (SizeSelector selector : selectors) {
                    sizes = selector.select(sizes);
                }
                return sizes;
            }
        };
    }
}
