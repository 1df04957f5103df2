/*
 * Turns raw byte arrays for status, card monitoring, driving information and GPS into one vehicle
 * snapshot of flags, numeric readings and three-way state checks; a second constructor takes the
 * seven states directly. The byte-array constructor fills each group only when its array is
 * non-null and non-empty, so a skipped group keeps its defaults: UNKNOWN, zero or false.
 * Multi-byte values are decoded by the static little-endian helpers. The handlebar and helmet
 * accessors reuse the handbrake and windows states, and toString lists every declared field by
 * reflection.
 */
package io.glide.fieldagent.module.ble.invers;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class VehicleInfo
{
	/**
	 * Derived from a tenth-of-kilometre counter in the driving data and clamped at zero.
	 */
	private double	 mileageInKM		 = 0;
	private short	fuelLevel		  = 0;
	private short	cruisingRangeInKM  = 0;
	private VehicleStateCheckValue engineState  = VehicleStateCheckValue.UNKNOWN;
	private VehicleStateCheckValue keyState  = VehicleStateCheckValue.UNKNOWN;
	private VehicleStateCheckValue cardsState = VehicleStateCheckValue.UNKNOWN;
	private VehicleStateCheckValue doorsState   = VehicleStateCheckValue.UNKNOWN;
	private VehicleStateCheckValue windowsState = VehicleStateCheckValue.UNKNOWN;
	private VehicleStateCheckValue handbrakeState   = VehicleStateCheckValue.UNKNOWN;
	private VehicleStateCheckValue chargerState   = VehicleStateCheckValue.UNKNOWN;

	/**
	 * The boolean flags below are set only by the byte-array constructor; the state-only
	 * constructor leaves them false and the GPS and driving readings at zero.
	 */
	private boolean engineOn;
	private boolean immobilizerUnlocked;
	private boolean doorsOpen;
	private boolean windowsOpen;
	private boolean handbrakeUnlocked;
	private boolean chargerAdapterOut;
	private boolean keyOut;
	private boolean card1Out;
	private boolean card2Out;
	private double latitude;
	private double longitude;
	private int timestamp;

	/**
	 * Sets only the seven check states; the flags, position, mileage, fuel and range keep their
	 * zero defaults.
	 */
	public VehicleInfo(VehicleStateCheckValue engineState, VehicleStateCheckValue keyState, VehicleStateCheckValue cardsState,
                       VehicleStateCheckValue doorsState, VehicleStateCheckValue windowsState, VehicleStateCheckValue handbrakeState,
                       VehicleStateCheckValue chargerState)
	{
		this.engineState = engineState;
		this.keyState = keyState;
		this.cardsState = cardsState;
		this.doorsState = doorsState;
		this.windowsState = windowsState;
		this.handbrakeState = handbrakeState;
		this.chargerState = chargerState;
	}

	public VehicleInfo(byte[] status1Data, byte[] cardMonitoringData, byte[] drivingInformationData, byte[] gpsData)
	{
		// Indexes up to 14 are read, so a non-empty array still needs at least 15 bytes.
		if (status1Data != null && status1Data.length > 0)
		{
			engineOn = status1Data[0] == 0x02;
			immobilizerUnlocked = status1Data[2] == 0x02;
			doorsOpen = status1Data[3] == 0x02;
			windowsOpen = status1Data[4] == 0x02;
			handbrakeUnlocked = status1Data[6] == 0x02;
			chargerAdapterOut = status1Data[12] == 0x01;
			// Bytes 13 and 14 form a little-endian short, for example {0x2C, 0x01} gives 300 km; a
			// negative reading is clamped to 0.
			cruisingRangeInKM = (short)Math.max(0, toShort( Arrays.copyOfRange( status1Data, 13, 15 ) ) );

			// For engine, doors, windows and handbrake, 0x01 maps to OK and 0x02 to NOT_OK,
			// matching the flags above that are true on 0x02; any other byte gives UNKNOWN.
			if ( status1Data[0] == 0x01 )
			{
				engineState = VehicleStateCheckValue.OK;
			}
			else if ( status1Data[0] == 0x02 )
			{
				engineState = VehicleStateCheckValue.NOT_OK;
			}
			else
			{
				engineState = VehicleStateCheckValue.UNKNOWN;
			}

			if ( status1Data[3] == 0x01 )
			{
				doorsState = VehicleStateCheckValue.OK;
			}
			else if ( status1Data[3] == 0x02 )
			{
				doorsState = VehicleStateCheckValue.NOT_OK;
			}
			else
			{
				doorsState = VehicleStateCheckValue.UNKNOWN;
			}

			if ( status1Data[4] == 0x01 )
			{
				windowsState = VehicleStateCheckValue.OK;
			}
			else if ( status1Data[4] == 0x02 )
			{
				windowsState = VehicleStateCheckValue.NOT_OK;
			}
			else
			{
				windowsState = VehicleStateCheckValue.UNKNOWN;
			}

			if ( status1Data[6] == 0x01 )
			{
				handbrakeState = VehicleStateCheckValue.OK;
			}
			else if ( status1Data[6] == 0x02 )
			{
				handbrakeState = VehicleStateCheckValue.NOT_OK;
			}
			else
			{
				handbrakeState = VehicleStateCheckValue.UNKNOWN;
			}

			// The charger byte is read the other way round: 0x01 means the adapter is out and the
			// state is NOT_OK, while 0x02 is OK.
			if ( status1Data[12] == 0x01 )
			{
				chargerState = VehicleStateCheckValue.NOT_OK;
			}
			else if ( status1Data[12] == 0x02 )
			{
				chargerState = VehicleStateCheckValue.OK;
			}
			else
			{
				chargerState = VehicleStateCheckValue.UNKNOWN;
			}
		}

		if (cardMonitoringData != null && cardMonitoringData.length > 0)
		{
			// Here 0x01 marks an item as out, so the key state becomes NOT_OK on 0x01 and OK on
			// 0x02.
			keyOut = cardMonitoringData[0] == 0x01;
			card1Out = cardMonitoringData[1] == 0x01;
			card2Out = cardMonitoringData[2] == 0x01;

			if ( cardMonitoringData[0] == 0x01 )
			{
				keyState = VehicleStateCheckValue.NOT_OK;
			}
			else if ( cardMonitoringData[0] == 0x02 )
			{
				keyState = VehicleStateCheckValue.OK;
			}
			else
			{
				keyState = VehicleStateCheckValue.UNKNOWN;
			}

			// Either card being out (0x01) wins over the other card reporting 0x02, so cards are
			// OK only when neither byte is 0x01 and at least one is 0x02.
			if ( cardMonitoringData[1] == 0x01 || cardMonitoringData[2] == 0x01 )
			{
				cardsState = VehicleStateCheckValue.NOT_OK;
			}
			else if ( cardMonitoringData[1] == 0x02 || cardMonitoringData[2] == 0x02 )
			{
				cardsState = VehicleStateCheckValue.OK;
			}
			else
			{
				cardsState = VehicleStateCheckValue.UNKNOWN;
			}
		}

		if (gpsData != null && gpsData.length > 0)
		{
			// Latitude and longitude are 4-byte little-endian floats widened to double, and bytes
			// 8 to 11 give an int timestamp. If the array is shorter than 4 bytes, copyOf pads
			// with zeros.
			latitude = toDouble(Arrays.copyOf(gpsData, 4));
			longitude = toDouble( Arrays.copyOfRange( gpsData, 4, 8 ) );
			timestamp = toInt( Arrays.copyOfRange( gpsData, 8, 12 ) );
		}

		if ( drivingInformationData != null && drivingInformationData.length > 0 )
		{
			// Bytes 6 to 9 form a little-endian int in tenths, so {0x39, 0x30, 0, 0} = 12345 gives
			// 1234.5 km; negatives become 0.
			mileageInKM = Math.max(0, toInt( Arrays.copyOfRange( drivingInformationData, 6, 10 ) ) / 10.0);
			// The first two bytes form the fuel level, and negative values are clamped to 0.
			fuelLevel = (short)Math.max(0, toShort( Arrays.copyOf( drivingInformationData, 2 ) ) );
		}
	}

	public boolean isEngineOn()
	{
		return engineOn;
	}

	public boolean isImmobilizerUnlocked()
	{
		return immobilizerUnlocked;
	}

	public boolean areDoorsOpen()
	{
		return doorsOpen;
	}

	public boolean areWindowsOpen()
	{
		return windowsOpen;
	}

	public boolean isHandbrakeUnlocked()
	{
		return handbrakeUnlocked;
	}

	/**
	 * True only when the handbrake byte was 0x01, which is the same condition getHandlebarState
	 * reports as NOT_OK.
	 */
	public boolean isHandlebarUp()
	{
		return handbrakeState == VehicleStateCheckValue.OK;
	}

	/**
	 * True only when the windows byte was 0x01, which getHelmetState reports as NOT_OK.
	 */
	public boolean isHelmetOut()
	{
		return windowsState == VehicleStateCheckValue.OK;
	}

	public boolean isChargerAdapterOut()
	{
		return chargerAdapterOut;
	}

	public boolean isKeyOut()
	{
		return keyOut;
	}

	public boolean isCard1Out()
	{
		return card1Out;
	}

	public boolean isCard2Out()
	{
		return card2Out;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public int getTimestamp()
	{
		return timestamp;
	}

	public double getMileageInKM()
	{
		return mileageInKM;
	}

	public short getFuelLevel()
	{
		return fuelLevel;
	}

	public short getCruisingRangeInKM()
	{
		return cruisingRangeInKM;
	}

	/**
	 * Reads a 4-byte float rather than an 8-byte double and returns it widened; at least 4 bytes
	 * are needed.
	 */
	public static double toDouble( byte[] bytes )
	{
		return ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN ).getFloat();
	}

	/**
	 * Little-endian, so {0x01, 0x00, 0x00, 0x00} yields 1.
	 */
	public static int toInt( byte[] bytes )
	{
		return ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN ).getInt();
	}

	public static short toShort( byte[] bytes )
	{
		return ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN ).getShort();
	}

   public VehicleStateCheckValue getEngineState()
   {
      return engineState;
   }

   public VehicleStateCheckValue getKeyState()
   {
      return keyState;
   }

   public VehicleStateCheckValue getCardsState()
   {
      return cardsState;
   }

   public VehicleStateCheckValue getDoorsState()
   {
      return doorsState;
   }

   public VehicleStateCheckValue getWindowsState()
   {
      return windowsState;
   }

   public VehicleStateCheckValue getHandbrakeState()
   {
      return handbrakeState;
   }

   /**
    * Returns the inverse of the handbrake state, so handbrake OK becomes NOT_OK and the reverse;
    * UNKNOWN stays UNKNOWN.
    */
   public VehicleStateCheckValue getHandlebarState()
   {
      switch ( handbrakeState )
      {
         case OK:
            return VehicleStateCheckValue.NOT_OK;
         case NOT_OK:
            return VehicleStateCheckValue.OK;
         case UNKNOWN:
            return VehicleStateCheckValue.UNKNOWN;
         default:
            return VehicleStateCheckValue.UNKNOWN;
      }
   }

   /**
    * Inverts the windows state in the same way as getHandlebarState.
    */
   public VehicleStateCheckValue getHelmetState()
   {
      switch ( windowsState )
      {
         case OK:
            return VehicleStateCheckValue.NOT_OK;
         case NOT_OK:
            return VehicleStateCheckValue.OK;
         case UNKNOWN:
            return VehicleStateCheckValue.UNKNOWN;
         default:
            return VehicleStateCheckValue.UNKNOWN;
      }
   }

   public VehicleStateCheckValue getChargerState()
   {
      return chargerState;
   }

   @Override
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      // One "name: value" line is written per declared field. A reflection error prints its stack
      // trace and skips that field, while a ClassCastException keeps the field with an empty
      // value.
      for ( Field field : getClass().getDeclaredFields() )
      {
         try
         {
            field.setAccessible( true );
            String name = field.getName();
            String value = "";
            try
            {
               value = String.valueOf( field.get( this ) );
            }
            catch ( ClassCastException ignored )
            {
            }
            buffer.append( name ).append( ": " ).append( value ).append( "\n" );
         }
         catch (final IllegalArgumentException e)
         {
            e.printStackTrace();
         }
         catch (final SecurityException e)
         {
            e.printStackTrace();
         }
         catch (final IllegalAccessException e)
         {
            e.printStackTrace();
         }
      }
      return buffer.toString();
   }

   public enum VehicleStateCheckValue
   {
      UNKNOWN,
      OK,
      NOT_OK
   }
}
