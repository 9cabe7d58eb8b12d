package com.mirivik.configurator.services.discovery;

import com.mirivik.configurator.manima.LicenceOptions;

import java.io.Serializable;
import java.net.InetAddress;

public class DiscoveryNode implements Serializable
{

  InetAddress ip;
  LicenceOptions LicenceOptions;
  String        SWString;
  int           SW;
  int           HW;
  String        HWString;
  String        Name;
  int           MinGuiVersion;
  String        MinGuiVersionString;
  String        MacAddress;
  Boolean       isExtension = false;

  public int disconnectCounter = 0;

  /**
   *
   * @return Ip address
   */
  public InetAddress getIp()
  {
    return ip;
  }

  /**
   * return Licence options
   * @return
   */
  public LicenceOptions getLicenceOptions()
  {
    return LicenceOptions;
  }

  /**
   * Retrun Software version as a string
   * @return
   */
  public String getSWString()
  {
    return SWString;
  }

  public Boolean getIsExtension() { return isExtension; }

    /**
     * return Software version as a integer
     * @return
     */
  public int getSW()
  {
    return SW;
  }

  /**
   * Return Hardware version
   * @return Hardware version
   */
  public int getHW()
  {
    return HW;
  }

  /**
   * Get Hardware version as a string
   * @return Hardware version as a string
   */
  public String getHWString()
  {
    return HWString;
  }

  /**
   * Get the name of the discoveredNodes node
   * @return
   */
  public String getName()
  {
    return Name;
  }

  /**
   * Get the min GUI version in integer.
   * @return
   */
  public int getMinGuiVersion()
  {
    return MinGuiVersion;
  }

  /**
   * Get the min gui version as a string.
   * @return
   */
  public String getMinGuiVersionString()
  {
    return MinGuiVersionString;
  }

  /**
   * Get the mac address.
   * @return
   */
  public String getMacAddress()
  {
    return MacAddress;
  }


  public void setIp(InetAddress ip) { this.ip = ip; }

  public void setMacAddress(String macAddress) { MacAddress = macAddress; }
}
