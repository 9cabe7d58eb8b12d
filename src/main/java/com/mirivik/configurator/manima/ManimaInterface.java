/*
 * Models one networked device on the client side and exchanges JSON-RPC messages with it. Each
 * request method builds a call with JsonGenerator and hands it to ManimaInterfaceService, either
 * addressed through this instance or as a broadcast. Replies come back through parse and
 * receiveMessage, which use the call id to pick a handler. The handler copies JsonParser results
 * into the observable lists, maps and properties that the UI reads. Handlers run on the JavaFX
 * thread through Platform.runLater, while a java.util.Timer created in the constructor polls the
 * device once a second from its own thread. Many write replies trigger a matching read so local
 * state is refreshed from the device, and a few setters also change local state at once.
 */
package com.mirivik.configurator.manima;

import com.google.inject.Inject;
import com.mirivik.configurator.controllers.Maincontroller;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.services.ManimaInterfaceService;
import com.mirivik.configurator.services.ManimaVersionService;
import com.mirivik.configurator.services.SelectedTabService;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.Alert;

import utils.LogManager;

/**
 * Instances come from Guice injection, both for the application and inside the GETEXTENSIONS
 * handler, which builds one for each extension that has no matching registered interface.
 */
public class ManimaInterface {

    /**
     * Device configuration model, built in the constructor with a back reference to this instance;
     * it holds the IP address that getIp and the polling timer read.
     */
    Configuration settings;
    JsonParser parser;
    ManimaInterfaceService manimaInterfaceService;
    ManimaVersionService manimaVersionService;
    private final SelectedTabService selectedTabService;
    /**
     * Replaced wholesale on each GETRECORDINGS reply, as the loop effect, segment effect and
     * command lists are on their own replies.
     */
    public ObservableList<String> recordingsList = FXCollections.observableArrayList();
    public ObservableList<String> loopEffectsList = FXCollections.observableArrayList();
    public ObservableList<SegmentEffect> segmentEffectsList = FXCollections.observableArrayList();
    /**
     * Keyed by a zero-based index while each Player carries a number one higher, so key 0 holds
     * the player created as Player(1); see getOrCreatePlayer.
     */
    public HashMap<Integer, Player> players = new HashMap<>();
    /**
     * True while any entry of the last statusArray in a player-status reply reported PLAY;
     * recomputed only when a reply contains that array.
     */
    public SimpleBooleanProperty playing = new SimpleBooleanProperty(false);
    /**
     * GETDMXSETTINGS replies only update entries already present; this class reads the map but
     * never adds to it.
     */
    public HashMap<Integer, DmxPort> dmxNodes = new HashMap();
    /**
     * Filled lazily by getOrCreateOutputPort, both from replies and from the LED setters.
     */
    public HashMap<Integer, OutputPort> outputPorts = new HashMap();
    /**
     * Keyed by executor name; getExecutor adds entries on demand while triggers are distributed.
     */
    public HashMap<String, ManimaExecutor> executors = new HashMap<>();
    public ObservableList<String> commandList  = FXCollections.observableArrayList();
    public AnalogInput analogInput = new AnalogInput();
    public DigitalInput digitalInput = new DigitalInput();
    /**
     * Non-null only between startUpdate and finishUpdate; GETUPDATEFLAG replies are forwarded to
     * it and getFwUpdateRunning tests it.
     */
    public ManimaInterfaceUpdater updater = null;
    /**
     * Set to true by every reply that is not an error response and by the MAC matching in
     * GETEXTENSIONS; nothing in this class sets it back to false.
     */
    public boolean online = false;
    /**
     * Its status follows the start, stop and status replies of the recorder calls.
     */
    public Recorder recorder = new Recorder();
    public ObservableList<LogEntry> log = FXCollections.observableArrayList();
    /**
     * Appended to, not replaced, on each GETERRORS reply, so with the one-second poll it keeps
     * gathering entries.
     */
    public ObservableList<ErrorType> errors = FXCollections.observableArrayList();
    public ObservableList<ManimaSegment> segments = FXCollections.observableArrayList();
    /**
     * Reconciled in place by GETPARAMETERLIST, so objects already in the list survive a refresh
     * and keep their identity.
     */
    public ObservableList<ManimaParameter> parameters = FXCollections.observableArrayList();
    public ObservableList<ManimaParameterCategory> parametercategories = FXCollections.observableArrayList();
    public ObservableList<ManimaParameterTab> parametertabs = FXCollections.observableArrayList();
    /**
     * Rebuilt on each GETEXTENSIONS reply and linked to interfaces by MAC address.
     */
    public ObservableList<ManimaExtension> extensions = FXCollections.observableArrayList();
    /**
     * Holds only parameter names taken from the GETEXTENSIONTRIGGERPARAMETERS reply.
     */
    public ObservableList<String> extensionTriggerParameters = FXCollections.observableArrayList();
    /**
     * Read by the polling timer to choose between asking for errors and asking for the version.
     */
    public SimpleBooleanProperty isReachable = new SimpleBooleanProperty(false);
    public ObservableList<FailureHandler.Failure> failures = FXCollections.observableArrayList();
    public ObservableList<FailureHandler.Solution> solutions = FXCollections.observableArrayList();
    public ObservableList<LoopParameter> newparametersList = FXCollections.observableArrayList();
    public SimpleStringProperty parameterErrorMsg = new SimpleStringProperty();
    public SimpleBooleanProperty parametersReady = new SimpleBooleanProperty();
    /**
     * Estimated moment the device booted, derived from a GETTICK reply; passed to
     * JsonParser.getErrors and null until a tick reply has been handled.
     */
    public Date bootTime = null;
    /**
     * User set by a GETUSER reply and attached to network, factory-reset, parameter and action
     * calls; those calls can be sent while it is still null.
     */
    public SimpleObjectProperty<User> currentUser = new SimpleObjectProperty<>(null);
    /**
     * The open action dialog, created when a CALLACTION reply asks for more input and cleared when
     * an action is accepted.
     */
    public DialogState dialogState = null;
    /**
     * Read when a CALLACTION reply creates a DialogState, so its value at that moment is the
     * category the dialog receives.
     */
    public ManimaParameterCategory currentCategory = null;
    /**
     * Both flags are recomputed by the firmware-version listener set up in the constructor.
     */
    public SimpleBooleanProperty updateAvailable = new SimpleBooleanProperty(false);
    public SimpleBooleanProperty guiNotCompatible = new SimpleBooleanProperty(false);

