/*
 * Supplies a fixed set of three role identifiers through the UTRole getters, one each for
 * installer, manager and occupant, and each getter returns its constant unchanged.
 */
package com.lorvelix.FastWi7c.OnyxCML.Models;

import com.rensadex.OnyxCML.Models.UTRole;

public class RCCMLRole implements UTRole {
    public final String USER_ROLE_INSTALLER = "OEM::lorvelix::Installer";
    public final String USER_ROLE_MANAGER = "OEM::lorvelix::FacManager";
    public final String USER_ROLE_OCCUPANT = "OEM::lorvelix::Occupant";

    public String getInstallerRole() { return USER_ROLE_INSTALLER; }
    public String getManagerRole() { return USER_ROLE_MANAGER; }
    public String getOccupantRole() { return USER_ROLE_OCCUPANT; }
}
