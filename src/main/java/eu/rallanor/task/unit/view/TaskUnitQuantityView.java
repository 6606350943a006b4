/*
 * Layout that edits a task's transported quantity and, through a spinner backed by UnitAdapter,
 * its measurement unit. bind copies the task's values in, and getQuantity and getUnit read the
 * user's input back. Text watchers are passed through to the quantity field so that dialogs can
 * react to edits.
 */
package eu.rallanor.task.unit.view;

import android.content.Context;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.unit.TaskUnitDataSource;
import eu.rallanor.task.unit.json.TaskUnit;

import java.io.IOException;
import java.text.DecimalFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.task_unit)
public class TaskUnitQuantityView extends RelativeLayout {

    @ViewById(R.id.editText1)
    EditText mQuantity;

    @ViewById(R.id.spinner1)
    Spinner mMeasurement;

    @ViewById(R.id.textView2)
    TextView mMeasureLabel;

    /**
     * Prints at least one integer digit and exactly three decimals with the locale's decimal
     * separator and no grouping, e.g. 2.5 becomes 2.500 or 2,500.
     */
    private final DecimalFormat mFormat = new DecimalFormat("######0.000");

    @Bean
    UnitAdapter mAdapter;

    @Bean
    TaskUnitDataSource mDataSource;

    public TaskUnitQuantityView(Context context) {
        super(context);
    }

    @AfterViews
    void init() {
        mMeasurement.setAdapter(mAdapter);
    }

    public void bind(Task pTask) throws IOException {
        // A null or zero amount shows an empty field rather than 0.000.
        mQuantity.setText(pTask.unitsTransported == null || pTask.unitsTransported.compareTo(0d)==0 ? "" : mFormat.format(pTask.unitsTransported));

        TaskUnit unit = mDataSource.getById(pTask.getMeasureUnit());
        // A unit id with no stored unit leaves the spinner's selection unchanged; indexOf gives -1
        // for a unit not in the adapter.
        if (unit != null) {
            mMeasurement.setSelection(mAdapter.indexOf(unit));
        }

    }

    public void addTextChangedListener(TextWatcher pWatcher) {
        mQuantity.addTextChangedListener(pWatcher);
    }

    public void removeTextChangedListener(TextWatcher pWatcher) {
        mQuantity.removeTextChangedListener(pWatcher);
    }

    public void hideSelectBox() {
        // INVISIBLE hides the picker and its label but keeps their space in the layout; getUnit
        // still returns the spinner's selection.
        mMeasurement.setVisibility(INVISIBLE);
        mMeasureLabel.setVisibility(INVISIBLE);

    }

    //accept a comma as decimal separator too
    public Double getQuantity() {
        // Throws NumberFormatException for empty or non-numeric text; "2,5" becomes "2.5" and
        // parses to 2.5, but "1,234.5" becomes "1.234.5" and fails.
        return Double.valueOf(mQuantity.getText().toString().replace(",", "."));
    }

    public TaskUnit getUnit() {
        // Returns null when the spinner has no selected item.
        return (TaskUnit)mMeasurement.getSelectedItem();
    }
}
