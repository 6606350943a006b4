package eu.rallanor.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import eu.rallanor.data.FieldSettings;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.objects.data.MapObject;

import java.util.List;
import java.util.Map;

/**
 * Builds the control for one extra field of a map object, as the object's group defines that
 * field on the server (fields_settings, matched by name): a dropdown of the field's values, or a
 * text field when the group gives no values for it. The control shows the object's current
 * value and reports each new value to the OnObjectEdit listener; the object itself is not
 * changed.
 */
public class ServerControlBuilder {

    public interface OnObjectEdit {
        void onEdit(String newValue);
    }

    private final Context mContext;

    private String mKey;

    private MapObject mObject;

    private OnObjectEdit mListener;

    public ServerControlBuilder(Context context) {
        mContext = context;
    }

    /**
     * The field name, e.g. "Status".
     */
    public ServerControlBuilder key(String key) {
        mKey = key;
        return this;
    }

    public ServerControlBuilder object(MapObject object) {
        mObject = object;
        return this;
    }

    public ServerControlBuilder onEdit(OnObjectEdit listener) {
        mListener = listener;
        return this;
    }

    public View build() {
        String value = mObject.extraFields.get(mKey);
        FieldSettings settings = findSettings();
        View control;
        if (settings != null && !FieldSettings.CONTROL_TEXT.equals(settings.controlType)
                && settings.values != null && !settings.values.isEmpty()) {
            control = buildDropdown(settings, value);
        } else {
            control = buildText(value);
        }
        // Like the object editor, a field is editable only when its settings say 1.
        if (settings != null && settings.editable != 1) {
            control.setEnabled(false);
        }
        return control;
    }

    private FieldSettings findSettings() {
        ObjectGroup group = mObject.getGroup();
        if (group == null || group.getFieldsSettings() == null) {
            return null;
        }
        Map.Entry<String, FieldSettings> entry = Iterables.find(group.getFieldsSettings().entrySet(),
                new ObjectGroup.FieldSettingsNamePredicate(mKey), null);
        return entry == null ? null : entry.getValue();
    }

    private View buildDropdown(FieldSettings settings, final String value) {
        // Values are listed in the order of their keys; the key is what the object stores.
        final List<String> keys = Ordering.natural().sortedCopy(settings.values.keySet());
        List<String> texts = Lists.newArrayListWithCapacity(keys.size());
        for (String key : keys) {
            String text = settings.values.get(key) == null ? null : settings.values.get(key).text;
            texts.add(text == null ? key : text);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, texts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = new Spinner(mContext);
        spinner.setAdapter(adapter);
        int selected = keys.indexOf(value);
        if (selected >= 0) {
            spinner.setSelection(selected);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            private String mCurrent = keys.contains(value) ? value : keys.get(0);

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first selection; only a different value is an edit.
                String key = keys.get(position);
                if (!Objects.equal(key, mCurrent)) {
                    mCurrent = key;
                    if (mListener != null) {
                        mListener.onEdit(key);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    private View buildText(String value) {
        EditText editText = new EditText(mContext);
        editText.setSingleLine(true);
        editText.setText(value);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mListener != null) {
                    mListener.onEdit(s.toString());
                }
            }
        });
        return editText;
    }
}