    /**
     * Call ids: the same number names an outgoing request and selects the handler for its reply in
     * receiveMessage, so each value has to stay unique within this table.
     */
    static final int ID_SETNETWORK = 2;
    static final int ID_GETNETWORK = 3;
    static final int ID_SETMAPPING = 5;
    static final int ID_GETMAPPING = 6;
    static final int ID_GETVERSION = 7;
    static final int ID_GETLICENCEOPTIONS = 8;
    static final int ID_SETLEDTYPE = 14;
    static final int ID_GETLEDTYPE = 15;
    static final int ID_GETALLLEDTYPE = 16;
    static final int ID_GETRECORDINGS = 17;
    static final int ID_GETPLAYERSTATUS = 18;
    static final int ID_SETPLAYERFILE = 19;
    static final int ID_STARTPLAYER = 20;
    static final int ID_STOPPLAYER = 21;
    static final int ID_STARTRECORDER = 22;
    static final int ID_STOPRECORDER = 23;
    static final int ID_GETRECORDERSTATUS = 24;
    static final int ID_SETPLAYERSTARTBOOT = 25;
    static final int ID_SETPLAYERREPEATS = 26;
    static final int ID_ENABLEDMX = 27;
    static final int ID_GETDMXSETTINGS = 28;
    static final int ID_SETDMXUNIVERSE = 29;
    static final int ID_GETTRIGGERS = 30;
    static final int ID_GETCOMMANDS = 31;
    static final int ID_REGISTERTRIGGER = 32;
    static final int ID_REMOVETRIGGER = 33;
    static final int ID_STORETRIGGERS = 34;
    static final int ID_SETANASETTINGS= 35;
    static final int ID_GETANASETTINGS= 36;
    static final int ID_SETANAPORTSETTINGS= 37;
    static final int ID_GETANAPORTSETTINGS= 38;
    static final int ID_SETDIGPORTSETTINGS= 39;
    static final int ID_GETDIGPORTSETTINGS= 40;
    static final int ID_SETPLAYERSYNCPLAYBACK = 41;
    static final int ID_GETUPDATEFLAG = 42;

    static final int ID_GETGROUPID = 44;
    static final int ID_SETGROUPID = 45;
    static final int ID_SETDMXDIMMING = 46;
    static final int ID_SETNAME = 47;
    static final int ID_GETNAME = 48;
    static final int ID_SETENABLETEST = 49;
    static final int ID_GETENABLETEST = 50;
    static final int ID_GETLEDCOLORS = 51;
    static final int ID_SETLEDCOLORORDER = 52;
    static final int ID_GETLEDCOLORORDER = 53;
    static final int ID_SETDIMMING = 54;
    static final int ID_GETDIMMING = 55;
    static final int ID_REBOOT = 56;
    static final int ID_RESETFACTORYDEFAULTS = 57;
    static final int ID_GETLOOPEFFECTS = 58;
    static final int ID_SETLOOPEFFECT = 59;
    static final int ID_GETLOOPEFFECTSTATUS = 60;
    static final int ID_GETLOOPEFFECT = 61;
    static final int ID_GETCURRENTSEGMENTS = 62;
    static final int ID_CREATESEGMENT = 63;
    static final int ID_REMOVESEGMENT = 64;
    static final int ID_ACTIVATESEGMENTEFFECT = 65;
    static final int ID_EDITSEGMENT = 66;
    static final int ID_GETALLSEGMENTEFFECTS = 67;
    /**
     * Public, unlike its neighbours, so code outside this package can refer to the error-poll id.
     */
    public static final int ID_GETERRORS = 68;
    static final int ID_GETSEGMENTEFFECT=69;
    static final int ID_EDITSEGMENTID=70;
    static final int ID_GETPARAMETERLIST = 71;
    static final int ID_GETPARAMETERCATEGORIES = 72;
    static final int ID_SETPARAMETER = 73;
    static final int ID_GETEXTENSIONS = 74;
    static final int ID_DEREGISTEREXTENSION = 75;
    static final int ID_REGISTEREXTENSION = 76;
    static final int ID_GETEXTENSIONTRIGGERS = 77;
    static final int ID_GETEXTENSIONTRIGGERPARAMETERS = 78;
    static final int ID_REGISTEREXTENSIONTRIGGER = 79;
    static final int ID_DEREGISTEREXTENSIONTRIGGER = 80;
    static final int ID_GETFAILURES = 81;
    static final int ID_GETSOLUTIONS = 82;
    static final int ID_CREATEFAILUREHANDLER = 83;
    static final int ID_ADDFAILUREHANDLER = 84;
    static final int ID_REMOVEFAILUREHANDLER = 85;
    static final int ID_GETPARAMETER = 86;
    static final int ID_GETPARAMETERTABS = 87;
    static final int ID_GETTICK = 88;
    static final int ID_GETUSER=89;
    static final int ID_CALLACTION=90;
    //Discovery broadcast
    public static final int ID_DISCOVERY = 255;


    /**
     * Started in the constructor and stopped only by stopErrorListening.
     */
    private Timer timer;

