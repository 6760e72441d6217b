/*
 * Writes alarms and settings to DBAlarmAssistant off the calling thread. Each public update method
 * builds a new Thread subclass with the data and starts it at once. The call returns before the
 * write happens, and nothing orders threads started by separate calls. The last* thread classes
 * also close the database after their write.
 */
package com.mivador.youwake;

import android.util.Log;

public class persistData
{
	private DBAlarmAssistant m_DB;	
	private updateThread my_updateThread;
	private lastupdateThread my_lastupdateThread;
	private updateSettingsThread m_updateSettingsThread;
	
	class updateThread extends Thread
    {
    	/**
    	 * Each thread keeps the alarm it was built with, so quick updates of other alarms don't replace it.
    	 */
    	private Alarm m_alarm;
    	
    	public updateThread(Alarm al) 
    	{
    		// Only the reference is kept. The fields written are the ones the alarm holds when run
    		// executes, not when updateAlarm was called.
    		m_alarm = al;
		}
    	
    	public void run() {
    		m_DB.updateAlarm(m_alarm._id, m_alarm.getTitle(), m_alarm.getvideoURL(), m_alarm.getThumbURL(),m_alarm.getThumbnail(),
    				m_alarm.getHour(), m_alarm.getMinute(),
    				m_alarm.is_monday, m_alarm.is_tuesday, m_alarm.is_wednesday, m_alarm.is_thursday, m_alarm.is_friday, m_alarm.is_saturday, m_alarm.is_sunday,
    				m_alarm.is_enable,m_alarm.is_repeat);
    	}
    }
	class lastupdateThread extends Thread
    {
    	private Alarm m_alarm;
    	
    	public lastupdateThread(Alarm al) 
    	{
    		m_alarm = al;
		}
    	
    	public void run() {
    		m_DB.updateAlarm(m_alarm._id, m_alarm.getTitle(), m_alarm.getvideoURL(), m_alarm.getThumbURL(),m_alarm.getThumbnail(),
    				m_alarm.getHour(), m_alarm.getMinute(),
    				m_alarm.is_monday, m_alarm.is_tuesday, m_alarm.is_wednesday, m_alarm.is_thursday, m_alarm.is_friday, m_alarm.is_saturday, m_alarm.is_sunday,
    				m_alarm.is_enable,m_alarm.is_repeat);
    		// The database object is shared with every other thread of this class, so closing it
    		// here also affects writes they have not yet made.
    		m_DB.close();
    	}
    }

	class updateSettingsThread extends Thread
	{
		private int m_sound_level;
		private boolean m_repeat_ring;
		private int m_repeat_second;

		public updateSettingsThread(int sound, boolean repeat, int second)
		{
			// The values are copied at construction, so later changes to the settings object do
			// not reach this write.
			m_sound_level = sound;
			m_repeat_ring = repeat;
			m_repeat_second = second;
		}

		public void run()
		{
			Log.d("D", "run ");
			m_DB.updateSettings(m_sound_level, m_repeat_ring, m_repeat_second);
		}
	}

	class lastupdateSettingsThread extends Thread
	{
		private int m_sound_level;
		private boolean m_repeat_ring;
		private int m_repeat_second;

		public lastupdateSettingsThread(int sound, boolean repeat, int second)
		{
			m_sound_level = sound;
			m_repeat_ring = repeat;
			m_repeat_second = second;
		}

		public void run() {
			m_DB.updateSettings(m_sound_level, m_repeat_ring, m_repeat_second);
			m_DB.close();
		}
	}

	public persistData(DBAlarmAssistant DB)
	{
		// A null argument leaves m_DB null. close checks for that, but the update threads need a
		// non-null database.
		if (DB != null)
			m_DB = DB;

	}
	
	public void close()
	{
		if (m_DB != null) {m_DB.close();}
	}
	
	public void updateAlarm(Alarm al)
	{
			// my_updateThread keeps only the latest thread started; earlier threads keep running.
			my_updateThread = new updateThread(al);
			my_updateThread.start();		
	}

	public void lastupdateAlarm(Alarm al)
	{
		my_lastupdateThread = new lastupdateThread(al);
		my_lastupdateThread.start();
	}

	public void updateSettings(settings_values setting)
	{
		Log.d("D","start thread");
		m_updateSettingsThread = new updateSettingsThread(setting.m_sound_level,setting.m_repeat_ring,setting.m_repeat_second);
		m_updateSettingsThread.start();
	}
}
