/*
 * Holds static references to Parameter entries looked up from ParameterTable by numeric id,
 * grouping six global settings and six per-profile arrays of three slots each. Init must run
 * before any other member is used, since until then every field and array element is null. The
 * profile helpers apply reset or save to five of those arrays for one slot, and the setters update
 * a parameter and then trigger the matching RCProtocolTCP action.
 */
package de.quarivik.ircridecontrol;

public class Config {

    public static Parameter phoneMode;
    public static Parameter rideControlMode;
    public static Parameter rideControlState;
    public static Parameter rideControlCalState;
    public static Parameter rideControlConnState;
    public static Parameter activeProfile;

    /**
     * Each array is indexed by profile slot 0 to 2, the same range getActiveProfile is used to
     * index elsewhere.
     */
    public static Parameter longAssistValue[] = new Parameter[3];
    public static Parameter latAssistValue[] = new Parameter[3];
    public static Parameter assistTime[] = new Parameter[3];
    public static Parameter tolerance[] = new Parameter[3];
    public static Parameter sensitivity[] = new Parameter[3];
    public static Parameter lightButton[] = new Parameter[3];

    public static void Init() {

        phoneMode = ParameterTable.parameterTable.getParameter(100);
        rideControlMode = ParameterTable.parameterTable.getParameter(101);
        rideControlState = ParameterTable.parameterTable.getParameter(102);
        rideControlCalState = ParameterTable.parameterTable.getParameter(103);
        rideControlConnState = ParameterTable.parameterTable.getParameter(104);
        activeProfile = ParameterTable.parameterTable.getParameter(105);

        // Profile ids follow a base plus ten times the slot, with the field in the last digit;
        // latAssistValue of slot 2, for example, is 221.
        longAssistValue[0] = ParameterTable.parameterTable.getParameter(200);
        longAssistValue[1] = ParameterTable.parameterTable.getParameter(210);
        longAssistValue[2] = ParameterTable.parameterTable.getParameter(220);

        latAssistValue[0] = ParameterTable.parameterTable.getParameter(201);
        latAssistValue[1] = ParameterTable.parameterTable.getParameter(211);
        latAssistValue[2] = ParameterTable.parameterTable.getParameter(221);

        assistTime[0] = ParameterTable.parameterTable.getParameter(202);
        assistTime[1] = ParameterTable.parameterTable.getParameter(212);
        assistTime[2] = ParameterTable.parameterTable.getParameter(222);

        tolerance[0] = ParameterTable.parameterTable.getParameter(203);
        tolerance[1] = ParameterTable.parameterTable.getParameter(213);
        tolerance[2] = ParameterTable.parameterTable.getParameter(223);

        sensitivity[0] = ParameterTable.parameterTable.getParameter(204);
        sensitivity[1] = ParameterTable.parameterTable.getParameter(214);
        sensitivity[2] = ParameterTable.parameterTable.getParameter(224);

        // lightButton ids run consecutively and are not touched by the profile reset and save
        // helpers.
        lightButton[0] = ParameterTable.parameterTable.getParameter(500);
        lightButton[1] = ParameterTable.parameterTable.getParameter(501);
        lightButton[2] = ParameterTable.parameterTable.getParameter(502);
    }

    /**
     * slot must be 0 to 2, otherwise the array access throws.
     */
    public static void resetProfileToDefault( int slot){
        longAssistValue[slot].resetParameterToDefault();
        latAssistValue[slot].resetParameterToDefault();
        assistTime[slot].resetParameterToDefault();
        tolerance[slot].resetParameterToDefault();
        sensitivity[slot].resetParameterToDefault();
    }

    public static void resetProfileToStoredValues( int slot){
        longAssistValue[slot].resetParameterToStored();
        latAssistValue[slot].resetParameterToStored();
        assistTime[slot].resetParameterToStored();
        tolerance[slot].resetParameterToStored();
        sensitivity[slot].resetParameterToStored();
    }

    public static void saveProfileValues( int slot ){
        longAssistValue[slot].saveParameter();
        latAssistValue[slot].saveParameter();
        assistTime[slot].saveParameter();
        tolerance[slot].saveParameter();
        sensitivity[slot].saveParameter();
    }

    public static void saveActiveProfile(){
        activeProfile.saveParameter();
    }

    /* convenience access methods */

    public static void setPhoneMode(int mode ){
        // The mode is stored before switchMode so the protocol sees the new value.
        phoneMode.setIntValue( mode );
        RCProtocolTCP.get().switchMode();
    }

    public static void setActiveProfile(int profile) {
        // The profile is persisted first and then pushed to the ECU.
        activeProfile.setIntValue( profile );
        saveActiveProfile();
        RCProtocolTCP.get().storeValuesInECU();
    }

    public static int getActiveProfile() {
        return activeProfile.getIntValue( );
    }

    public static void setRideControlCalState( Calibration.CalState state) {
        // Stored as the enum ordinal, so reordering CalState changes the meaning of stored values
        // and of isSystemCalibrated.
        rideControlCalState.setIntValue( state.ordinal() );
        RCProtocolTCP.get().getCalibrationValues();
    }

    public static boolean isSystemCalibrated( ) {
        return( rideControlCalState.getIntValue() == Calibration.CalState.CALIBRATED.ordinal() );
    }
}
