package nz.co.jsalibrary.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Replacement of the jsalibrary helper (no registry serves it): an ArrayAdapter over the caller's
 * own list (the same instance, so changes to it show after notifyDataSetChanged). Each row is
 * inflated from the layout once, gets one wrapper of the given class (kept in the row's tag) and
 * is filled by updateRow.
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> {
    private final Class<W> mWrapperClass;
    private final int mLayoutResId;

    public JSACustomArrayAdapter(Class<W> wrapperClass, Context context, int layoutResId, List<T> items) {
        super(context, layoutResId, items);
        mWrapperClass = wrapperClass;
        mLayoutResId = layoutResId;
    }

    protected abstract void updateRow(W rowWrapper, T item);

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        W wrapper;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mLayoutResId, parent, false);
            try {
                wrapper = mWrapperClass.getConstructor(View.class).newInstance(row);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create row wrapper " + mWrapperClass.getName(), e);
            }
            row.setTag(wrapper);
        } else {
            wrapper = (W) row.getTag();
        }
        updateRow(wrapper, getItem(position));
        return row;
    }
}
