package com.mivador.youwake;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The views of one row of the alarm list, kept in the row's tag.
 */
public class AlarmViewHolder {
    public TextView title;
    public TextView time;
    public TextView t_days;
    public ImageView thumb;
    public Button b_editAlarm;
    public Switch s_enableAlarm;
    public Button b_deleteAlarm;
}
