package com.rensadex.Onyx;

/**
 * This class stores values for heat/cool and specifies their min and max limitations.
 */
public class UTTempSetpoint {
    public int heatSetpoint;
    public int coolSetpoint;
    public int deadband;
    public int heatSetpointMax;
    public int heatSetpointMin;
    public int coolSetpointMax;
    public int coolSetpointMin;

    //Initializes UTTempSetpoint with default values.
    public void initDefaults() {
        this.deadband = 2;
        this.heatSetpointMin = 50;
        this.heatSetpointMax = 88;
        this.coolSetpointMin = 52;
        this.coolSetpointMax = 90;
    }

    public UTTempSetpoint initWithHeatAndCoolSetpoints(int setpoints) {
        this.initDefaults();
        this.heatSetpoint = (setpoints >> 8) & 0xff;
        this.coolSetpoint = setpoints & 0xff;
        return this;
    }

    public UTTempSetpoint initWithHeatAndCoolSetpoints(int heatSetPoint, int coolSetPoint){
        this.initDefaults();
        this.heatSetpoint = heatSetPoint;
        this.coolSetpoint = coolSetPoint;
        return this;
    }

    public int heatAndCoolSetpoints(){
        return (heatSetpoint << 8) | coolSetpoint;
    }

    /**
     * Set heat setpoint.  This sets the heat setpoint and ensures
     * that it does not exceed min/max values.  In addition, the cool
     * setpoint will be adjusted if required to maintain delta between heat/cool
     * within range set by deadband.
     * @param heatSetpoint Preferred heat setpoint.
     */
    public void setHeatSetpoint(int heatSetpoint){
        this.heatSetpoint = Math.min(this.heatSetpointMax,Math.max(this.heatSetpointMin,heatSetpoint));
        if (this.heatSetpoint > this.coolSetpoint - this.deadband) {
            int targetCoolSetpoint = this.heatSetpoint+this.deadband;
            if (targetCoolSetpoint > this.coolSetpointMax ) {
                targetCoolSetpoint = this.coolSetpointMax;
                this.heatSetpoint = targetCoolSetpoint - this.deadband;
                this.coolSetpoint = targetCoolSetpoint;
            } else {
                this.coolSetpoint = this.heatSetpoint + this.deadband;
            }
        }
    }

    /**
     * Set cool setpoint.  This sets the cool setpoint and ensures
     * that it does not exceed min/max values.  In addition, the heat
     * setpoint will be adjusted if required to maintain delta between heat/cool
     * within range set by deadband.
     * @param coolSetpoint Preferred cool setpoint.
     */
    public void setCoolSetpoint(int coolSetpoint){
        this.coolSetpoint = Math.min(this.coolSetpointMax,Math.max(this.coolSetpointMin,coolSetpoint));
        if (this.coolSetpoint < this.heatSetpoint + this.deadband) {
            int targetHeatSetpoint = this.coolSetpoint - this.deadband;
            if (targetHeatSetpoint < this.heatSetpointMin ) {
                targetHeatSetpoint = this.heatSetpointMin;
                this.coolSetpoint = targetHeatSetpoint + this.deadband;
                this.heatSetpoint = targetHeatSetpoint;
            } else {
                this.heatSetpoint = this.coolSetpoint - this.deadband;
            }
        }
    }

    public void setHeatSetpointMax(int max){ this.heatSetpointMax = max; }

    public void setHeatSetpointMin(int min){ this.heatSetpointMin = min; }

    public void setCoolSetpointMax(int max){ this.coolSetpointMax = max; }

    public void setCoolSetpointMin(int min){ this.coolSetpointMin = min; }

    public void setDeadband(int deadband) { this.deadband = deadband; }

    /**
     * convert fahrenheit to celcius
     * @param tempF fahrenheit temperature value.
     * @return celcius temperature value.
     */
    public static float fahrenheitToCelcius(int tempF){

        return ((float)Math.floor((((float) tempF - 32) * 5 / 9) * 10)) / 10;
    }
}
