/*
 * Shared integer codes for modes, connection and direction states, errors and light settings, plus
 * sample counts and a float tolerance. Values repeat across groups, e.g. 20 is both RIGHT and
 * AUTO, so a code only has meaning against the field it is compared with.
 */
package de.quarivik.ircridecontrol;

public class Constants {
    static final int UNKNOWN = 0;
    static final int KNOWN = 2;
    static final int AUTO = 20;
    static final int CONNECTING = 39;
    /**
     * CONNECTED is the only connection value for which onDraw draws status content.
     */
    static final int CONNECTED = 40;
    static final int ERROR =  -10;
    static final int ERRORX=  -11;

    static final int NUMBER_OF_ACC_VALUES = 100;
    static final int NUMBER_OF_MEAS_VALUES = 200;

    /**
     * Direction codes of Measurements.accelDirection and PhoneAccelerometer.phoneDirection.
     */
    static final int LEFT = 10;
    static final int RIGHT = 20;
    static final int SPEEDUP = 30;
    static final int SPEEDDOWN = 40;
    static final int SOFT = 10;
    static final int HARD = 30;
    static final int UPRIGHT = 10;
    static final int FLAT = 20;

    /* ride control status */
    static final int ON = 1;
    static final int OFF = 0;

    /* error */
    static final int ERROR1 = -1;
    static final int ERROR2 = -2;
    static final int ERROR3 = -3;
    static final int ERROR4 = -4;
    static final int ERROR5 = -5;
    static final int ERROR6 = -6;
    static final int ERROR7 = -7;
    static final int BUSY = 41;
    static final int READY = 42;

    /**
     * Light setting codes, with ALL_OFF being zero.
     */
    static final int RING_ONLY_ON = 1;
    static final int STATUS_LED_ONLY_ON = 2;
    static final int ALL_ON = 3;
    static final int ALL_OFF = 0;
    static final int DYNAMIC_LIGHT = 4;

    static final float ACC_DIRECTION_TOLERANCE = 0.8f;
}
