package nz.co.jsalibrary.android.event.events;

/**
 * Replacement of the jsalibrary helper (no registry serves it): names a changed property and
 * carries its value (may be null).
 */
public class JSAPropertyChangeEvent {
    private final String mPropertyName;
    private final Object mValue;

    public JSAPropertyChangeEvent(String propertyName, Object value) {
        mPropertyName = propertyName;
        mValue = value;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "JSAPropertyChangeEvent{" + mPropertyName + ", " + mValue + "}";
    }
}
