// Stand-in for the base tax library's batch task: the pool runs executor(element) once per element of
// getValue().
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

public abstract class Task {

    /** The elements, one pool job each. */
    public abstract List getValue();

    public abstract Object executor(Object element);
}
