// Stand-in for the host platform's link-set item of a conversion rule (a type only: the module
// passes and returns it without reading it).
package kd.bos.entity;

public class LinkSetItemElement {
}
