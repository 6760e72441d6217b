/*
 * Mutable holder for sound level, repeat flag and repeat interval in seconds, edited and saved by
 * settings.
 */
package com.mivador.youwake;

public class settings_values{
    public boolean m_repeat_ring;
    public int m_repeat_second;
    public int m_sound_level;

    settings_values(int sound_level,boolean repeat_ring,int repeat_second){
        m_repeat_ring=repeat_ring;
        m_repeat_second=repeat_second;
        m_sound_level=sound_level;
    }
}
