package nz.co.jsalibrary.android.tuple;

/**
 * Replacement of the jsalibrary helper (no registry serves it): an immutable pair.
 */
public class JSATuple<A, B> {
    private final A mA;
    private final B mB;

    public JSATuple(A a, B b) {
        mA = a;
        mB = b;
    }

    public A getA() {
        return mA;
    }

    public B getB() {
        return mB;
    }
}
