/*
 * Stand-in for the data-binding library's android.databinding.DataBinderMapper, which no registry
 * serves: only the member the app calls. A mapper lists the mappers of the libraries it depends on.
 */
package android.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
