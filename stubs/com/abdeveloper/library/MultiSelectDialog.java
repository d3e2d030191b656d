// Stand-in for MultiSelectDialog (com.abdeveloper.library), written for this project.
// Its UI is made in code: an AlertDialog with a list of checkable names.
package com.abdeveloper.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class MultiSelectDialog extends DialogFragment {

    public interface SubmitCallbackListener {
        void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString);

        void onCancel();
    }

    private String title = "";
    private float titleSize = 20f;
    private String positiveText = "OK";
    private String negativeText = "Cancel";
    private int minSelectionLimit = 1;
    private ArrayList<MultiSelectModel> items = new ArrayList<>();
    private boolean[] submitted = new boolean[0]; // checks of the last submit, shown when reopened
    private boolean[] checked = new boolean[0];   // checks while the dialog is open
    private SubmitCallbackListener listener;

    public MultiSelectDialog title(String title) {
        this.title = title;
        return this;
    }

    /** Title text size in sp. */
    public MultiSelectDialog titleSize(float titleSize) {
        this.titleSize = titleSize;
        return this;
    }

    public MultiSelectDialog positiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public MultiSelectDialog negativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public MultiSelectDialog setMinSelectionLimit(int minSelectionLimit) {
        this.minSelectionLimit = minSelectionLimit;
        return this;
    }

    public MultiSelectDialog multiSelectList(ArrayList<MultiSelectModel> list) {
        items = new ArrayList<>(list);
        submitted = new boolean[items.size()];
        return this;
    }

    public MultiSelectDialog onSubmit(SubmitCallbackListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        checked = submitted.clone();

        TextView titleView = new TextView(requireContext());
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        titleView.setPadding(pad, pad, pad, pad / 2);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        titleView.setText(title);

        // The list is a plain AlertDialog multi-choice list with no search field, unlike the
        // library's dialog, which lets the user filter the names by typing.
        return new AlertDialog.Builder(requireContext())
                .setCustomTitle(titleView)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                // replaced in onStart so that too few checks keep the dialog open
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        }
    }

    /** Back key or a touch outside. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void submit() {
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                ids.add(items.get(i).id);
                names.add(items.get(i).name);
            }
        }
        if (ids.size() < minSelectionLimit) {
            Toast.makeText(requireContext(), "Please select at least " + minSelectionLimit
                    + (minSelectionLimit == 1 ? " item" : " items"), Toast.LENGTH_SHORT).show();
            return;
        }
        submitted = checked.clone();
        if (listener != null) {
            listener.onSelected(ids, names, TextUtils.join(", ", names));
        }
        dismiss();
    }
}
