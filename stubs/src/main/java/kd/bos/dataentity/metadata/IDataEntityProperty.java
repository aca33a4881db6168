// Stand-in for the host platform's data entity property: a field named by its key.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
