/*
 * Decides which thermostat property groups a role may write and, in the mirror method, which group
 * labels to report as off-limits for that role. Role names are read from
 * FlavorConstants.roleContainer when the class is initialized and are kept as shared static
 * constants that the fragments compare against the model's user role. Both methods test the same
 * option bits in the same order, and the literal owner role is accepted wherever the installer is.
 */
package com.zendara.Connect.OnyxCML.Models;

import android.content.Context;

import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;

public class CCTStatModel extends UTCMLTStatModel {
    /**
     * These values are read once, during class initialization, so a later change in what
     * roleContainer returns is not reflected in these constants.
     */
    public static final String USER_ROLE_INSTALLER = FlavorConstants.roleContainer.getInstallerRole();
    public static final String USER_ROLE_MANAGER = FlavorConstants.roleContainer.getManagerRole();
    public static final String USER_ROLE_OCCUPANT = FlavorConstants.roleContainer.getOccupantRole();

    public CCTStatModel(Context context) {
        super(context);
    }

    // Each bit of options selects a group of properties; only privileged roles may write them.
    @Override
    public String[] getPropertiesForOptions(int options, String role) {
        // Allowed groups are appended in the order their bits are tested: mode, program, default
        // setpoints, setpoints, fan, humidity, service dealer, holiday, then notifications. If
        // options is zero, no role check runs and an empty array comes back; if any tested bit is
        // set, a null role throws NullPointerException at the first equals call.
        ArrayList<String> properties = new ArrayList<String>();

        if ((options & UTPropertyMode) > 0) {
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER) || role.equals(USER_ROLE_MANAGER)) {
                properties.addAll(modeProperties());
            }
        }
        if ((options & UTPropertyProgram) > 0) {
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER) || role.equals(USER_ROLE_MANAGER)) {
                properties.addAll(programProperties());
            }
        }
        if ((options & UTPropertySetpointsDefault) > 0) {
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER) || role.equals(USER_ROLE_MANAGER)) {
                properties.addAll(setpointDefaultProperties());
            }
        }
        if ((options & UTPropertySetpoints) > 0) {
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER) || role.equals(USER_ROLE_MANAGER)) {
                properties.addAll(setpointProperties());
            }
        }
        if ((options & UTPropertyFan) > 0) {
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER) || role.equals(USER_ROLE_MANAGER)) {
                properties.addAll(fanProperties());
            }
        }
        if ((options & UTPropertyHumidity) > 0) {
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER) || role.equals(USER_ROLE_MANAGER)) {
                properties.addAll(humidityProperties());
            }
        }
        if ((options & UTPropertyServiceDealer) > 0) {
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER) || role.equals(USER_ROLE_MANAGER)) {
                properties.addAll(serviceDealerProperties());
            }
        }
        if ((options & UTPropertyHoliday) > 0) {
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER) || role.equals(USER_ROLE_MANAGER)) {
                properties.addAll(holidayProperties());
            }
        }

        // Notification settings are not available to managers
        if ((options & UTPropertyNotifications) > 0)
            if (role.equals("OEM::OWNER") || role.equals(USER_ROLE_INSTALLER))
                properties.addAll(notificationProperties());


        // Example: with the mode and notification bits set and the manager role, only
        // modeProperties() is returned, because the notification branch admits only owner and
        // installer; for the occupant role the same options give an empty array.
        return properties.toArray(new String[properties.size()]);
    }

    // Names of the selected setting groups that the given role is not allowed to change.
    public String[] getUnsupportedPropertiesForOptions(int options, String role) {
        // Each test negates the matching grant in getPropertiesForOptions, so a group's label
        // appears here exactly when that method withholds the group's properties. Example: the
        // occupant role with the mode and notification bits yields "Current Mode" and
        // "Notification Settings", while the manager role gets only "Notification Settings".
        ArrayList<String> settings = new ArrayList<String>();

        if ((options & UTPropertyMode) > 0) if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER) && !role.equals(USER_ROLE_MANAGER)) {
            settings.add("Current Mode");
        }
        if ((options & UTPropertyProgram) > 0) if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER) && !role.equals(USER_ROLE_MANAGER)) {
            settings.add("Program Schedule");
        }
        if ((options & UTPropertySetpointsDefault) > 0) if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER) && !role.equals(USER_ROLE_MANAGER)) {
            settings.add("Programmable Temperature Setpoints");
        }
        if ((options & UTPropertySetpoints) > 0) if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER) && !role.equals(USER_ROLE_MANAGER)) {
            settings.add("Non-Programmable & Hold Temperature Setpoints");
        }
        if ((options & UTPropertyFan) > 0) if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER) && !role.equals(USER_ROLE_MANAGER)) {
            settings.add("Fan Setpoints");
        }
        if ((options & UTPropertyHumidity) > 0) if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER) && !role.equals(USER_ROLE_MANAGER)) {
            settings.add("Humidification / Dehumidification Settings");
        }
        if ((options & UTPropertyServiceDealer) > 0) if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER) && !role.equals(USER_ROLE_MANAGER)) {
            settings.add("Servicing Dealer");
        }
        if ((options & UTPropertyHoliday) > 0) if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER) && !role.equals(USER_ROLE_MANAGER)) {
            settings.add("Holiday Schedule");
        }

        if ((options & UTPropertyNotifications) > 0)
            if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER))
                settings.add("Notification Settings");

        // The location bit has no branch in getPropertiesForOptions; here its label is listed for
        // every role except owner and installer.
        if ((options & UTPropertyLocation) > 0) {
            if (!role.equals("OEM::OWNER") && !role.equals(USER_ROLE_INSTALLER))
                settings.add("Thermostat Location");
        }

        // Labels come back in the order they were tested; with options zero the array is empty,
        // and with any set bit a null role throws at the first equals call.
        return settings.toArray(new String[settings.size()]);
    }
}
