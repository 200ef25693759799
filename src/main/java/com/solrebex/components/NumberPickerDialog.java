/*
 * Dialog fragment showing a number picker whose title, range and start value come from arguments
 * built by newInstance. Pressing set reports the picked value through onItemClick, and pressing
 * cancel reports null, each with the pressed button as the view. The listener is held weakly, so
 * the dialog does not keep it alive.
 */
package com.solrebex.components;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.solrebex.R;
import com.solrebex.fragments.OnItemClickListener;

import java.lang.ref.WeakReference;

public class NumberPickerDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {
    private static String DIALOG_TITLE = "dialogTitle";
    private static String MIN_VALUE = "minValue";
    private static String MAX_VALUE = "maxValue";
    private static String SET_VALUE = "setValue";

    /**
     * These defaults apply only when the fragment has no arguments at all.
     */
    private static int DEFAULT_MIN_VALUE = 0;
    private static int DEFAULT_MAX_VALUE = 100;
    private static int DEFAULT_SET_VALUE = 100;

    /**
     * Weak reference: if nothing else holds the listener it can be collected, after which both
     * buttons silently do nothing.
     */
    private WeakReference<OnItemClickListener> mListener = null;

    public static NumberPickerDialog newInstance(String dialogTitle, int minNum, int maxNum,
            int setNum) {
        NumberPickerDialog fragment = new NumberPickerDialog();

        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TITLE, dialogTitle);
        bundle.putInt(MIN_VALUE, minNum);
        bundle.putInt(MAX_VALUE, maxNum);
        bundle.putInt(SET_VALUE, setNum);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.number_picker_dialog, null);

        Bundle bundle = this.getArguments();

        String dialogTitle;
        int minValue = DEFAULT_MIN_VALUE;
        int maxValue = DEFAULT_MAX_VALUE;
        int setValue = DEFAULT_SET_VALUE;
        // With arguments present, each value comes from the bundle, where a missing int key reads
        // as 0; the title and the fixed window size are applied only in this branch.
        if (bundle != null) {
            dialogTitle = bundle.getString(DIALOG_TITLE);
            minValue = bundle.getInt(MIN_VALUE);
            maxValue = bundle.getInt(MAX_VALUE);
            setValue = bundle.getInt(SET_VALUE);

            getDialog().setTitle(dialogTitle);
            int dialogWidth = getResources().getDimensionPixelSize(R.dimen.np_dialog_width);
            int dialogHeight = getResources().getDimensionPixelSize(R.dimen.np_dialog_height);
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        }

        final NumberPicker numberPicker = (NumberPicker)v.findViewById(R.id.numberPicker);
        if (numberPicker != null) {
            // Maximum is set before minimum, then the start value; e.g. newInstance(title, 1, 10,
            // 5) yields a picker from 1 to 10 starting at 5.
            numberPicker.setMaxValue(maxValue);
            numberPicker.setMinValue(minValue);
            numberPicker.setValue(setValue);

            // Wrapping is off, so scrolling stops at the ends instead of cycling from max back to
            // min.
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setOnValueChangedListener(this);
        }

        Button okButton = (Button)v.findViewById(R.id.set_button);
        // The set button is wired only when the picker exists, because its handler reads the
        // picker's value.
        if (okButton != null && numberPicker != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onItemClick(v, numberPicker.getValue());
                    }
                }
            });
        }
        Button cancelButton = (Button)v.findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mListener.get() != null) {
                        mListener.get().onItemClick(v, null);
                    }
                }
            });
        }
        return v;
    }

    /**
     * Changes are not tracked here; the value is read only when set is pressed.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    }

    public void setListener(OnItemClickListener listener) {
        this.mListener = new WeakReference<OnItemClickListener>(listener);
    }
}
