/*
 * Describes one named device or sensor characteristic as an enum key, display text and an optional
 * unit. Each implementation turns one kind of raw value into that text. Each one gives a null
 * value when it gets no raw value.
 */
package com.evberel.auditor.ui.main.data.chars

interface DataChar {

    /**
     * Entries are also known by position, so adding or reordering entries changes the ordinals of
     * the entries that follow.
     */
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
        ReadPasswordHash,
        WritePasswordHash,
        DeviceSerial,
        Version,
        Power,
        Uptime,
        Resets,
        DeviceType,
        UserLabel,
        DeviceName,

        // Device info
        FirstJournalIndex,
        MeasureMaxCount,
        LastExceedIndex,
        LastInvalid,
        DefaultTimezone,
        ErrorFlags,

        // Sensor
        ChannelNum,
        SensorSerial,
        SensorLastValue,
        SensorLowMeasureThreshold,
        SensorHighMeasureThreshold,
        SensorLowAlarmThreshold,
        SensorHighAlarmThreshold,
        SensorType,

        // Realtime Sensor
        RealtimeSensorNum,
        RealtimeSensorErrorFlags,

        SensorInfos

    }

    val key: Keys
    val value: String?
    val measUnit: String?
}
