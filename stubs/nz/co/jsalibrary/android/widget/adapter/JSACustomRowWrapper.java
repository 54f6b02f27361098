package nz.co.jsalibrary.android.widget.adapter;

import android.view.View;

/**
 * Replacement of the jsalibrary helper (no registry serves it): base of the object that holds the
 * views of one list row. Subclasses need a public (View) constructor; JSACustomArrayAdapter creates
 * them by reflection.
 */
public abstract class JSACustomRowWrapper {

    public JSACustomRowWrapper(View row) {
    }
}
