/*
 * Shares one SensorManager and one SensorEventListener across every instance, fanning events out
 * to each instance's callbacks. The constructor lazily creates both statics, and RegisterListener
 * adds the instance to a static list after the manager accepts it. The shared listener forwards
 * each event to every listed instance whose sensor is the event's sensor. UnregisterListener
 * releases the hardware registration only when no listed instance still uses that sensor, and
 * CleanUp resets all shared state so later constructors rebuild it.
 */
package com.zenrimex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public abstract class Zenrimex_Sensor {
    static SensorManager m_SensorManager = null;
    Sensor m_Sensor = null;
    Context context = null;
    private SensorCallbacks m_callbacks = null;

    private static ArrayList<Zenrimex_Sensor> m_SensorList = new ArrayList<Zenrimex_Sensor>();
    private static SensorEventListener  m_lsn = null;

    Zenrimex_Sensor(Context context, SensorCallbacks callbacks)
    {
        this.context = context;

        if(m_SensorManager == null)
        {
            SensorManager sm = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
            m_SensorManager = sm;
        }

        if(m_lsn == null)
        {
            m_lsn = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    for (int i = 0; i < m_SensorList.size(); i++)
                    {
                        // Matching is by reference, so two instances wrapping the same sensor both
                        // receive each event.
                        if(m_SensorList.get(i).m_Sensor == event.sensor)
                        {
                            if (m_SensorList.get(i).m_callbacks != null) {
                                m_SensorList.get(i).m_callbacks.onSensorChanged(event);
                            }
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
        }

        m_callbacks = callbacks;
    }

    public void SetCallbacks(SensorCallbacks callbacks)
    {
        m_callbacks = callbacks;
    }

    public abstract Sensor GetSensor();

    public boolean RegisterListener()
    {
        if(m_SensorManager == null) {
            m_SensorManager = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
        }

        if(m_SensorManager != null) {
            if(m_SensorManager.registerListener(m_lsn, m_Sensor, SensorManager.SENSOR_DELAY_GAME))
            {
                // The list is what routes events, so an instance gets no callbacks until it is
                // added here.
                m_SensorList.add(this);
                m_callbacks.onRegisterListener();
                return true;
            }
        }

        return false;
    }

    public boolean IsActive()
    {
        return m_SensorList.contains(this);
    }

    public void UnregisterListener()
    {
        m_SensorList.remove(this);
        boolean stillUsed = false;
        // Example: A and B both wrap the gyroscope. Unregistering A finds B still listed and keeps
        // the hardware listener; unregistering B then finds none and releases it.
        for (int i = 0; i < m_SensorList.size(); i++)
        {
            if (m_SensorList.get(i).m_Sensor == m_Sensor)
            {
                stillUsed = true;
                break;
            }
        }
        if (!stillUsed) {
            m_SensorManager.unregisterListener(m_lsn, m_Sensor);
        }
        m_callbacks.onUnregisterListener();
    }

    public static void CleanUp()
    {
        for(int i=0; i<m_SensorList.size(); i++)
        {
            m_SensorManager.unregisterListener(m_lsn, m_SensorList.get(i).m_Sensor);
            m_SensorList.get(i).m_callbacks = null;
        }
        m_SensorList.clear();
        // Nulling the listener and manager makes the next constructor create fresh ones.
        m_lsn = null;
        m_SensorManager = null;
    }
}
