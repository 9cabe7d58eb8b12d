/*
 * Plain serializable holder of per-device counts and feature flags with no behaviour of its own.
 * Every count starts at 0 and every flag at false, except ledtype and globaldimming, which start
 * true.
 */
package com.mirivik.configurator.manima;

import java.io.Serializable;

public class LicenceOptions implements Serializable {
    public int NR_OF_PORTS = 0;
    public int MAX_NR_UNIVERSES = 0;
    public int MAX_NR_UNIVERSES_PORT = 0;
    /**
     * Flags are boxed Boolean, so a field can hold null if one is assigned, and unboxing it in a
     * condition would then throw NullPointerException.
     */
    public Boolean led_output = false;
    public Boolean recording = false;
    public Boolean syncrecording = false;
    public Boolean playback = false;
    public Boolean autoloop = false;
    public Boolean dmx = false;
    public Boolean analogInputs = false;
    public Boolean digitalInputs = false;
    public Boolean ETHFWUpdate = false;
    public Boolean grouping = false;
    public Boolean naming = false;
    public Boolean testmode = false;
    public Boolean colororder = false;
    public Boolean ledtype = true;

    public Boolean globaldimming = true;
    public Boolean debugoverethernet = false;
    public int NR_OF_PLAYERS = 0;
    public int NR_OF_DMX_PORTS = 0;
    public int NR_OF_DIGITAL_INPUTS = 0;
    public int NR_OF_ANALOG_INPUTS = 0;
    public Boolean guidebug = false;
    public Boolean segments = false;
    public Boolean extensions=false;
    public Boolean parameters=false;
    public Boolean isExtension = false;
    public Boolean failureHandler = false;
    public Boolean parameterTabs = false;
    public Boolean tick = false;
    public Boolean user = false;

}
