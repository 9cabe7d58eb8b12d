/*
 * Holds one device's network, version, naming, test-mode and dimming settings as JavaFX
 * properties, tied to the interface object that created it. Setters turn incoming values into
 * strings, with addresses stored without the leading slash that InetAddress.toString adds. Getters
 * parse those strings back and return null when a value is unset or cannot be resolved. Read-only
 * observable views let the UI bind to the values without reaching the setters.
 */
package com.mirivik.configurator.manima;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableFloatValue;
import javafx.beans.value.ObservableNumberValue;
import javafx.beans.value.ObservableStringValue;

public class Configuration implements Serializable{
    public ManimaInterface manimaInterface;
    
    Boolean useDHCP = false;
    SimpleStringProperty ipAddress = new SimpleStringProperty();
    SimpleStringProperty netMask = new SimpleStringProperty();
    SimpleStringProperty gateWay = new SimpleStringProperty();
    SimpleStringProperty macAddress = new SimpleStringProperty();
    SimpleStringProperty version = new SimpleStringProperty();
    SimpleStringProperty swVersion = new SimpleStringProperty();
    ArrayList<String> ledTypes = new ArrayList<String>();
    /**
     * The constructor fills this with a fresh LicenceOptions, so getLicenceOptions is non-null
     * until something sets null.
     */
    SimpleObjectProperty<LicenceOptions> licenceOptions = new SimpleObjectProperty();
    SimpleIntegerProperty groupId = new SimpleIntegerProperty();
    /**
     * Kept by setGroupId as a decimal string copy of groupId.
     */
    SimpleStringProperty groupIdString = new SimpleStringProperty();
    SimpleStringProperty name = new SimpleStringProperty();
    SimpleBooleanProperty testModeEnabled = new SimpleBooleanProperty();
    SimpleFloatProperty dimming = new SimpleFloatProperty();
    SimpleBooleanProperty isExtension = new SimpleBooleanProperty();
    SimpleIntegerProperty swVersionNB = new SimpleIntegerProperty();
    SimpleIntegerProperty minGuiVersion = new SimpleIntegerProperty();
    
    Configuration(ManimaInterface manimaInterface){
        this.manimaInterface = manimaInterface;
        licenceOptions.set(new LicenceOptions());
    }
    
    /**
     * useDHCP is a Boolean, so after setDHCP(null) this method throws NullPointerException on
     * unboxing.
     */
    public boolean getDHCP(){return useDHCP;}
    
    public InetAddress getIpAddress(){ 
        if(ipAddress.getValue() != null){
            try {
                return InetAddress.getByName(ipAddress.get());
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }
    
    public InetAddress getGateWay(){
        if(gateWay.getValue() != null){
            try {
                return InetAddress.getByName(gateWay.get());
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }
    
    public InetAddress getNetMask(){
        if(netMask.getValue() != null){
            try {
                return InetAddress.getByName(netMask.get());
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }
    
    /**
     * Takes the first six two-character alphanumeric runs and skips separators, so
     * "00:1A:2B:3C:4D:5E" gives [0, 26, 43, 60, 77, 94]. With fewer than six pairs, find fails and
     * group throws IllegalStateException. A pair with letters past F throws NumberFormatException,
     * and an unset address throws NullPointerException.
     */
    public int[] getMacAddress(){
        int[] arr = new int[6];
        String macString = macAddress.getValue();
        Pattern p = Pattern.compile("([0-9a-zA-Z]{2})");
        Matcher m = p.matcher(macString);
        for(int i=0;i<6;i++){
            m.find();
            arr[i] = Integer.parseInt(m.group(), 16);
        }
        return arr;
    }
    
    public void setIsExtension(Boolean isExtension){
        this.isExtension.set(isExtension);
    }
    
    public Boolean getIsExtension(){
        return isExtension.get();
    }
    
    public void setDHCP(Boolean useDHCP){this.useDHCP = useDHCP;}
    
    public void setIpAddress(InetAddress ipAddress){
        this.ipAddress.set(ipAddress.toString().substring(1));
    }
    
    public void setNetMask(InetAddress netMask){
        if(netMask != null)
            this.netMask.set(netMask.toString().substring(1));
    }
    
    public void setGateWay(InetAddress gateWay){
        if(gateWay!=null)
            this.gateWay.set(gateWay.toString().substring(1));
    }
    
    public void setMacAddress(String macAddress){
        this.macAddress.set(macAddress);
    }
    
    public void setLicenceOptions(LicenceOptions options){
        this.licenceOptions.set(options);
    }
    
    public LicenceOptions getLicenceOptions(){
        return licenceOptions.get();
    }
    
    public SimpleObjectProperty<LicenceOptions> getLicenceOptionsObs(){
        return licenceOptions;
    }
    
    public void setVersion(String version){
        // Prefixing "" turns a null argument into the text "null" instead of clearing the
        // property.
        this.version.set(""+version);
    }

    public void setVersionNB(int version){
        swVersionNB.set(version);
    }

    public void setMinGuiVersionNB(int version){
        minGuiVersion.set(version);
    }

    public void setSwVersion(String version){
        this.swVersion.set(""+version);
    }
    
    /**
     * Replaces the list contents in place, so a caller holding the list from getListOfLedtypes
     * sees the new types. A null array throws.
     */
    public void setListOfLedTypes(String[] list){
        ledTypes.clear();
        ledTypes.addAll(Arrays.asList(list));
    }
    
    /**
     * Returns the live list rather than a copy, so changes made by the caller alter this
     * configuration.
     */
    public ArrayList<String> getListOfLedtypes(){
        return ledTypes;
    }
    
    public ObservableStringValue ipAddressObsProperty(){
        return ipAddress;
    }
    
    public ObservableStringValue macAddressObsProperty(){
        return macAddress;
    }
    
    public ObservableStringValue versionObsProperty(){
        return version;
    }
    
    public ObservableStringValue swVersionObsProperty(){
        return swVersion;
    }
    
    public void setGroupId(int groupId){
        this.groupId.set(groupId);
        this.groupIdString.set(groupId+"");
    }
    
    public ObservableNumberValue groupIdObsProperty(){
        return groupId;
    }
    
    public void setName(String name){
        this.name.set(name);
    }
    
    public ObservableStringValue nameObsProperty(){
        return this.name;
    }
    
    public void setTestEnabled(Boolean bool){
        testModeEnabled.set(bool);
    }
    
    public ObservableBooleanValue testEnabledObsProperty(){
        return testModeEnabled;
    }

    public ObservableFloatValue dimmingObsProperty(){
        return dimming;
    }

    public void setDimmingValue(float dimming){
        this.dimming.set(dimming);
    }

}
