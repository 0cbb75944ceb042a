/*
 * Builds a labelled vertical form field whose choice control depends on the select type: a
 * Spinner, a RadioGroup, or a vertical LinearLayout of CheckBoxes, kept in _container. The
 * constructor adds the bold label, builds _container through makePopup, makeRadio or makeCheckbox,
 * and adds it last. getSelected, getUnselected and setSelected choose their behaviour by testing
 * _container's class, and they read or write the same index, label list or Y/N form that the
 * builders accept as defaults. With the attribute-only constructor _container stays null, so these
 * methods return empty text or do nothing.
 */
package com.weldarex.d2link;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class EditSelect extends LinearLayout {
    String tag = EditSelect.class.getName();
    /**
     * Any type not listed in the constructor's switch builds a radio group, so this initial RADIO
     * gives radio buttons.
     */
    int _selectType = D2LinkItem.RADIO;
    Context _context = null;
    /**
     * Stays -1 unless the type is 11 with a numeric default, or 18. For type 18 it holds the
     * position shown first, then the last position handed to switchForm.
     */
    int _selectedIndex = -1;

    TextView _label = null;
    Button _btnAdd = null;
    EditText _etEdit = null;
    ViewGroup _container = null;

    RelativeLayout _rlEdit = null;

    public EditSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public EditSelect(Context context, int selectType, String label, String choices, String defaults) {
        super(context);

        _context = context;
        setOrientation(LinearLayout.VERTICAL);
        this.setPadding(5, 0, 10, 5);

        _label = new TextView(_context);
        _label.setTypeface(null, Typeface.BOLD);
        _label.setText(label);
        addView(_label);

        // String.split drops trailing empty entries, so "A,B," gives two options; an inner empty
        // entry, as in "A,,B", stays as a blank spinner row but gets no checkbox or radio button,
        // while later options keep their positions as ids.
        String[] opts=choices.split(",");

        // Set before the builder runs, since makePopup reads _selectType to decide how to parse
        // the default and whether to attach the form-switching listener.
        _selectType = selectType;
        switch (_selectType) {
            case D2LinkItem.POPUP:
                makePopup(opts, defaults);
                break;
            case D2LinkItem.CHECKBOX:
                makeCheckbox(opts, defaults);
                break;
            case D2LinkItem.SINGLE:
                makePopup(opts, defaults);
                break;
            case D2LinkItem.MULTIPLE:
                makeCheckbox(opts, defaults);
                break;
            case D2LinkItem.MULTIPLE_ALL:
                makeCheckbox(opts, defaults);
                break;
            case D2LinkItem.MULTIPLE_PICKUP:
                makeCheckbox(opts, defaults);
                // makeEdit adds its row to this layout at once, while _container is added only
                // after the switch, so for this type the text field and Add button appear above
                // the checkbox list.
                makeEdit();
                break;
            case D2LinkItem.MULTIPLE_DROP:
                makeCheckbox(opts, defaults);
                break;
            case D2LinkItem.FORM_CHOOSER:
                makePopup(opts, defaults);
                break;
            case D2LinkItem.SELECT_VALUE:
                makePopup(opts, defaults);
                break;
            default:
                makeRadio(opts, defaults);
        }

        addView(_container);
    }

    public String getSelected() {
        int i=0;
        StringBuffer sb = new StringBuffer();

        // RadioGroup extends LinearLayout, so it has to be tested before the LinearLayout branch
        // that casts children to CheckBox; Spinner is not a LinearLayout.
        if ( _container instanceof Spinner ) {
            int idx = ((Spinner) _container).getSelectedItemPosition();
            // For POPUP the value is the position as text, e.g. "2" for the third entry; other
            // spinner types give the entry's label.
            if ( _selectType == D2LinkItem.POPUP ) {
                sb.append(String.valueOf(idx));
            } else {
                // preferred: use text, not index
                sb.append(((Spinner) _container).getItemAtPosition(idx));
            }
        } else if ( _container instanceof RadioGroup ) {
            // This is -1 when no button is checked. Otherwise it is the option position that
            // makeRadio gave the button as id; empty options have no button, so it is looked up
            // by id.
            int selectedIndex = ((RadioGroup) _container).getCheckedRadioButtonId();
            if ( selectedIndex > -1 ) {
                RadioButton rb = ((RadioButton)((RadioGroup) _container).findViewById(selectedIndex));
                // Yes/No groups report "Y" or "N"; any other label is reported by its id, so
                // options "Low,,High" with High checked give "2".
                if ( rb.getText().equals("Yes") ) {
                    sb.append("Y");
                } else if ( rb.getText().equals("No") ) {
                    sb.append("N");
                } else {
                    sb.append(String.valueOf(selectedIndex));
                }
            }
        } else if ( _container instanceof LinearLayout ) {
            // Checked labels are joined in display order with commas, e.g. boxes A, B, C with A
            // and C checked give "A,C"; nothing checked gives an empty string.
            for( i=0; i<_container.getChildCount(); i++ ) {
                CheckBox cb = (CheckBox) _container.getChildAt(i);
                if ( cb.isChecked() ) {
                    if ( sb.length() > 0 ) sb.append(",");
                    sb.append(cb.getText());
                }
            }
        }

        return(sb.toString());
    }

    public String getUnselected() {
        int i=0;
        StringBuffer sb = new StringBuffer();

        // Lists every entry except the selected one, by label even for POPUP, where getSelected
        // gives an index.
        if ( _container instanceof Spinner ) {
            int idx = ((Spinner) _container).getSelectedItemPosition();
            for( i=0; i<((Spinner) _container).getCount(); i++ ) {
                if ( i != idx ) {
                    if (sb.length() > 0) sb.append(",");
                    sb.append(((Spinner) _container).getItemAtPosition(i));
                }
            }
        } else if ( _container instanceof RadioGroup ) {
            // Unlike getSelected, buttons are listed by label here, with Yes and No written out.
            for( i=0; i<_container.getChildCount(); i++ ) {
                RadioButton rb =(RadioButton) _container.getChildAt(i);
                if ( ! rb.isChecked() ) {
                    if ( sb.length() > 0 ) sb.append(",");
                    sb.append(rb.getText());
                }
            }
        } else if ( _container instanceof LinearLayout ) {
            for( i=0; i<_container.getChildCount(); i++ ) {
                CheckBox cb = (CheckBox) _container.getChildAt(i);
                if ( ! cb.isChecked() ) {
                    if ( sb.length() > 0 ) sb.append(",");
                    sb.append(cb.getText());
                }
            }
        }

        return(sb.toString());
    }

    public void setSelected(String v) {
        if ( _container instanceof Spinner ) {
            // An empty or null value, or a label with no match, selects the first entry.
            int selectedIndex = 0;

            if (v != null  &&  v.length() > 0 ) {
                if ( _selectType == D2LinkItem.POPUP ) {
                    // The value is a position as getSelected produced it for POPUP; a non-numeric
                    // value throws NumberFormatException out of this method.
                    selectedIndex = Integer.parseInt(v);
                } else {
                    // Other spinner types match the label ignoring case, so "yes" selects "Yes".
                    for (int i = 0; i < ((Spinner) _container).getCount(); i++) {
                        String value = ((Spinner) _container).getItemAtPosition(i).toString();
                        if (value.equalsIgnoreCase(v)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
            }
            ((Spinner) _container).setSelection(selectedIndex);
        } else if ( _container instanceof RadioGroup ) {
            /* rely on the radio button index value to preserve text values (Yes/No) */
            if ( (v != null) && (v.length() > 0) ) {
                // "Y" or "N", as getSelected gives for a Yes/No group, checks the Yes or No
                // button. Another value that does not parse leaves the current check unchanged.
                try {
                    ((RadioGroup) _container).check(Integer.parseInt(v));
                } catch (Exception e) {
                    String label = v.equals("Y") ? "Yes" : v.equals("N") ? "No" : null;
                    for (int i = 0; i < _container.getChildCount(); i++) {
                        if (((RadioButton) _container.getChildAt(i)).getText().toString().equals(label)) {
                            ((RadioGroup) _container).check(_container.getChildAt(i).getId());
                        }
                    }
                }
            } else {
                ((RadioGroup) _container).check(0);
            }
        } else if ( _container instanceof LinearLayout ) {
            // An empty or null value leaves every box as it is; otherwise each box is checked
            // exactly when its label is in the list, case included, so "A,C" over A, B, C checks A
            // and C and unchecks B.
            if ( (v != null) && (v.length() > 0) ) {
                String[] sa = v.split(",");

                /* prep for quick access */
                ArrayList<String> values = new ArrayList<String>();
                int i=0;
                for (i=0; i<sa.length; i++) {
                    values.add(sa[i]);
                }

                for ( i=0; i<_container.getChildCount(); i++ ) {
                    CheckBox cb = (CheckBox) _container.getChildAt(i);
                    try {
                        cb.setChecked(values.contains(cb.getText().toString()));
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * It builds a RelativeLayout row holding an EditText and an Add button, both of which feed
     * addItem, and adds that row directly to this layout rather than to _container.
     */
    private void makeEdit() {
        _rlEdit = new RelativeLayout(_context);


        _btnAdd = new Button(_context);
        _btnAdd.setText("Add");
        _btnAdd.setMinWidth(80);
        _btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add the new item
                addItem();
            }
        });
        _rlEdit.addView(_btnAdd);
        // getLayoutParams returns RelativeLayout params only after addView, which is why the
        // right-align rule follows it. The EditText gets no rule, so it starts at the left and
        // onSizeChanged widens it up to the button.
        RelativeLayout.LayoutParams lParamsBtn = (RelativeLayout.LayoutParams) _btnAdd.getLayoutParams();
        lParamsBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        _etEdit = new EditText(_context);
        _etEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only a key event carrying Enter adds the item; editor actions that arrive with a
                // null event return false and get the default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // add the new item
                    addItem();
                    handled = true;
                }
                return handled;
            }
        });
        _rlEdit.addView(_etEdit);

        addView(_rlEdit);
    }

    /**
     * Appends a checked CheckBox labelled with the typed text and clears the field; empty text
     * adds nothing. The id is the current child count, e.g. 3 when three boxes exist, and is also
     * the insert position, so the box goes last. Because it starts checked, getSelected includes
     * it at once. Any exception is caught and ignored.
     */
    public void addItem() {
        try {
            Editable s = _etEdit.getText();
            if (s.length() > 0) {
                int id = _container.getChildCount();

                CheckBox newCheckbox = new CheckBox(_context);
                newCheckbox.setText(s);
                newCheckbox.setId(id);
                newCheckbox.setChecked(true);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ((LinearLayout) _container).addView(newCheckbox, id, layoutParams);

                _etEdit.setText("");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each box's id is its option position, and empty options get no box. Defaults come as a comma
     * list matched exactly, case included, so default "a" does not check option "A". Exceptions
     * are caught, keeping whatever boxes were already added.
     */
    private void makeCheckbox(String[] opts, String defaultChoice) {
        String[] sa = null;

        try {
            _container = new LinearLayout(_context);
            ((LinearLayout) _container).setOrientation(LinearLayout.VERTICAL);

            if ( (defaultChoice != null) && (defaultChoice.length()>0) ) {
                sa = defaultChoice.split(",");
            }
            for( int i=0; i<opts.length; i++ ) {
                if (opts[i].length() != 0) {
                    CheckBox newCheckbox = new CheckBox(_context);
                    newCheckbox.setText(opts[i]);
                    newCheckbox.setId(i);
                    newCheckbox.setChecked(false);
                    if (sa != null) {
                        for (int j = 0; j < sa.length; j++) {
                            if (opts[i].equals(sa[j])) {
                                newCheckbox.setChecked(true);
                                break;
                            }
                        }
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    ((LinearLayout) _container).addView(newCheckbox, layoutParams);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The Spinner lists all options, blank ones included, at a fixed 64 px height. A non-numeric
     * default for the index types is caught and the first entry is shown; for the label types an
     * unmatched label also shows the first entry.
     */
    private void makePopup(String[] opts, String defaultChoice) {
        int i=0;
        int selectedIndex = 0;

        try {
            _container = new Spinner(_context);
            ((Spinner) _container).setAdapter(new ArrayAdapter<String>(_context,
                    android.R.layout.simple_dropdown_item_1line, opts));
            ((Spinner) _container).setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 64));

            if ( (defaultChoice != null) && (defaultChoice.length()>0) ) {
                try {
                    /* types 11 and 18 give the default as an index, the others as the text label */
                    if ( (_selectType == D2LinkItem.POPUP) || (_selectType == D2LinkItem.FORM_CHOOSER) ) {
                        selectedIndex = Integer.parseInt(defaultChoice);
                        _selectedIndex = selectedIndex;
                    } else {
                        for (i = 0; i < opts.length; i++) {
                            if (opts[i].equalsIgnoreCase(defaultChoice)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            ((Spinner) _container).setSelection(selectedIndex);

            /* switch to the chosen form when a different entry is picked */
            if ( _selectType == D2LinkItem.FORM_CHOOSER ) {
                // Also without a numeric default, the first selection event is the one shown.
                _selectedIndex = selectedIndex;
                ((Spinner) _container).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                        // A selection counts only when it differs from the remembered position, so
                        // the event fired for the initial selection does not switch forms. The
                        // chosen entry's text goes to switchForm on the context, which must be a
                        // FormList for the cast to hold.
                        if ((_selectedIndex != position) && (selectedView != null) && (selectedView instanceof TextView)) {
                            _selectedIndex = position;
                            ((FormList) _context).switchForm(((TextView) selectedView).getText().toString());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Buttons get their option positions as ids, and empty options are skipped. The default is a
     * position, e.g. "2" checks the third option; with no default, id 0 is checked, which exists
     * only if the first option is not blank. A non-numeric default throws inside the try and
     * leaves no button checked.
     */
    private void makeRadio(String[] opts, String defaultChoice) {
        try {
            _container = new RadioGroup(_context);
            for( int i=0; i<opts.length; i++ ) {
                if ( opts[i].length() != 0 ) {
                    RadioButton newRadioButton = new RadioButton(_context);
                    newRadioButton.setText(opts[i]);
                    newRadioButton.setId(i);
                    LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ((RadioGroup) _container).addView(newRadioButton, layoutParams);
                }
            }
            if ( (defaultChoice != null) && (defaultChoice.length()>0) ) {
                ((RadioGroup) _container).check(Integer.parseInt(defaultChoice));
            } else {
                ((RadioGroup) _container).check(0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // Only the MULTIPLE_PICKUP row has _etEdit. While the field is narrower than 100 px, as on
        // first layout, it is set to the new width less 100 px, e.g. 620 for a 720 px layout,
        // leaving room for the Add button with its 80 px minimum width.
        if ( _etEdit != null ) {
            if (_etEdit.getWidth() < 100) {
                _etEdit.setWidth(xNew - 100);
            }
        }
    }

}
