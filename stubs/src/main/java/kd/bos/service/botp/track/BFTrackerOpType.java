// Stand-in for the host platform's BOTP tracker operation types.
package kd.bos.service.botp.track;

public enum BFTrackerOpType {
    Save
}
