/*
 * Keeps one static, app-wide view of five device sensors. OnCreate records which sensor types the
 * device has, SetNeedsSensors marks which ones the app wants, and OnResume/OnPause toggle an awake
 * flag. The last three call CheckSensor, which registers or unregisters the one shared listener so
 * that a sensor runs only while the app is awake and the sensor is both available and needed. The
 * listener smooths accelerometer, magnetometer and gyroscope readings, turns the first two into a
 * compass heading, and derives a daily step count from a saved day and counter offset. Results
 * land in the public m_prop fields. OnCreate must run before SetNeedsSensors, or that method's
 * lookups find no entries and end in a logged exception.
 */
package slide.photoMaker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SensorsManager
{
	// low-pass factor; lower means more dampening and vice-versa
	final static float ALPHA = 0.15f;

	/**
	 * Stays null until OnCreate succeeds, and CheckSensor does nothing while it is null.
	 */
	private static SensorManager m_sensorManager;
	/**
	 * Filtered readings, updated in place by lowPass; they start at zero, so the first values ramp
	 * up toward the real readings.
	 */
	private static float[] m_lastAccelerometer = new float[3];
	private static float[] m_lastMagnetometer = new float[3];
	private static float[] m_lastGyroscope = new float[3];
	/**
	 * Both flags must be true before a heading is computed, because the rotation matrix needs
	 * accelerometer and magnetometer data together.
	 */
	private static boolean m_lastAccelerometerSet = false;
	private static boolean m_lastMagnetometerSet = false;
	private static float[] m_rotationMatrix = new float[9];
	private static float[] m_orientation = new float[3];
	
	public static boolean m_isAwake = false;
	/**
	 * Keyed by sensor type; holds the availability, need and running flags for the five types put
	 * in by OnCreate.
	 */
	public static Hashtable<Integer,SensorState> m_sensorStates = new Hashtable<Integer,SensorState>();

	// sensor properties
	public static float m_propSensorStepCount = 0;
	public static float m_propSensorHeartRate = 0;
	public static float m_propSensorAccelerometerX = 0;
	public static float m_propSensorAccelerometerY = 0;
	public static float m_propSensorAccelerometerZ = 0;
	public static float m_propSensorGyroscopeX = 0;
	public static float m_propSensorGyroscopeY = 0;
	public static float m_propSensorGyroscopeZ = 0;
	public static float m_propSensorCompass = 0;
	
	public static int Sensor_TYPE_STEP_COUNTER = Sensor.TYPE_STEP_COUNTER; 
	public static int Sensor_TYPE_HEART_RATE = Sensor.TYPE_HEART_RATE; 
	
	// -2: not initialized, -1: waiting for first tick
	public static long PedometerOffset = -2;
	
	public static void OnCreate()
	{
		try
		{
			m_sensorManager = (SensorManager)SlideUtil.m_context.getSystemService(Context.SENSOR_SERVICE);
			m_sensorStates.clear();
			m_sensorStates.put(Sensor.TYPE_ACCELEROMETER,new SensorState());
			m_sensorStates.put(Sensor.TYPE_MAGNETIC_FIELD,new SensorState());
			m_sensorStates.put(Sensor.TYPE_GYROSCOPE,new SensorState());
			m_sensorStates.put(Sensor_TYPE_STEP_COUNTER,new SensorState());
			m_sensorStates.put(Sensor_TYPE_HEART_RATE,new SensorState());
			
			Hashtable<Integer,Integer> sensors = new Hashtable<Integer,Integer>();
			sensors.clear();
			List<Sensor> list = m_sensorManager.getSensorList(Sensor.TYPE_ALL);
		    for (Sensor s : list)
		    	sensors.put(s.getType(),0);
		    
		    // A type the device lacks stays unavailable, so CheckSensor never registers it,
		    // whatever SetNeedsSensors asks.
		    for(int sensorType: m_sensorStates.keySet())
		    	m_sensorStates.get(sensorType).IsAvailable = sensors.containsKey(sensorType);
		}
		catch (Exception e)
		{
			Log.d("dd", "cp1 SensorsManager OnCreate exception " + e);
		}
	}
	
	public static void OnResume()
	{
		m_isAwake = true;
		CheckSensor();
	}
	
	public static void OnPause()
	{
		m_isAwake = false;
		CheckSensor();
	}
	
	public static void SetNeedsSensors(boolean acc_, boolean mag_, boolean gyro_, boolean step_, boolean hr_)
	{
		try
		{
			m_sensorStates.get(Sensor.TYPE_ACCELEROMETER).IsNeeded = acc_;
			m_sensorStates.get(Sensor.TYPE_MAGNETIC_FIELD).IsNeeded = mag_;
			m_sensorStates.get(Sensor.TYPE_GYROSCOPE).IsNeeded = gyro_;
			m_sensorStates.get(Sensor_TYPE_STEP_COUNTER).IsNeeded = step_;
			m_sensorStates.get(Sensor_TYPE_HEART_RATE).IsNeeded = hr_;
			CheckSensor();
		}
		catch (Exception e)
		{
			Log.d("dd", "cp1 SetNeedsSensors exception " + e);
		}
	}
	
	public static void CheckSensor()
	{
		try
		{
			if (m_sensorManager == null)
				return;
			
		    for(int sensorType: m_sensorStates.keySet())
		    {
		    	SensorState sensorState = m_sensorStates.get(sensorType);
		    	boolean shouldActivate = m_isAwake && sensorState.IsAvailable && sensorState.IsNeeded;
		    	// Acts only when the state changes, so repeated calls never register the listener
		    	// twice.
		    	if (shouldActivate && sensorState.IsRunning == false)
		    	{
		    		// Clearing the offset makes the next step event reload the saved day and
		    		// offset through InitPedometer.
		    		if (sensorType == Sensor_TYPE_STEP_COUNTER)
		    			PedometerOffset = -2;
		    		m_sensorManager.registerListener(m_sensorListener, m_sensorManager.getDefaultSensor(sensorType),SensorManager.SENSOR_DELAY_UI);
		    		sensorState.IsRunning = true;
		    	}
		    	else if (shouldActivate == false && sensorState.IsRunning)
		    	{
		    		m_sensorManager.unregisterListener(m_sensorListener, m_sensorManager.getDefaultSensor(sensorType));
		    		sensorState.IsRunning = false;
		    	}		    	
		    }
		}
		catch (Exception e)
		{
			Log.d("dd", "cp1 CheckSensor exception " + e);
		}
	}
	
	static SensorEventListener m_sensorListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor_, int accuracy_) {
		}
		@Override
		public void onSensorChanged(SensorEvent event_) 
		{
			if (event_.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				// For example, a filtered X of 0 and a raw X of 10 give 1.5 after one event.
				lowPass(event_.values.clone(), m_lastAccelerometer);
				m_propSensorAccelerometerX = m_lastAccelerometer[0];
				m_propSensorAccelerometerY = m_lastAccelerometer[1];
				m_propSensorAccelerometerZ = m_lastAccelerometer[2];
				m_lastAccelerometerSet = true;
			}
			else if (event_.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				lowPass(event_.values.clone(), m_lastMagnetometer);
				m_lastMagnetometerSet = true;
			}
			else if (event_.sensor.getType() == Sensor.TYPE_GYROSCOPE)
			{
				lowPass(event_.values.clone(), m_lastGyroscope);
				m_propSensorGyroscopeX = m_lastGyroscope[0];
				m_propSensorGyroscopeY = m_lastGyroscope[1];
				m_propSensorGyroscopeZ = m_lastGyroscope[2];
			}
			//STEP_COUNTER
			else if (event_.sensor.getType() == Sensor_TYPE_STEP_COUNTER)
			{
				if (event_.values.length >= 1)
				{
					if (PedometerOffset == -2)
						InitPedometer();
					
					if (PedometerOffset == -1) //wait for first tick
					{
						ResetPedometer((long)event_.values[0]);
					}
					else if (event_.values[0] < PedometerOffset) //counter dropped below the stored offset
					{
						ResetPedometer((long)event_.values[0]);
					}
					
					// With a saved offset of 1000 and a reading of 1250, the count is 250; right
					// after a reset it is 0.
					m_propSensorStepCount = event_.values[0] - PedometerOffset;
				}
			}
			else if (event_.sensor.getType() == Sensor_TYPE_HEART_RATE)
			{
				// Readings below 1 are ignored, so the last accepted heart rate stays in place.
				if (event_.values.length >= 1 && event_.values[0] >= 1)
				{
					m_propSensorHeartRate = event_.values[0];
				}
			}
			
			if (m_lastAccelerometerSet && m_lastMagnetometerSet)
			{
				SensorManager.getRotationMatrix(m_rotationMatrix, null, m_lastAccelerometer, m_lastMagnetometer);
				SensorManager.getOrientation(m_rotationMatrix, m_orientation);
				// The azimuth comes in radians from -π to π; -90° becomes (-90+360)%360 = 270, so
				// the heading always lies in 0 to 360.
				if (m_orientation.length >= 1)
					m_propSensorCompass = (float)(Math.toDegrees(m_orientation[0])+360)%360;
			}
		}
	};
	
	/**
	 * Starts at -1 so that a missing, malformed or other-day entry makes the listener take its
	 * next reading as the new zero. Only an entry for today's day of year restores the saved
	 * offset, and a parse failure is logged and leaves -1.
	 */
	public static void InitPedometer()
	{
		PedometerOffset = -1; // wait for first tick
		try
		{
			String data = SlideUtil.GetPrefString("pedometer", "");
			String[] args = data.split(",");
			if (args.length >= 2)
			{
				int day = Integer.parseInt(args[0]);
				int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				if (day == today)
				{
					PedometerOffset = Long.parseLong(args[1]);
				}
				else
				{
					PedometerOffset = -1;
				}
			}
		}
		catch (Exception e)
		{
			Log.d("dd", "cp1 ex: " + SlideUtil.Stack2String(e));
		}
	}
	
	/**
	 * Saves the value with today's day of year as "day,offset", the form InitPedometer reads back,
	 * so the count carries across restarts on the same day.
	 */
	public static void ResetPedometer(long stepCount_)
	{
		try
		{
			PedometerOffset = stepCount_;
			String data = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + "," + PedometerOffset;
	    	SlideUtil.SetPrefString("pedometer", data);
		}
		catch (Exception e)
		{
			Log.d("dd", "cp1 ex: " + SlideUtil.Stack2String(e));
		}
	}

	// exponential low-pass filter applied in place to output
	protected static float[] lowPass(float[] input, float[] output)
    {
    	// With no output array, the raw input is returned unfiltered.
    	if (output == null) return input;
        for (int i=0; i<input.length; i++)
        {
            // Each element moves 15% of the way toward the input: output 10 and input 20 give 10 +
            // 0.15*10 = 11.5.
            output[i] = output[i] + ALPHA * (input[i] - output[i]);
        }
        return output;
    }
}
