package jp.co.belbefen.mx_03;

import android.databinding.c;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends android.databinding.c {
    private static final SparseIntArray layoutIds;

    static {
        // Only activity_camera is registered, under id 1; a() adds the library's own mapper
        // alongside.
        layoutIds = new SparseIntArray(1);
        layoutIds.put(R.layout.activity_camera, 1);
    }

    @Override
    public List<c> a() {
        ArrayList<c> result = new ArrayList<c>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
