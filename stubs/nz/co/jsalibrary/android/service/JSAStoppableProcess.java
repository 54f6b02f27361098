package nz.co.jsalibrary.android.service;

/**
 * Replacement of the jsalibrary helper (no registry serves it): the running process a background
 * job is given, to check whether it has been stopped.
 */
public interface JSAStoppableProcess {
    boolean isStopped();
}
