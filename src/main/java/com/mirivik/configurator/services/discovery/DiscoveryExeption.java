/*
 * Checked exception for discovery errors, such as starting the service twice.
 */
package com.mirivik.configurator.services.discovery;

public class DiscoveryExeption extends Exception
{
    public DiscoveryExeption(String string) { super(string); }
}
