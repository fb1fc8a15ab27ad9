package com.ellerio.common;

/**
 * Writes 7-byte command frames to the car, laid out like its status frame:
 * 0x6A, flags, speed, light mode, 0, 0, 0x1D. Flags: bit0 forward, bit1 backward, bit2 left,
 * bit3 right, bit4 lights.
 */
public class CommandSender {
    public static void sendFrame(boolean forward, boolean backward, boolean left, boolean right, boolean lights, int speed) {
        if (AppConfig.bleService == null) {
            return;
        }
        int flags = (forward ? 0x01 : 0) | (backward ? 0x02 : 0) | (left ? 0x04 : 0) | (right ? 0x08 : 0) | (lights ? 0x10 : 0);
        byte[] frame = {0x6A, (byte) flags, (byte) speed, (byte) AppConfig.lightMode, 0, 0, 0x1D};
        AppConfig.bleService.writeCharacteristic2(0, frame);
    }

    public static void sendLighting(boolean on) {
        sendFrame(false, false, false, false, on, 0);
    }

    private static void sendMove(boolean forward, boolean backward, boolean left, boolean right) {
        sendFrame(forward, backward, left, right, AppConfig.lightMode != 0, AppConfig.speedLevel);
    }

    public static void sendForward() {
        sendMove(true, false, false, false);
    }

    public static void sendBackward() {
        sendMove(false, true, false, false);
    }

    public static void sendForwardLeft() {
        sendMove(true, false, true, false);
    }

    public static void sendForwardRight() {
        sendMove(true, false, false, true);
    }

    /** Forward at once; false sends the stop frame. */
    public static void sendBurstNow(boolean forward) {
        if (forward) {
            sendForward();
        } else {
            sendFrame(false, false, false, false, AppConfig.lightMode != 0, 0);
        }
    }
}
