// Stand-in for the host platform's write-back event args BeforeCreateArticulationRowEventArgs (a type only: the write-back rule
// events are not fired by the stand-in).
package kd.bos.entity.botp.plugin.args;

public class BeforeCreateArticulationRowEventArgs {
}
