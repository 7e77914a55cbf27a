/*
 * Declares getters for the manager, occupant and installer role strings.
 */
package com.rensadex.OnyxCML.Models;

public interface UTRole {

    public String getManagerRole();
    public String getOccupantRole();
    public String getInstallerRole();
}
