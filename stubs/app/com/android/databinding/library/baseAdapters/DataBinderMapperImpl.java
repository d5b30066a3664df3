/*
 * Stand-in for the data-binding library's base adapters mapper, which no registry serves: a mapper
 * with no layouts and no dependencies of its own.
 */
package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
