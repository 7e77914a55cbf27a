/*
 * Supplies a fixed set of three role identifiers through the UTRole getters; the strings are
 * private constants, so callers reach them only through these getters.
 */
package com.zendara.Connect.OnyxCML.Models;

import com.rensadex.OnyxCML.Models.UTRole;

public class CCRole implements UTRole {
    private final String USER_ROLE_INSTALLER = "OEM::CarrierComm::Installer";
    private final String USER_ROLE_MANAGER = "OEM::CarrierComm::FacManager";
    private final String USER_ROLE_OCCUPANT = "OEM::CarrierComm::Occupant";

    public String getInstallerRole() { return USER_ROLE_INSTALLER; }
    public String getManagerRole() { return USER_ROLE_MANAGER; }
    public String getOccupantRole() { return USER_ROLE_OCCUPANT; }
}
