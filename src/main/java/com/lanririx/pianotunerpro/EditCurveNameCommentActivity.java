/*
 * Lets the user edit the name and comment of a tuning curve and then save it. onCreate reads the
 * curve's key strings and an edit type from the Intent, hands them to a TuningCurveChartHelper,
 * and fills both fields from that helper. pressCloseActivity checks the text, stores it in the
 * helper, calls saveStretch and usually closes the screen; pressCancelActivity closes without
 * saving.
 */
package com.lanririx.pianotunerpro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class EditCurveNameCommentActivity extends AppCompatActivity {
    public static final String Entance_StretchKeyStrings = "EditCurveNameCommentActivity Stretch Key Strings";
    public static final String Entance_Type = "EditCurveNameCommentActivity Type";
    EditText curveCommentEditText;
    EditText curveNameEditText;
    private TuningCurveChartHelper uiEditHlp = new TuningCurveChartHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_curve_name_comment);
        Objects.requireNonNull(getSupportActionBar()).hide();
        String[] curveKeyStrings = getIntent().getStringArrayExtra(Entance_StretchKeyStrings);
        // Without the extra, the edit type defaults to editStretchFromCurveSelectView.
        int editType = getIntent().getIntExtra(Entance_Type, TuningCurveChartHelper.editStretchFromCurveSelectView);
        // The helper must be initialized and given its edit mode before getStretchName and
        // getStretchComment are read below.
        this.uiEditHlp.initTuningCurveHelper(this);
        this.uiEditHlp.setStretchEditMode(editType, curveKeyStrings);
        this.curveNameEditText = (EditText) findViewById(R.id.editText_curvename);
        this.curveCommentEditText = (EditText) findViewById(R.id.editText_tuningmemo);
        this.curveNameEditText.setText(this.uiEditHlp.getStretchName());
        this.curveCommentEditText.setText(this.uiEditHlp.getStretchComment());
    }

    public void pressCloseActivity(View view) {
        // A comment longer than 1024 chars is refused and the screen stays open.
        if (this.curveCommentEditText.getText().length() > 1024) {
            Toast toast = Toast.makeText(this, getString(R.string.text_content_can_not_exceed_1024), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (!this.uiEditHlp.modifyStretchName(this.curveNameEditText.getText().toString().trim(), this.curveCommentEditText.getText().toString())) {
            Toast toast = Toast.makeText(this, getString(R.string.tuning_curve_name_can_not_blank), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            this.curveNameEditText.setText(this.uiEditHlp.getStretchName());
        } else {
            // Save codes: 0 closes without a message, and 1 (duplicate name) keeps the screen
            // open. 2 (too many curves) and any other nonzero code show a message and still close.
            int saveResult = this.uiEditHlp.saveStretch();
            if (saveResult != 0) {
                if (saveResult == 1) {
                    Toast toast = Toast.makeText(this, getString(R.string.curve_name_duplicate), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                } else if (saveResult != 2) {
                    Toast toast = Toast.makeText(this, getString(R.string.app_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(this, getString(R.string.this_piano_has_too_many_tuning_curves), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            finish();
        }
    }

    public void pressCancelActivity(View view) {
        finish();
    }
}
