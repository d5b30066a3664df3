/*
 * Lets the user choose between two save formats, stored as an int under SP_KEY_FORMAT in the app's
 * shared preferences, and opens the help and licence screens. onCreate binds the views, takes the
 * preferences from BaseApplication and then sets the buttons from the stored value. Each format
 * click updates both buttons' selected state and writes the new value at once.
 */
package jp.co.belbefen.mx_03.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import jp.co.belbefen.mx_03.BaseApplication;
import jp.co.belbefen.mx_03.R;
import jp.co.belbefen.mx_03.util.Logger;

public class SettingActivity extends AppCompatActivity {

    @BindView(R.id.bt_jpeg)
    ImageView btJPEG;
    @BindView(R.id.bt_pdf)
    ImageView btPDF;

    /**
     * Read only in initFormatButtons, so it must be set before that runs.
     */
    private SharedPreferences preferences;

    private void returnToCamera() {
        Logger.log("backToCamera");
        finish();
    }

    private void openHelp() {
        Logger.log("goToHelp");
        startActivity(new Intent(this, HelpActivity.class));
    }

    private void openLicense() {
        Logger.log("goToLicense");
        startActivity(new Intent(this, LicenseActivity.class));
    }

    private void saveFormat(int format) {
        Logger.log("saveFormat");
        SharedPreferences.Editor editor = BaseApplication.getEditor();
        editor.putInt("SP_KEY_FORMAT", format);
        // commit writes synchronously, so the value is stored before the click handler returns.
        editor.commit();
    }

    // 1 = JPEG, anything else = PDF
    private void updateFormatSelection(int format) {
        if (format == 1) {
            btJPEG.setSelected(true);
            btPDF.setSelected(false);
        } else {
            btJPEG.setSelected(false);
            btPDF.setSelected(true);
        }
    }

    private void initFormatButtons() {
        // From KITKAT (API 19) up, both formats can be chosen and the stored value is shown,
        // defaulting to 1 when nothing is saved. Below it, the buttons are disabled and 1 is both
        // shown and written back, so a 2 saved earlier becomes 1 on the next visit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            btJPEG.setEnabled(true);
            btPDF.setEnabled(true);
            updateFormatSelection(preferences.getInt("SP_KEY_FORMAT", 1));
        } else {
            btJPEG.setEnabled(false);
            btPDF.setEnabled(false);
            updateFormatSelection(1);
            saveFormat(1);
        }
    }

    @OnClick(R.id.bt_jpeg)
    void onClickJPEG() {
        updateFormatSelection(1);
        saveFormat(1);
    }

    @OnClick(R.id.bt_pdf)
    void onClickPDF() {
        updateFormatSelection(2);
        saveFormat(2);
    }

    @OnClick(R.id.bt_done)
    void onClickDone() {
        returnToCamera();
    }

    @OnClick(R.id.bt_help)
    void onClickHelp() {
        openHelp();
    }

    @OnClick(R.id.bt_license)
    void onClickLicense() {
        openLicense();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);

        preferences = BaseApplication.getPreferences();
        initFormatButtons();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnToCamera();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
