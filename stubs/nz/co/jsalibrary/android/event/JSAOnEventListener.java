package nz.co.jsalibrary.android.event;

/**
 * Replacement of the jsalibrary helper (no registry serves it): a listener for dispatched events.
 */
public interface JSAOnEventListener<E> {
    void onEvent(E event);
}
