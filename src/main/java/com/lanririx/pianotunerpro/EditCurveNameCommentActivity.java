package com.lanririx.pianotunerpro;

import android.os.Bundle;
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
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_curve_name_comment);
        Objects.requireNonNull(getSupportActionBar()).hide();
        String[] stringArrayExtra = getIntent().getStringArrayExtra(Entance_StretchKeyStrings);
        // The edit type defaults to 2 when the intent does not provide one.
        int intExtra = getIntent().getIntExtra(Entance_Type, 2);
        this.uiEditHlp.initTuningCurveHelper(this);
        this.uiEditHlp.setStretchEditMode(intExtra, stringArrayExtra);
        this.curveNameEditText = (EditText) findViewById(R.id.editText_curvename);
        this.curveCommentEditText = (EditText) findViewById(R.id.editText_tuningmemo);
        this.curveNameEditText.setText(this.uiEditHlp.getStretchName());
        this.curveCommentEditText.setText(this.uiEditHlp.getStretchComment());
    }

    public void pressCloseActivity(View view) {
        // Comments over 1024 characters are refused before any save is attempted.
        if (this.curveCommentEditText.getText().length() > 1024) {
            Toast makeText = Toast.makeText(this, getString(R.string.text_content_can_not_exceed_1024), Toast.LENGTH_LONG);
            // Gravity 17 is Gravity.CENTER, so the toast appears in the middle of the screen.
            makeText.setGravity(17, 0, 0);
            makeText.show();
        } else if (!this.uiEditHlp.modifyStretchName(this.curveNameEditText.getText().toString().trim(), this.curveCommentEditText.getText().toString())) {
            Toast makeText2 = Toast.makeText(this, getString(R.string.tuning_curve_name_can_not_blank), Toast.LENGTH_LONG);
            makeText2.setGravity(17, 0, 0);
            makeText2.show();
            this.curveNameEditText.setText(this.uiEditHlp.getStretchName());
        } else {
            // Save results: 0 is ok, 1 is a duplicate name (stay open so the user can edit), 2
            // means too many curves. Any other value is an error. Except for 1, the activity
            // closes afterwards.
            int saveStretch = this.uiEditHlp.saveStretch();
            if (saveStretch != 0) {
                if (saveStretch == 1) {
                    Toast makeText3 = Toast.makeText(this, getString(R.string.curve_name_duplicate), Toast.LENGTH_LONG);
                    makeText3.setGravity(17, 0, 0);
                    makeText3.show();
                    return;
                } else if (saveStretch != 2) {
                    Toast makeText4 = Toast.makeText(this, getString(R.string.app_error), Toast.LENGTH_LONG);
                    makeText4.setGravity(17, 0, 0);
                    makeText4.show();
                } else {
                    Toast makeText5 = Toast.makeText(this, getString(R.string.this_piano_has_too_many_tuning_curves), Toast.LENGTH_LONG);
                    makeText5.setGravity(17, 0, 0);
                    makeText5.show();
                }
            }
            finish();
        }
    }

    public void pressCancelActivity(View view) {
        finish();
    }
}
