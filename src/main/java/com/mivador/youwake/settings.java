/*
 * Shows the stored alarm settings and saves every change. onCreate loads one settings_values from
 * DBAlarmAssistant into the volume seek bar, the repeat check box and the repeat-seconds field.
 * Each listener writes into that same object and then calls updateSetting, which passes it to
 * persistData.updateSettings.
 */
package com.mivador.youwake;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

public class settings extends AppCompatActivity {
    private settings_values m_settings;
    private persistData m_persist;
    private DBAlarmAssistant m_DBAlarmAssistant;
    private CheckBox m_checkrepeat;
    private SeekBar m_progessVolum;
    private EditText m_editRepSeconds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        m_progessVolum=findViewById(R.id.seekBar);
        m_checkrepeat=findViewById(R.id.checkBoxSetRepeat);
        m_editRepSeconds=findViewById(R.id.txtRepeatSeconds);

        m_DBAlarmAssistant=new DBAlarmAssistant(getApplicationContext());
        m_persist=new persistData(m_DBAlarmAssistant);
        m_settings = m_DBAlarmAssistant.getSettings();

        m_progessVolum.setProgress(m_settings.m_sound_level);
        m_checkrepeat.setChecked(m_settings.m_repeat_ring);
        // The seconds field is editable only while repeat is checked; checkReapet keeps this in
        // step.
        m_editRepSeconds.setEnabled(m_checkrepeat.isChecked());

        m_editRepSeconds.setText(Integer.toString(m_settings.m_repeat_second));

        m_progessVolum.setOnSeekBarChangeListener(onChangeProgressBar);
        m_checkrepeat.setOnClickListener(checkReapet);
        m_editRepSeconds.setOnClickListener(setSeconds);


    }

    private void updateSetting(){
        m_persist.updateSettings(m_settings);
    }
    private SeekBar.OnSeekBarChangeListener onChangeProgressBar=new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the in-memory value changes while dragging; it is saved once the touch ends in
            // onStopTrackingTouch.
            m_settings.m_sound_level=progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateSetting();
        }
    };
    private View.OnClickListener checkReapet = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The box has already toggled when onClick runs, so isChecked gives the new state.
            m_settings.m_repeat_ring=m_checkrepeat.isChecked();
            m_editRepSeconds.setEnabled(m_settings.m_repeat_ring);
            updateSetting();
        }
    };
    private View.OnClickListener setSeconds = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                // The value is read when the field is clicked, not as it is typed. Empty or
                // non-numeric text throws, so the field is reset to "0", nothing is saved and
                // m_repeat_second keeps its old value.
                m_settings.m_repeat_second=Integer.parseInt(m_editRepSeconds.getText().toString());
                updateSetting();
            }catch(Exception e){
                m_editRepSeconds.setText("0");
            }
        }
    };
}
