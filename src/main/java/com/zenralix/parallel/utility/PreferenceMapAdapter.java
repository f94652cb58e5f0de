/*
 * Subclass of ConfigPreferences.DefaultConfigValues whose populateDefaults only delegates to the
 * parent.
 */
package com.zenralix.parallel.utility;

import java.util.Map;

public final class PreferenceMapAdapter extends ConfigPreferences.DefaultConfigValues
{
    @Override
    public final void populateDefaults(Map<String, Object> map) {
        super.populateDefaults(map);
    }
}
