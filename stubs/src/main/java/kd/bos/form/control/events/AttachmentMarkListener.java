// Stand-in for the host platform's attachment mark listener (no mark is raised by the stand-in).
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
}
