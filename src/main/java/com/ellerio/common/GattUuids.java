/*
 * Holds as text, in the standard 128-bit form, the UUIDs of the car's service, its four notify
 * characteristics, its three write characteristics and the client characteristic configuration
 * descriptor.
 */
package com.ellerio.common;

/**
 * The car's GATT service and characteristics.
 */
public class GattUuids {
    public static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_A = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_B = "0000ffe2-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_C = "0000ffe3-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_D = "0000ffe4-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_A = "0000ffe5-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_B = "0000ffe6-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_C = "0000ffe9-0000-1000-8000-00805f9b34fb";
    public static final String DESCRIPTOR_CCCD = "00002902-0000-1000-8000-00805f9b34fb";
}