    /**
     * Guice supplies the three services; the constructor installs the version listener and starts
     * polling at once, so a new instance begins sending as soon as its settings hold an IP
     * address.
     */
    @Inject
    public ManimaInterface(ManimaInterfaceService manimaInterfaceService, ManimaVersionService manimaVersionService, SelectedTabService selectedTabService) {
        this.settings = new Configuration(this);
        // Recomputes both compatibility flags on each firmware version change. Extensions are
        // compared with minPolluxVersion, other devices with minMagnusVersion; for example, a
        // non-extension reporting 110 against a minimum of 120 sets updateAvailable, while 120 or
        // more clears it.
        settings.swVersionNB.addListener((observable, oldValue, newValue) -> {
            if(!settings.isExtension.getValue() && newValue.intValue() < manimaVersionService.minMagnusVersion){
                updateAvailable.set(true);
            }
            else if(settings.isExtension.getValue()){
                if(newValue.intValue() < manimaVersionService.minPolluxVersion){
                    updateAvailable.set(true);
                }
                else{
                    updateAvailable.set(false);
                }
            }
            else{
                updateAvailable.set(false);
            }

            // Independent of the branch above: if the device requires GUI version 5 while this GUI
            // reports 4, guiNotCompatible becomes true; equal or lower requirements clear it.
            if(settings.minGuiVersion.getValue() > manimaVersionService.guiVersion){
                guiNotCompatible.set(true);
            }
            else{
                guiNotCompatible.set(false);
            }

        });
        this.parser = new JsonParser();
        this.manimaInterfaceService = manimaInterfaceService;
        this.manimaVersionService = manimaVersionService;
        this.selectedTabService = selectedTabService;
        //poll the device every second: errors when reachable, otherwise the version
        this.timer = new Timer();
        // schedule with delay 0 and period 1000 runs the first poll immediately and then every
        // 1000 ms on the Timer's own thread, not the JavaFX thread; the reply handlers are moved
        // to the FX thread in receiveMessage.
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Nothing is sent until the settings hold an address.
                if (getIp()!=null){
                    if(isReachable.get()){
                        getErrors();
                    }
                    else{
                        getVersion();
                    }
                    // Player 1's status is polled only once licence options are known and include
                    // playback.
                    if(settings.licenceOptions.get()!= null && settings.licenceOptions.get().playback){
                        getPlayerStatus(1);
                    }
                }
            }
        },0, 1000);
    }

    /**
     * A java.util.Timer cannot be scheduled again after cancel, so this stops polling for this
     * instance for good; the GETEXTENSIONS handler uses it on placeholder interfaces.
     */
    public void stopErrorListening(){
        this.timer.cancel();
    }

    public void getName(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getName());
    }

    /**
     * Only sends; the local name changes when the SETNAME reply triggers getName and that reply is
     * parsed.
     */
    public void setName(String name){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setName(name));
    }

    public void getEnableTest(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getEnableTest());
    }

    /**
     * The local test flag is refreshed the same way, through the SETENABLETEST reply triggering
     * getEnableTest.
     */
    public void setEnableTest(Boolean enabled){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setEnableTest(enabled));
    }

    /**
     * Broadcast instead of sent through this instance, with the current user attached; the reply
     * is not handled by a case of its own.
     */
    public void setNetworkSettings(boolean DHCP, InetAddress ipAddress, InetAddress subnet, InetAddress gateway, int[] mac){
        manimaInterfaceService.sendBroadcast(JsonGenerator.createJsonForNetworksettings(DHCP, ipAddress, gateway, subnet, mac, currentUser.get()));
    }

    public void getNetworkSettings(){
        this.manimaInterfaceService.sendBroadcast(JsonGenerator.getCall(ID_GETNETWORK));
    }

    /**
     * Checks whether JsonGenerator knows an id by building the call and treating any
     * RuntimeException as unknown; the built call is discarded. The unknown-id recovery in
     * receiveMessage uses it before resending.
     */
    public boolean isCall(int id){
        try{
            JsonGenerator.getCall(id);
            return true;
        } catch (RuntimeException e){
            return false;
        }
    }

    public JsonRPCCall getCallByID(int id){
        return JsonGenerator.getCall(id);
    }

    public void setMappingTable(ObservableList mapping, int portnr){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.createJsonForMappingtable(mapping, portnr));
    }

    /**
     * The GETMAPPING reply names the port, and the mapping is stored on that port, creating it if
     * needed.
     */
    public void getMappingTable(int portnr){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getMappingTable(portnr));
    }

    public void getLedTypes(int portnr){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getLedtypes(portnr));
    }

    public void getLicenceOptions(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETLICENCEOPTIONS));
    }

    /**
     * Logs one generated JSON copy, sends a second one, and updates the local port right away
     * instead of waiting for a reply; an unknown port is created first.
     */
    public void setLedType(int portnr, String ledType){
        LogManager.log(JsonGenerator.getGson().toJson(JsonGenerator.setLedtypes(portnr, ledType)));
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setLedtypes(portnr, ledType));
        //update
        getOrCreateOutputPort(portnr).setledType(ledType);
    }

    public void getLedColorOrder(int portnr){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getLedColorOrder(portnr));
    }

    /**
     * The local port stores the order joined with dashes, so a list of R, G and B is saved as
     * "R-G-B".
     */
    public void setLedColorOrder(int portnr, List<String> colorOrder){
        LogManager.log(JsonGenerator.getGson().toJson(JsonGenerator.setLedColorOrder(portnr, colorOrder)));
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setLedColorOrder(portnr, colorOrder));
        //update
        getOrCreateOutputPort(portnr).setLedColorOrder(String.join("-", colorOrder));
    }

    public void getLedColors(){
        this.manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getLedColors());
    }

    public void setPlayerFile(int playerId, String file){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setPlayerFile(playerId,file));
    }

    public void setPlayerStartBoot(int playerId, boolean enabled){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setPlayerStartBoot(playerId, enabled));
    }

    public void setPlayerSyncPlayback(int playerId, boolean enabled){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setPlayerSyncPlayback(playerId, enabled));
    }

    public void getAllLoopEffects() {
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getAllLoopEffects());
    }

    public void getSegmentEffect(int segmentId){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getSegmentEffect(segmentId));
    }

    public void getAllSegmentEffects() {
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getAllSegmentEffects());
    }

    /**
     * The reply is handled together with the other segment edits and leads to a full getSegments
     * refresh.
     */
    public void editSegmentId(int oldId, int newId){manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.editSegmentID(oldId, newId));}

    /**
     * Clears readiness, status and error on the local player before sending, so the SETLOOPEFFECT
     * and GETLOOPEFFECTSTATUS replies start from empty values. The local key is playerId-1:
     * setLoopEffect(1, ...) resets the player stored under key 0.
     */
    public void setLoopEffect(int playerId, String effect, ArrayList<LoopParameter> parameters){
        getOrCreatePlayer(playerId-1).setLoopeffectParametersReady(false);
        getOrCreatePlayer(playerId-1).setLoopEffectStatus(null);
        getOrCreatePlayer(playerId-1).setLoopEffectError(null);
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setLoopEffect(playerId, effect, parameters));
    }

    public void getLoopEffect(int playerId){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getLoopEffect(playerId));
    }

    public void getLoopEffectStatus(int playerID){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getLoopEffectStatus(playerID));
    }

    /**
     * Called every second by the timer while isReachable is true; its reply is exempt from error
     * alerts.
     */
    public void getErrors() {
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETERRORS));
    }

    public void setGroupId(int groupId){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setGroupId(groupId));
    }

    public void getGroupId(){
        this.manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getGroupId());
    }

    /**
     * Updates the local repeat count before sending; HashMap.get returns null for an unknown key,
     * so the player under key playerId-1 has to exist already.
     */
    public void setPlayerRepeat(int playerId, int repeats){
        players.get(playerId - 1).repeats.set(repeats);
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setPlayerRepeats(playerId, repeats));
    }

    public void startPlayer(int playerId){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.startPlayer(playerId));
    }

    public void stopPlayer(int playerId){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.stopPlayer(playerId));
    }

    public void getPlayerStatus(int playerId){
        this.manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getPlayerStatus(playerId));
    }

    /**
     * A group id of 0 sends sync=false; any other value, for example 3, sends sync=true.
     */
    public void startRecorder(String filename){
        boolean sync = settings.groupId.getValue().intValue() != 0;
        this.manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.startRecorder(filename, sync));
    }

    public void stopRecorder(){
        this.manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_STOPRECORDER));
    }

    public void getRecorderStatus(){
        this.manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETRECORDERSTATUS));
    }

    public void getAllLedTypes(){
        this.manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETALLLEDTYPE));
    }

    public void getRecordings(){
        this.manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETRECORDINGS));
    }

    /**
     * Once an address is set, the polling timer starts sending.
     */
    public void setIp(InetAddress ip){
        settings.setIpAddress(ip);
    }

    public Configuration getSettings(){
        return settings;
    }

    /**
     * The reply is handled in the CALLACTION case, which either closes the dialog or opens and
     * fills one.
     */
    public void callAction(String actionName, ManimaParameterCategory category, ManimaParameter parameter, ArrayList<ManimaParameter> parameters){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.callAction(actionName, category, parameter, parameters, currentUser.get()));
    }

    /**
     * Maps the mode name to three flags: Master is direction 0 and enabled, Slave is direction 1
     * and enabled, Inputsource is direction 1, enabled and marked as input source. Any other
     * string, including a different letter case, keeps the defaults and so sends enabled=false;
     * mode.equals needs a non-null name.
     */
    public void setDMXMode(int dmxId, String mode){
        int direction = 0;
        boolean enabled = false;
        boolean inputsource = false;

        if(mode.equals("Master")){
            direction = 0;
            enabled = true;
        }
        else if(mode.equals("Slave")){
            direction = 1;
            enabled = true;
        }
        else if(mode.equals("Inputsource")){
            direction=1;
            enabled=true;
            inputsource=true;
        }

        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.enableDMX(dmxId, direction, enabled, inputsource));
    }

    /**
     * The reply updates the port only if its id is already a key of dmxNodes.
     */
    public void getDMXSettings(int dmxId){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getDmxSettings(dmxId));
    }

    public void setDMXUniverse(int dmxId, int universe){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setDmxUniverse(dmxId, universe));
    }

    public void setDMXDimming(int dmxId, boolean enabled){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setDMXDimming(dmxId, enabled));
    }

    /**
     * The local dimming value is set right after sending, without waiting for the device to
     * confirm it.
     */
    public void setGlobalDimming(float value){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setDimmingValue(value));
        getSettings().dimming.set(value);
    }

    public void getGlobalDimming(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETDIMMING));
    }

    public void rebootDevice(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_REBOOT));
    }

    /**
     * The current user travels with the reset request.
     */
    public void resetDeviceToFactoryDefaults(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.factoryReset(currentUser.get()));
    }

    public void getANASettings(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getAnaSettings());
    }

    /**
     * Translates the UI label into the device code: Disabled 0, Functions 1, LED data 2. An
     * unrecognised label also yields 0; the reply triggers getANASettings.
     */
    public void setANASettings(String status, int universe, int offset){
        int intStatus = 0;
        switch (status){
            case "Disabled":
                intStatus = 0;
                break;
            case "Functions":
                intStatus = 1;
                break;
            case "LED data":
                intStatus = 2;
                break;
            default:
                break;
        }
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setAnaSettings(intStatus, universe, offset));
    }

    public void getANAPortSettings(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getAnaPortSettings());
    }

    public void setANAPortSettings(int port, int type){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setAnaPortSettings(port, type));
    }

    public void getdigPortSettings(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getDigPortSettings());
    }

    /**
     * A null status returns without sending anything. Enabled maps to 1, while Disabled and any
     * other label map to 0.
     */
    public void setDigPortSettings(String status){
        int intStatus = 0;
        if(status == null){
            return;
        }
        switch (status){
            case "Disabled":
                intStatus = 0;
                break;
            case "Enabled":
                intStatus = 1;
                break;
            default:
                break;
        }
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setDigPortSettings(intStatus));
    }

    public void getTriggers(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getTriggers());
    }

    /**
     * The reply carries the updated trigger list, which receiveMessage redistributes to the
     * executors and then stores.
     */
    public void registerTrigger(String command, String executor, int channel){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.registerTrigger(command, executor, channel));
    }

    /**
     * The reply only leads to storeTriggers.
     */
    public void removeTrigger(String command, String executor, int channel){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.removeTrigger(command, executor, channel));
    }

    public void storeTriggers(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_STORETRIGGERS));
    }

    public void getCommands(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCommands());
    }

    /**
     * Also issued after each reply to a segment create, edit, remove, effect activation or id
     * change.
     */
    public void getSegments(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETCURRENTSEGMENTS));
    }

    public void createSegment(ManimaSegment segment){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.createSegment(segment));
    }

    public void editSegment(ManimaSegment segment){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.editSegment(segment));
    }

    public void removeSegment(ManimaSegment segment){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.removeSegment(segment));
    }

    public void activateSegmentEffect(ManimaSegment segment, SegmentEffect effect){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.activateEffectOnSegment(segment, effect));
    }

    /**
     * The reply is merged into parameters rather than replacing it; see the GETPARAMETERLIST case.
     */
    public void getParameterList(String category, Boolean onlyTriggers){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getParameterList(category, onlyTriggers, currentUser.get()));
    }

    /**
     * Sent by the GETPARAMETERLIST handler for each parameter that has a failure category; the
     * reply only refreshes that parameter's failure handlers.
     */
    public void getParameter(ManimaParameter parameter){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getParameter(parameter, currentUser.get()));
    }

    public void setParameter(ManimaParameter parameter){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.setParameter(parameter, currentUser.get()));
    }

    public void getParameterCategories(String tab){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getParameterCategories(tab, currentUser.get()));
    }

    public void getParameterTabs(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getParameterTabs(currentUser.get()));
    }

    /**
     * The reply sets bootTime, which later error replies are parsed against.
     */
    public void getTick(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getTick());
    }

    public void getExtensions(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getExtensions());
    }

    /**
     * Like registerExtension, logs one generated JSON copy and sends another; either reply
     * triggers getExtensions.
     */
    public void deregisterExtension(ManimaExtension extension){
        LogManager.log(JsonGenerator.getGson().toJson(JsonGenerator.deregisterExtension(extension)));
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.deregisterExtension(extension));
    }

    public void registerExtension(ManimaExtension extension, ManimaExtension.ExtensionMode mode){
        LogManager.log(JsonGenerator.getGson().toJson(JsonGenerator.registerExtension(extension, mode)));
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.registerExtension(extension ,mode));
    }

    /**
     * Parse a new Json string received from the manima interface
     *
     * @param id        the id of the Jsonrpc packet
     * @param jsonString the string to parse
     * @return int status: 0 if the string is valid json, -1 otherwise
     */
    public int parse(int id, String jsonString) {

        // An error response is still valid JSON, so this returns 0 even when receiveMessage
        // reports false for it.
        if (JsonParser.isJson(jsonString)) {
            receiveMessage(id, jsonString);
            return 0;
        }
        return -1;
    }

    /**
     * Broadcast with the device MAC address instead of going through the IP; errors from this call
     * raise no alert, and a successful reply sets currentUser.
     */
    public void getUser(String password){
        manimaInterfaceService.sendBroadcast(JsonGenerator.getUser(password, getSettings().getMacAddress()));
    }

    public void getExtensionTriggers(ManimaExtension extension){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getExtensionTriggers(extension));
    }

    /**
     * Register and deregister replies refresh the triggers of every known extension.
     */
    public void registerExtensionTrigger(ManimaExtension extension, ExtensionTrigger trigger){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.registerExtensionTriggers(extension, trigger));
    }

    public void deRegisterExtensionTrigger(ManimaExtension extension, ExtensionTrigger trigger){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.deregisterExtensionTriggers(extension, trigger));
    }

    public void getFailures(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETFAILURES));
    }

    public void getSolutions(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETSOLUTIONS));
    }

    /**
     * The reply to this call has no effect in receiveMessage.
     */
    public void addFailureHandler(int failureId, int solutionId, int failureUserData, ArrayList<LoopParameter> parameters){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.addFailureHandler(failureId, solutionId, failureUserData, parameters));
    }

    public void removefailurehandler(FailureHandler handler){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.removeFailureHandler(handler));
    }

    /**
     * What is done with the received message
     *
     * @param id    the message id
     * @param jsonString the json string to parse
     * @return false if the message is an error response, true otherwise
     */
    public boolean receiveMessage(int id, String jsonString) {
        // Error responses return before the handler switch, so no local state changes for a failed
        // call.
        if (JsonParser.json_isError(jsonString)) {
            if(id != ID_GETERRORS && id != ID_GETNAME && id != ID_GETENABLETEST && id != ID_GETALLLEDTYPE && id != ID_GETUSER){ //don't show messages for getErrors, getName, getEnableTest, getAllLedTypes and getUser
                JsonParser.json_getError(jsonString);
                String errorData = JsonParser.json_getErrorData(jsonString);
                String errorCodeKey = JsonParser.json_getErrorCode(jsonString);
                // Alerts have to be shown on the JavaFX thread, hence runLater.
                // InetAddress.toString() gives "host/address", and with no host name the string
                // starts with the slash that substring(1) removes.
                Platform.runLater(() -> Maincontroller.setAlertDialog(Alert.AlertType.ERROR, "Error: " + errorCodeKey + "\nMessage: " + errorData + "\nIp: " + getIp().toString().substring(1)));
            }
            return false;
        }
        //update online flag
        online = true;

        //now handle the message accordingly:
        try {
            // The whole dispatch is queued onto the JavaFX thread because the handlers change
            // observable lists and properties; this method therefore returns true before any
            // handler has run.
            Platform.runLater(() -> {
                switch (id) {
                    case -1:
                        //id unknown: extract it from the string and resend the matching call
                        System.out.println("Error parsing the string");
                        // Matches the id field with optional spaces before the number and before
                        // the comma: in {"id": 71 ,"result":...} group 1 is "71". Only an id that
                        // JsonGenerator can rebuild, as checked by isCall, is resent.
                        String pattern = "\"id\": *?(\\d+) *?,";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(jsonString);
                        if (m.find()) {
                            System.out.println("Extracted ID: " + m.group(1));
                            if (isCall(Integer.parseInt(m.group(1)))) {
                                manimaInterfaceService.sendJSONRPCPacket(this, getCallByID(Integer.parseInt(m.group(1))));
                                System.out.println("Resent call");
                            }
                        }
                        break;
                    // Copies the DHCP flag, address, mask and gateway into the settings; the new
                    // address is what getIp returns from then on.
                    case ID_GETNETWORK:
                        getSettings().setDHCP(JsonParser.getDHCP(jsonString));
                        getSettings().setIpAddress(JsonParser.getIPAddress(jsonString));
                        getSettings().setNetMask(JsonParser.getSubnetAddress(jsonString));
                        getSettings().setGateWay(JsonParser.getGWAddress(jsonString));
                        break;
                    case ID_GETMAPPING:
                        int port = JsonParser.getPortfromjson(jsonString);
                        getOrCreateOutputPort(port).setMapping(JsonParser.getMapFromMapping(jsonString));
                        break;
                    // No handler: a version reply only sets online.
                    case ID_GETVERSION:
                        break;
                    case ID_GETLICENCEOPTIONS:
                        getSettings().setLicenceOptions(JsonParser.getLicenceOptions(jsonString));
                        break;
                    case ID_GETALLLEDTYPE:
                        getSettings().setListOfLedTypes(JsonParser.getListOfTypes(jsonString));
                        break;
                    case ID_GETLEDTYPE:
                        getOrCreateOutputPort(JsonParser.getPortfromjson(jsonString)).setledType(JsonParser.getLedtype(jsonString));
                        break;
                    case ID_GETLEDCOLORORDER:
                        getOrCreateOutputPort(JsonParser.getPortfromjson(jsonString)).setLedColorOrder(JsonParser.getLedColorOrder(jsonString));
                        break;
                    case ID_GETRECORDINGS:
                        recordingsList.clear();
                        recordingsList.addAll(JsonParser.getRecordings(jsonString));
                        break;
                    // The status is always applied, while filename, repeats, start-at-boot and
                    // sync playback are applied only when the parser returns non-null, so a short
                    // reply leaves them unchanged.
                    case ID_GETPLAYERSTATUS:
                        int playerId = JsonParser.getPlayerId(jsonString);
                        Player player = getOrCreatePlayer(playerId);
                        Player.PlayerStatus status = JsonParser.getPlayerStatus(jsonString);
                        String filename = JsonParser.getPlayerFilename(jsonString);
                        Integer repeats = JsonParser.getPlayerRepeats(jsonString);
                        Boolean startAtBoot = JsonParser.getPlayerStartAtBoot(jsonString);
                        Boolean syncPlayback= JsonParser.getPlayerSyncPlayback(jsonString);
                        JsonParser.getPlayerAutoloop(jsonString);
                        JsonParser.getPlayerAutoloopStatus(jsonString);
                        player.setStatus(status);
                        if (filename != null) {
                            player.setFilename(filename);
                        }
                        if (repeats != null) {
                            player.setRepeats(repeats);
                        }
                        if (startAtBoot != null) {
                            player.setStartAtBoot(startAtBoot);
                        }
                        if(syncPlayback != null){
                            player.setSyncPlayback(syncPlayback);
                        }
                        //handle the statusArray:
                        if(JsonParser.getResult(jsonString).has("statusArray")){
                            boolean playing = false;
                            for(int i = 0; i < JsonParser.getPlayerArrayLength(jsonString); i++){
                                int playerID = JsonParser.getPlayerIdfromArray(jsonString, i);
                                Player.PlayerStatus playerstatus = JsonParser.getPlayerStatusfromArray(jsonString, i);
                                getOrCreatePlayer(playerID).setStatus(playerstatus);
                                if(playerstatus == Player.PlayerStatus.PLAY){
                                    playing=true;
                                }
                            }
                            this.playing.set(playing);
                        }
                        break;
                    case ID_STARTPLAYER:
                        int playerid = JsonParser.getPlayerId(jsonString);
                        // Start and stop replies only touch players already in the map, looked up
                        // by the id in the reply; a stop is recorded as PAUSE, and the filename is
                        // taken from the reply.
                        if (players.containsKey(playerid)) {
                            String filename1 = JsonParser.getPlayerFilename(jsonString);
                            players.get(playerid).setStatus(Player.PlayerStatus.PLAY);
                            players.get(playerid).setFilename(filename1);
                        }
                        break;
                    case ID_STOPPLAYER:
                        int pid = JsonParser.getPlayerId(jsonString);
                        if (players.containsKey(pid)) {
                            String filename1 = JsonParser.getPlayerFilename(jsonString);
                            players.get(pid).setStatus(Player.PlayerStatus.PAUSE);
                            players.get(pid).setFilename(filename1);
                        }
                        break;
                    case ID_STARTRECORDER:
                        recorder.setStatus(Recorder.RECORDERStatus.RECORDING);
                        break;
                    case ID_STOPRECORDER:
                        recorder.setStatus(Recorder.RECORDERStatus.NOT_RECORDING);
                        break;
                    case ID_GETRECORDERSTATUS:
                        Recorder.RECORDERStatus status1 = JsonParser.getRecorderStatus(jsonString);
                        // Sync status and slave count are read only when the licence allows sync
                        // recording. The slave error list is replaced on each reply, and the
                        // filename is kept when the reply has none.
                        if(settings.getLicenceOptions().syncrecording){
                            Recorder.SYNCRECORDERStatus syncStatus = JsonParser.getSyncRecorderStatus(jsonString);
                            int slaveCount = JsonParser.getNbOfSlaves(jsonString);
                            recorder.setSyncStatus(syncStatus);
                            recorder.setNbOfSlaves(slaveCount);
                        }
                        String error1 = JsonParser.getRecorderError(jsonString);
                        recorder.setRecorderError(error1);
                        String filename2 = JsonParser.getPlayerFilename(jsonString);
                        recorder.setStatus(status1);
                        recorder.syncRecordingErrors.clear();
                        ArrayList<String> slaveErrors = JsonParser.getSlaveRecorderErrors(jsonString);
                        recorder.syncRecordingErrors.addAll(slaveErrors);
                        if (filename2 != null) {
                            recorder.setFilename(filename2);
                        }
                        break;
                    // The braces give this case its own scope, so its mode and universe do not
                    // clash with the variables of the same names in the ANA settings case; only
                    // ports already in dmxNodes are updated.
                    case ID_GETDMXSETTINGS: {
                        int dmxId = JsonParser.getDmxId(jsonString);
                        if (dmxNodes.containsKey(dmxId)) {
                            DmxPort.DmxMode mode = JsonParser.getDmxMode(jsonString);
                            Integer universe = JsonParser.getDmxUniverse(jsonString);
                            boolean dimmingEnabled = JsonParser.getDmxDimming(jsonString);
                            dmxNodes.get(dmxId).setMode(mode);
                            dmxNodes.get(dmxId).setUniverse(universe);
                            dmxNodes.get(dmxId).setDimmingEnabled(dimmingEnabled);
                        }
                        break;
                    }
                    case ID_GETTRIGGERS:
                        // A null list means the reply could not be parsed, and the current
                        // triggers stay untouched.
                        ArrayList<Trigger> triggers = JsonParser.getTriggers(jsonString);
                        //if failed to parse triggers, return
                        if (triggers == null) {
                            break;       //abort processing
                        }
                        // Every executor is emptied first, then the sorted triggers are handed to
                        // their executor by name, creating executors on demand; an executor that
                        // receives no trigger stays in the map, empty.
                        executors.forEach((s, manimaExecutor) -> manimaExecutor.clearTriggers());
                        Collections.sort(triggers);
                        triggers.forEach(trigger -> {
                            ManimaExecutor manimaExecutor = getExecutor(trigger.executor.get());
                            manimaExecutor.addTrigger(trigger);
                        });
                        break;
                    case ID_GETCOMMANDS:
                        commandList.clear();
                        ArrayList<String> commands = JsonParser.getCommands((jsonString));
                        commandList.addAll(commands);
                        break;
                    // The register reply carries the full trigger list, rebuilt here exactly as in
                    // GETTRIGGERS.
                    case ID_REGISTERTRIGGER:
                        //update the triggers
                        ArrayList<Trigger> regtriggers = JsonParser.getTriggers(jsonString);
                        //if failed to parse triggers, return
                        if (regtriggers == null) {
                            break;       //abort processing
                        }
                        executors.forEach((s, manimaExecutor) -> manimaExecutor.clearTriggers());
                        Collections.sort(regtriggers);
                        regtriggers.forEach(trigger -> {
                            ManimaExecutor manimaExecutor = getExecutor(trigger.executor.get());
                            manimaExecutor.addTrigger(trigger);
                        });
                    // No break precedes this label, so a register reply continues here after
                    // rebuilding the executors and also stores the triggers; a null register list
                    // breaks out before reaching it.
                    case ID_REMOVETRIGGER:
                        storeTriggers();
                        break;
                    // This and several cases below answer a write by reading the value back: ANA
                    // settings, group id, name and test flag.
                    case ID_SETANASETTINGS:
                        getANASettings();
                        break;
                    case ID_GETANASETTINGS:
                        AnalogInput.AnalogInputMode mode = JsonParser.getAnaStatus(jsonString);
                        Integer universe = JsonParser.getAnaUniverse(jsonString);
                        Integer offset = JsonParser.getOffset(jsonString);
                        analogInput.setMode(mode);
                        analogInput.setUniverse(universe);
                        analogInput.setOffset(offset);
                        break;
                    case ID_GETANAPORTSETTINGS:
                        // The channel list is rebuilt from scratch, with each channel's id equal
                        // to its array position, 0 to size-1.
                        int size = JsonParser.getArraySize(jsonString);
                        analogInput.channels.clear();
                        for(int i = 0; i < size; i++){
                            AnalogChannel channel = new AnalogChannel();
                            channel.setMode(JsonParser.getAnaPortStatus(jsonString, i));
                            channel.id = i;
                            analogInput.channels.add(channel);
                        }
                        break;
                    case ID_GETDIGPORTSETTINGS:
                        DigitalInput.DigitalInputMode digmode = JsonParser.getDigStatus(jsonString);
                        digitalInput.setMode(digmode);
                        break;
                    case ID_GETUPDATEFLAG:
                        // updater is non-null only while an update started by startUpdate is
                        // running.
                        boolean updateSuccess = JsonParser.getUpdateFlag(jsonString);
                        updater.updateFlagChanged(updateSuccess);
                        break;
                    case ID_GETGROUPID:
                        int groupId = JsonParser.getGroupId(jsonString);
                        getSettings().setGroupId(groupId);
                        break;
                    case ID_SETGROUPID:
                        getGroupId();
                        break;
                    case ID_SETDMXDIMMING:
                        // The reply's DMX id is increased by one before reading back: a reply
                        // naming id 0 leads to getDMXSettings(1).
                        int dmxID = JsonParser.getDmxId(jsonString);
                        getDMXSettings(dmxID+1);
                        break;
                    case ID_SETNAME:
                        getName();
                        break;
                    case ID_GETNAME:
                        String name = JsonParser.getName(jsonString);
                        getSettings().setName(name);
                        break;
                    case ID_SETENABLETEST:
                        getEnableTest();
                        break;
                    case ID_GETENABLETEST:
                        Boolean enabled = JsonParser.getEnabled(jsonString);
                        getSettings().setTestEnabled(enabled);
                        break;
                    case ID_GETLOOPEFFECTS:
                        loopEffectsList.clear();
                        loopEffectsList.addAll(JsonParser.ParseStringList(jsonString));
                        break;
                    case ID_GETDIMMING:
                        Float dimming = JsonParser.getDimming(jsonString);
                        getSettings().setDimmingValue(dimming);
                        break;
                    case ID_SETLOOPEFFECT:
                        // Three outcomes: valid parameters mark the player ready; otherwise a
                        // non-empty error message is stored; otherwise the device asks for more
                        // parameters, which go to the player while ready stays false.
                        Player p = getOrCreatePlayer(JsonParser.getPlayerId(jsonString));
                        if(JsonParser.getLoopEffectParametersValid(jsonString)){
                            p.setLoopeffectParametersReady(true);
                        }
                        else{
                            if(!JsonParser.getEffectErrorMessage(jsonString).isEmpty()){
                                p.setLoopEffectError(JsonParser.getEffectErrorMessage(jsonString));
                            }
                            else{
                                p.setLoopeffectParametersReady(false);
                                ArrayList<LoopParameter> parameters = JsonParser.getLoopEffectParameters(jsonString);
                                p.setNewLoopEffectParameters(parameters);
                            }
                        }
                        break;
                    case ID_GETLOOPEFFECTSTATUS:
                        int pId = JsonParser.getPlayerId(jsonString);
                        Player player1 = getOrCreatePlayer(pId);
                        // The error is overwritten only when the reply has a non-empty message,
                        // while the status is always replaced.
                        String loopeffectError = JsonParser.getEffectErrorMessage(jsonString);
                        if(!loopeffectError.isEmpty()){
                            player1.setLoopEffectError(loopeffectError);
                        }
                        player1.setLoopEffectStatus(JsonParser.getLoopEffectStatus(jsonString));
                        break;
                    case ID_GETLOOPEFFECT:
                        // Stores both the active effect name and its current parameters on the
                        // player.
                        int playerId1 = JsonParser.getPlayerId(jsonString);
                        getOrCreatePlayer(playerId1).setLoopEffect(JsonParser.getloopEffect(jsonString));
                        getOrCreatePlayer(playerId1).setCurrentLoopEffectParameters(JsonParser.getLoopEffectParameters(jsonString));
                        break;
                    case ID_REBOOT:
                        break;
                    // Each segment mutation reply is answered with a full segment refresh rather
                    // than a local edit.
                    case ID_CREATESEGMENT:
                    case ID_EDITSEGMENT:
                    case ID_REMOVESEGMENT:
                    case ID_ACTIVATESEGMENTEFFECT:
                    case ID_EDITSEGMENTID:
                        getSegments();
                        break;
                    case ID_GETCURRENTSEGMENTS:
                        segments.clear();
                        segments.addAll(JsonParser.getSegments(jsonString));
                        break;
                    case ID_GETALLSEGMENTEFFECTS:
                        segmentEffectsList.clear();
                        segmentEffectsList.addAll(JsonParser.getSegmentEffects(jsonString));
                        break;
                    case ID_GETERRORS:
                        // Errors are timed against bootTime, entries accepted by
                        // ErrorType.userMessageFilter are removed, and the rest are appended to
                        // the list.
                        ArrayList<ErrorType> errors = JsonParser.getErrors(jsonString, bootTime);
                        errors.removeIf(ErrorType.userMessageFilter);
                        this.errors.addAll(errors);
                        break;
                    case ID_GETSEGMENTEFFECT:
                        // Replaces the first segment whose SegmentId is equal; found stops later
                        // matches from being replaced as well, and an unknown id is appended.
                        boolean found = false;
                        ManimaSegment effect = JsonParser.getSegmentEffect(jsonString);
                        for(int i = 0; i < segments.size(); i ++){
                            if(segments.get(i).SegmentId.equals(effect.SegmentId) && !found){
                                segments.set(i, effect);
                                found = true;
                            }
                        }
                        if(!found){
                            segments.add(effect);
                        }
                        break;
                    case ID_GETPARAMETERLIST:  //After a list of parameters is recieved, go through them and check if they are already present
                        List<ManimaParameter> newList = JsonParser.getParameters(jsonString);

                        // differences holds what the device no longer reports; removing it keeps
                        // only parameters equal, by equals, to some entry of the new list.
                        List<ManimaParameter> differences = new ArrayList<>(this.parameters);
                        differences.removeAll(newList);
                        this.parameters.removeAll(differences);
                        // A matched entry keeps its object and is updated in place when its value,
                        // validity or errors differ; value and errors are copied over. An
                        // unmatched entry is appended.
                        for (ManimaParameter item : newList){
                            if(parameters.contains(item)){
                                int index = parameters.indexOf(item);
                                if(!item.Value.get().equals(parameters.get(index).Value.get()) || item.valid != parameters.get(index).valid || !parameters.get(index).errors.equals(item.errors)){
                                    parameters.get(index).Value.set(item.Value.get());       //If the item is already present, but the value is not the same, change the value but do not change which object is present in the list
                                    parameters.get(index).errors.clear();
                                    parameters.get(index).errors.addAll(item.errors);
                                }
                            }
                            else{   //The item is not yet present
                                parameters.add(item);
                            }
                        }
                        //Sort the list to give the same order as the newList
                        parameters.sort(Comparator.comparingInt(newList :: indexOf));
                        // Each parameter with a failure category gets its own GETPARAMETER
                        // request, whose reply fills in its failure handlers.
                        for (ManimaParameter parameter : parameters){
                            if (parameter.failureCategory != null){
                                getParameter(parameter);
                            }
                        }
                        break;
                    case ID_GETPARAMETERCATEGORIES:
                        parametercategories.clear();
                        parametercategories.addAll(JsonParser.getParameterCategories(jsonString));
                        break;
                    case ID_GETPARAMETERTABS:
                        parametertabs.clear();
                        parametertabs.addAll(JsonParser.getParameterTabs(jsonString));
                        break;
                    case ID_GETEXTENSIONS:
                        //stop the polling timers of the placeholder interfaces of the extensions being replaced
                        extensions.forEach(manimaExtension -> {
                            // A placeholder is an interface made by this handler and absent from
                            // the service's map; its timer is cancelled before the list is
                            // replaced so it stops polling.
                            if(manimaExtension.manimaInterface != null && !manimaInterfaceService.manimaInterfaces.containsValue(manimaExtension.manimaInterface)){
                                manimaExtension.manimaInterface.stopErrorListening();
                            }
                        });
                        extensions.clear();
                        extensions.addAll(JsonParser.getExtensions(jsonString));
                        //for every extension, check if there exists a manimaInterface that coincides with the extension
                        //if so; configure the extension with that interface
                        extensions.forEach(manimaExtension -> {
                            // An extension is linked to a registered interface whose settings
                            // carry the same MAC address; if several match, the last one visited
                            // wins. Setting the same object at its own index fires a replace
                            // change, so list observers see the new link.
                            manimaInterfaceService.manimaInterfaces.forEach((inetAddress, manimaInterface) -> {
                                if(manimaExtension.MacAddress.equals(manimaInterface.getSettings().macAddressObsProperty().get())){
                                    manimaExtension.setInterface(manimaInterface);
                                    manimaInterface.online = true;
                                    extensions.set(extensions.indexOf(manimaExtension), manimaExtension);
                                }
                            });
                            //if at this point, no interface could be found, create one
                            if(manimaExtension.manimaInterface == null){
                                // The placeholder comes from the Guice injector, so its
                                // constructor starts its own one-second timer; it gets the
                                // extension's MAC, and the cleanup at the top of this case cancels
                                // it when the list is next replaced.
                                manimaExtension.manimaInterface = Main.getInjectorStatic().getInstance(ManimaInterface.class);
                                manimaExtension.manimaInterface.getSettings().macAddress.set(manimaExtension.MacAddress);
                                extensions.set(extensions.indexOf(manimaExtension), manimaExtension);
                            }
                        });
                        break;
                    case ID_DEREGISTEREXTENSION:
                    case ID_REGISTEREXTENSION:
                        getExtensions();
                        break;
                    case ID_GETEXTENSIONTRIGGERS:
                        // Finds the extension by the MAC in the reply; only the first match gets
                        // the replaced and sorted trigger list, and a reply for an unknown MAC is
                        // ignored.
                        FilteredList<ManimaExtension> filteredList = extensions.filtered(extension -> extension.macObserver.get().equals(JsonParser.getMacAddress(jsonString)));
                        if(!filteredList.isEmpty()){
                            filteredList.get(0).Extensiontriggers.clear();
                            filteredList.get(0).Extensiontriggers.addAll(JsonParser.getExtensionTriggers(jsonString));
                            filteredList.get(0).Extensiontriggers.sort(new ExtensionTrigger.ExtensionTriggerComparator());
                        }
                        break;
                    case ID_GETEXTENSIONTRIGGERPARAMETERS:
                        List<ManimaParameter> newparameterList = JsonParser.getParameters(jsonString);
                        // The previous names are replaced, and only each parameter's Name is kept.
                        extensionTriggerParameters.clear();
                        //only save the names of the parameters
                        newparameterList.forEach(manimaParameter -> {
                            extensionTriggerParameters.add(manimaParameter.Name);
                        });
                        break;
                    case ID_REGISTEREXTENSIONTRIGGER:
                    case ID_DEREGISTEREXTENSIONTRIGGER:
                        // Register and deregister replies refresh the triggers of every extension,
                        // not only the one that changed.
                        extensions.forEach(this::getExtensionTriggers);
                        break;
                    case ID_GETFAILURES:
                        failures.clear();
                        failures.addAll(JsonParser.getFailures(jsonString));
                        break;
                    case ID_GETSOLUTIONS:
                        solutions.clear();
                        solutions.addAll(JsonParser.getSolutions(jsonString));
                        break;
                    case ID_GETPARAMETER:
                        // Only the failure handlers of an equal parameter already in the list are
                        // replaced, and only when they differ; a parameter not in the list is
                        // ignored.
                        ManimaParameter parameter = JsonParser.getParameter(jsonString);
                        if(parameters.contains(parameter)){
                            int index = parameters.indexOf(parameter);
                            if(!parameters.get(index).failureHanders.equals(parameter.failureHanders)){ //If the failureHandlers are not the same for the parameter, overwrite
                                parameters.get(index).failureHanders.clear();
                                parameters.get(index).failureHanders.addAll(parameter.failureHanders);
                            }
                        }
                        break;
                    case ID_GETTICK:
                        Calendar time = Calendar.getInstance();

                        // The tick is subtracted as milliseconds from the current time: a tick of
                        // 60000 puts bootTime one minute before the moment the reply is handled.
                        int ms = JsonParser.getTick(jsonString);
                        time.add(Calendar.MILLISECOND, ms * -1);
                        bootTime =  time.getTime();
                        break;
                    case ID_GETUSER:
                        // From now on the new user is attached to calls such as parameter
                        // requests, actions and factory reset.
                        currentUser.set(JsonParser.getUser(jsonString));
                        break;
                    case ID_CALLACTION:
                        // getActionParametersValid decides between finishing the action and asking
                        // for more input. On success the refresh uses the tab that is selected
                        // when the reply is handled.
                        if(JsonParser.getActionParametersValid(jsonString)){
                            //action accepted: close an open dialog and refresh the categories of the selected tab
                            if(dialogState != null){
                                dialogState.ready.set(true);
                                dialogState = null;
                            }
                            getParameterCategories(selectedTabService.getSelectedTab().nameProperty().get());
                        }
                        else{
                            //the action needs more input: show or update the dialog
                            if(dialogState == null){
                                // The dialog is created once and reused for later replies. Its
                                // display is queued with a nested runLater, so it runs after this
                                // handler has filled in the dialog text, buttons and parameters
                                // below.
                                dialogState = new DialogState(this, currentCategory);
                                Platform.runLater(() -> Maincontroller.showDialog(dialogState));
                            }
                            dialogState.dialog.set(JsonParser.getDialog(jsonString));
                            dialogState.buttons.setAll(JsonParser.getDialogButtons(jsonString));
                            dialogState.dialogParameters.setAll(JsonParser.getDialogParameters(jsonString));
                        }
                        break;
                    case ID_SETPARAMETER:
                    case ID_ADDFAILUREHANDLER:
                        //nothing really
                        break;
                }
            });
        } catch (NullPointerException npe) {
            System.err.println("Failed to parse the call");
        }

        return true;
    }

    /**
     * Null until an address is set; the polling timer checks it before sending anything.
     */
    public InetAddress getIp() {
        return settings.getIpAddress();
    }

    public InetAddress getGateway(){
        return settings.getGateWay();
    }

    public InetAddress getSubnet(){
        return settings.getNetMask();
    }

    public boolean getDHCP(){
        return settings.getDHCP();
    }

    /**
     * Lazily creates and registers an executor for an unknown name, so repeated calls with one
     * name share a single instance.
     */
    public ManimaExecutor getExecutor(String name) {
        ManimaExecutor manimaExecutor = executors.get(name);
        if (manimaExecutor == null) {
            manimaExecutor = new ManimaExecutor(name);
            executors.put(name, manimaExecutor);
        }
        return manimaExecutor;
    }

    /**
     * Creates and registers a port on first use, giving it a back reference to this interface.
     */
    public OutputPort getOrCreateOutputPort(int id) {
        OutputPort outputport = outputPorts.get(id);
        if (outputport == null) {
            outputPorts.put(id, new OutputPort(id, this));
            outputport = outputPorts.get(id);
        }
        return outputport;
    }

    /**
     * Map key and player number differ by one: getOrCreatePlayer(0) stores new Player(1) under key
     * 0.
     */
    public Player getOrCreatePlayer(int id) {
        Player player = players.get(id);
        if (player == null) {
            player = new Player(id + 1);
            players.put(id, player);
        }
        return player;
    }

    public void getUpdateFlag(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getUpdateFlag());
    }

    /**
     * True only between startUpdate and finishUpdate.
     */
    public boolean getFwUpdateRunning(){
        return (updater != null);
    }

    /**
     * Any earlier updater is replaced by a new one; with a null delegate the new updater gets
     * none.
     */
    public void startUpdate(ManimaInterfaceUpdaterInterface delegate, File file){
        updater = new ManimaInterfaceUpdater(this);
        if(delegate != null){
            updater.setDelegate(delegate);
        }
        updater.startUpdate(file);
    }

    /**
     * updater is dereferenced, so an update has to have been started; after the abort the
     * reference is dropped and getFwUpdateRunning returns false.
     */
    public void finishUpdate(){
        updater.abortUpdate();
        updater = null;
    }

    public void addLog(String log){
        this.log.add(new LogEntry(log));
    }

    /**
     * Private; the timer calls it only while the device is not reachable, and its reply only marks
     * the interface online.
     */
    private void getVersion(){
        manimaInterfaceService.sendJSONRPCPacket(this, JsonGenerator.getCall(ID_GETVERSION));
    }
}
