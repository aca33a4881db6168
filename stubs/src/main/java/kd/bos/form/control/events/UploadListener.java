// Stand-in for the host platform's attachment upload listener (no upload is raised by the stand-in).
package kd.bos.form.control.events;

public interface UploadListener {
}
