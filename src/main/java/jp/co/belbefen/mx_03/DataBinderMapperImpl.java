/*
 * Data-binding mapper for this module that registers one layout. Through collectDependencies, it
 * returns the base adapters library's mapper as well, so bindings from both can be resolved.
 */
package jp.co.belbefen.mx_03;

import android.databinding.DataBinderMapper;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray layoutIds;

    static {
        // Only activity_camera is registered, under id 1; collectDependencies() adds the library's own mapper
        // alongside.
        layoutIds = new SparseIntArray(1);
        layoutIds.put(R.layout.activity_camera, 1);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // A new list and a new dependency mapper are created on every call.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
