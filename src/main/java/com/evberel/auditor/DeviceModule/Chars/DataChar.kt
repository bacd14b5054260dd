/*
 * Defines the common shape of a device characteristic: a key from the fixed Keys enum, an optional
 * display string and an optional unit. The implementations here keep their own raw data and derive
 * the string from it, so characteristics of mixed types share one interface.
 */
package com.evberel.auditor.DeviceModule.Chars

interface DataChar {
     val key: Keys
     /**
      * Null when there is nothing to show, though some implementations return a localized no-data
      * text instead.
      */
     val value: String?
     val measUnit: String?

     enum class Keys {
          MissionState,
          DeviceTime,
          MeasurePeriod,
          LaunchTime,
          MeasureCount,
          RingMode,
          Comment,
          Vendor,
          Post,
          Phone,
          Email,
          Name1,
          ShipmentNumber,
          AutoAdvDuration,
          DisconnectAdvDuration,
          AutoAdvPeriod,
          ReadPassword,
          WritePassword,
          DeviceSerial,
          Version,
          Power,
          Uptime,
          Resets,
          DeviceType,
          UserLabel,
          DeviceName,
          FirstJournalIndex,
          MeasureMaxCount,
          LastExceedIndex,
          LastInvalid,
          DefaultTimezone,
          ErrorFlags,
          ChannelNum,
          SensorSerial,
          SensorLastValue,
          SensorLowMeasureThreshold,
          SensorHighMeasureThreshold,
          SensorLowAlarmThreshold,
          SensorHighAlarmThreshold,
          SensorType,
          RealtimeSensorNum,
          RealtimeSensorErrorFlags,
          Sensor

     }



}
