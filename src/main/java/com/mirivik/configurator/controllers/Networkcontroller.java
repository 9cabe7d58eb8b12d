/*
 * Network tab page that shows the selected device's DHCP flag, IP, subnet and gateway and sends
 * edits back to it. Each field edit that differs from the device's stored setting, and each DHCP
 * toggle, calls sendNetworkSettings. That method debounces the edits: it cancels any pending send
 * and schedules a new one a second later on a single-thread executor. A burst of keystrokes
 * therefore ends in one setNetworkSettings call carrying the last values. deviceChanged fills the
 * fields when another device is selected.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

public class Networkcontroller extends TabPageController {

//    ======================== FXML vars ========================
	@FXML
	private JFXToggleButton network_dhcp;
	@FXML
	private TextField network_ip;
	@FXML
	private TextField network_subnet;
	@FXML
	private TextField network_gateway;

	@FXML
	private ImageView ipError;
	/**
	 * scheduledTask holds the pending send, so the next edit can cancel it before it runs.
	 */
	ScheduledExecutorService executor;
	ScheduledFuture<?> scheduledTask;
    
//    ======================== methods ========================
    @Inject
    Networkcontroller(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, Maincontroller maincontroller) {
    	// load calls initialize, which through the base classes reads main and
    	// selectedInterfaceService, so both are assigned from the constructor arguments before
    	// loading rather than left to field injection.
    	this.selectedInterfaceService = selectedInterfaceService;
    	this.main = maincontroller;
    	try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(this.getClass().getResource("/fxml/Network.fxml"));
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }
    
    @Override
	boolean pageActiveWhenNotReachable() {
    	// Keeps this page shown and enabled while the device is unreachable.
    	return true;
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		Tooltip.install(ipError, new Tooltip("This IP is within AutoIP range, please provide DHCP server or setup a Static IP."));

		main.configureTab(tab, "images/icons8_Wired_Network_32px.png", false, false, this, 900, false);

		executor = Executors.newSingleThreadScheduledExecutor();

		//Add edit listener to network ip object
		network_ip.textProperty().addListener((observable, oldValue, newValue) -> {
			if(selectedInterfaceService.getSelectedInterface() != null) {
				if(!newValue.equals(selectedInterfaceService.getSelectedInterface().getSettings().getIpAddress().getHostAddress())) {
					sendNetworkSettings();
				}
			}
		});

		network_subnet.textProperty().addListener((observable, oldValue, newValue) -> {
			if(selectedInterfaceService.getSelectedInterface() != null) {
				if(!newValue.equals(selectedInterfaceService.getSelectedInterface().getSettings().getNetMask().getHostAddress())) {
					sendNetworkSettings();
				}
			}
		});

		network_gateway.textProperty().addListener((observable, oldValue, newValue) -> {
			if(selectedInterfaceService.getSelectedInterface() != null) {
				if(!newValue.equals(selectedInterfaceService.getSelectedInterface().getSettings().getGateWay().getHostAddress())) {
					sendNetworkSettings();
				}
			}
		});

		//Set event handler on dhcp toggle
		network_dhcp.setOnAction((ActionEvent event) -> network_toggleAction());
	}
	
	@Override
	void hidePage(String errorMessage) {
		super.hidePage(errorMessage);
	}
	
	public void network_toggleAction(){
        // DHCP on locks the manual address fields; a send is scheduled either way, so the toggle
        // state reaches the device.
        if(network_dhcp.isSelected()){
            network_ip.setDisable(true);
            network_subnet.setDisable(true);
            network_gateway.setDisable(true);
        } else {
            network_ip.setDisable(false);
            network_subnet.setDisable(false);
            network_gateway.setDisable(false);
        }
        sendNetworkSettings();
    }
	
	private void sendNetworkSettings() {
    	// cancel(false) drops a send that has not started but lets one that is already running
    	// finish.
    	if(scheduledTask != null) {
    		scheduledTask.cancel(false);
		}
    	ManimaInterface device = selectedInterfaceService.getSelectedInterface();
    	// Field values and the device are captured now on the calling thread; the task runs later
    	// on the executor thread and works only with these copies.
    	String ipText = network_ip.getText(), gatewayText = network_gateway.getText(), subnetText = network_subnet.getText();
    	boolean dhcp = network_dhcp.isSelected();
    	Runnable task = () -> {
    		InetAddress ip = null;
			InetAddress gw = null;
			InetAddress subnet = null;
			try {
				// Text that fails validIP leaves that address null, and null is passed on to
				// setNetworkSettings.
				if(Maincontroller.validIP(ipText)) {
					ip = InetAddress.getByName(ipText);
				}
				if(Maincontroller.validIP(gatewayText)) {
					gw = InetAddress.getByName(gatewayText);
				}
				if(Maincontroller.validIP(subnetText)) {
					subnet = InetAddress.getByName(subnetText);
				}
				if(device != null) {
					device
							.setNetworkSettings(
									dhcp,
									ip,
									subnet,
									gw,
									device.getSettings().getMacAddress()
							);
				}
			} catch (UnknownHostException e) {
				// On a lookup failure the stack trace is printed and no settings are sent for this
				// attempt.
				e.printStackTrace();
			}
		};
		// Each new edit within one second of the last restarts this delay.
		scheduledTask = executor.schedule(task, 1000, TimeUnit.MILLISECONDS);
	}
	
	@Override
	Tab getTab() {
		return tab;
	}

	@Override
	String getPageName() {
		return "Network";
	}
	
	@Override
	boolean getLicenceForPage(LicenceOptions licenceOptions) {
		return true;
	}

	@Override
	void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
		new Thread(()-> Platform.runLater(()-> {
            if (newInterface != null) {
                // InetAddress.toString gives "host/address", so substring(1) drops the leading
                // slash when no host name is set.
                network_ip.setText(newInterface.getIp().toString().substring(1));
				if (newInterface.getSubnet() != null) {
					network_subnet.setText(newInterface.getSubnet().toString().substring(1));
				}
				if (newInterface.getGateway() != null) {
					network_gateway.setText(newInterface.getGateway().toString().substring(1));
				}
                network_dhcp.setSelected((newInterface.getDHCP()));
                // Mirrors network_toggleAction's enabling rule, but without sending anything.
                if (newInterface.getDHCP()) {
					network_ip.setDisable(true);
					network_subnet.setDisable(true);
					network_gateway.setDisable(true);
				} else {
					network_ip.setDisable(false);
					network_subnet.setDisable(false);
					network_gateway.setDisable(false);
				}

			// 169.254.x.x is the link-local AutoIP range; the warning icon shows its tooltip
			// asking for DHCP or a static IP.
			if(network_ip.getText().startsWith("169.254")) {
						ipError.setVisible(true);
					} else {
						ipError.setVisible(false);
					}
			}
        })).start();
	}
}
