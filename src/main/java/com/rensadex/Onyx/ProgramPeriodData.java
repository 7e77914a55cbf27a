package com.rensadex.Onyx;

/**
 * One schedule period: its day, period index, heat and cool setpoints, and start time as an hour
 * and a minute.
 */
public class ProgramPeriodData {
    public int day;
    public int period;
    public int heatSetpoint;
    public int coolSetpoint;
    public int hourSetpoint;
    public int minuteSetpoint;

    public ProgramPeriodData(int day, int period, int heatSetpoint,
                             int coolSetpoint, int hourSetpoint, int minuteSetpoint){
        this.day = day;
        this.period = period;
        this.heatSetpoint = heatSetpoint;
        this.coolSetpoint = coolSetpoint;
        this.hourSetpoint = hourSetpoint;
        this.minuteSetpoint = minuteSetpoint;
    }

    /**
     * Converts to 12-hour form: 0 and 24 give "12", 13 gives "1", and 12 stays "12".
     */
    public String getStringHour(){
        if(hourSetpoint == 0 || hourSetpoint == 24) {
            return "12";
        } else if(hourSetpoint > 12) {
            return hourSetpoint%12 + "";
        }
        return hourSetpoint + "";
    }

    public String getStringMinute(){
        // Minutes below 10 get a leading zero, so zero is shown as "00".
        return minuteSetpoint < 10 ? "0" + minuteSetpoint : minuteSetpoint+"";
    }

    public String getStringTimeOfDay(){
        // Hours below 12 are AM, so hour 12 reads as PM; 24, like 0, is midnight.
        return hourSetpoint < 12 || hourSetpoint == 24 ? "AM" : "PM";
    }
}
