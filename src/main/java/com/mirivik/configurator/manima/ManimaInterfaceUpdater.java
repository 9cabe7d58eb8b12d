/*
 * Drives a firmware update of a device interface. startUpdate posts the file over HTTP on a daemon
 * thread, while a 200 ms timeline reports upload progress. Once the device accepts the file, a
 * 40-second timeout is scheduled; 5 seconds later, the interface is marked offline and a
 * once-per-second ping polls its network settings while it stays offline. When it is online,
 * continueAfterReboot cancels the timeout and requests the update flag, and updateFlagChanged
 * reports the result and finishes the update.
 */
package com.mirivik.configurator.manima;

import com.mirivik.configurator.controllers.FileEntity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class ManimaInterfaceUpdater {

    public ManimaInterfaceUpdaterInterface delegate;

    ManimaInterface manimaInterface;

    private FileEntity fileEntity;

    private Timeline progressbarUpdater;

    /**
     * abortUpdate shuts this scheduler down, after which schedule throws
     * RejectedExecutionException, so an aborted updater cannot run another update.
     */
    ScheduledExecutorService executor;
    /**
     * Non-null while the reboot timeout is pending; startTimeoutTimer requires it to be null, and
     * continueAfterReboot does nothing without it.
     */
    ScheduledFuture scheduledTask;
    private Timeline pingTask;
    private HttpPost post;

    public String errorString;
    public String statusString;
    public double progress = 0;


    ManimaInterfaceUpdater(ManimaInterface manimaInterface) {
        this.manimaInterface = manimaInterface;
        this.executor = Executors.newSingleThreadScheduledExecutor();
        /*
         * create update progress indicator
         */
        this.progressbarUpdater = new Timeline(
                new KeyFrame(Duration.millis(200),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                // Runs on the JavaFX application thread every 200 ms, and reports
                                // 0 when no upload entity exists.
                                if (fileEntity != null)
                                    setProgress(fileEntity.getProgress());
                                else
                                    setProgress(0);
                            }
                        }
                )
        );
        progressbarUpdater.setCycleCount(Timeline.INDEFINITE);

        pingTask = new Timeline(
                new KeyFrame(Duration.millis(1000),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                // While the interface is marked offline, each tick requests its
                                // network settings; once it is online, the tick moves on to the
                                // update flag.
                                if (!manimaInterface.online)
                                    manimaInterface.getNetworkSettings();
                                else {
                                    continueAfterReboot();
                                }
                            }
                        }
                )
        );
        pingTask.setCycleCount(Timeline.INDEFINITE);

    }

    public void setDelegate(ManimaInterfaceUpdaterInterface delegate) {
        this.delegate = delegate;
    }


    public void startUpdate(File updateFile) {

        makePostRequest(updateFile);
    }

    public void abortUpdate() {
        // Stops every stage that may be running: the request, the timeout and ping, the progress
        // polling and the scheduler.
        if (this.post != null)
            this.post.abort();
        stopTimeoutTimer();
        this.progressbarUpdater.stop();
        this.executor.shutdownNow();
    }

    public void continueAfterReboot() {
        // Ping ticks that arrive when no timeout is pending return here without requesting the
        // flag.
        if (this.scheduledTask == null)
            return;
        this.stopTimeoutTimer();
        this.manimaInterface.getUpdateFlag();
    }

    public void updateFlagChanged(boolean updateSuccess) {
        // Success status and failure text are recorded only when a delegate is set, but
        // finishUpdate runs in both cases.
        if(updateSuccess) {
            if (this.delegate != null) {
                setStatusString("Device updated successfully");
                this.delegate.successCallback();
            }
        } else {
            if (this.delegate != null)
                error("Installing firmware failed. Are you sure you have selected the right licence?");
        }
        this.manimaInterface.finishUpdate();

    }

    private void makePostRequest(File updateFile) {
        setStatusString("Sending update file");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                progressbarUpdater.play();
                HttpClient client = HttpClientBuilder.create().build();
                String ip = manimaInterface.getIp().toString();
                post = new HttpPost("http:/" + ip + "/updatefw/");
                fileEntity = new FileEntity(updateFile, "binary/octet-stream");
                post.setEntity(fileEntity);
                HttpResponse response;

                try {
                    // Throwing for any status of 300 or more sends a refusal down the same catch
                    // path as a network failure.
                    response = client.execute(post, httpResponse -> {
                        if (httpResponse.getStatusLine().getStatusCode() >= 300)
                            throw new IOException("Update refused: " + httpResponse.getStatusLine());
                        HttpEntity entity = httpResponse.getEntity();
                        String ret;
                        if (entity != null) {
                            ret = EntityUtils.toString(entity);
                            System.out.println(ret);
                        }
                        System.out.println("Update successfull");
                        setStatusString("Rebooting interface, installing firmware");
                        // The reboot wait starts only after the device has accepted the file.
                        startTimeoutTimer();
                        fileEntity = null;
                        progressbarUpdater.stop();
                        return httpResponse;
                    });
                } catch (IOException e) {
                    error("Sending file failed");
                    System.out.println("Update failed");
                    fileEntity = null;
                    progressbarUpdater.stop();
                }
                HttpClientUtils.closeQuietly(client);

            }
        };
        Thread backgroundThread = new Thread(task);
        // As a daemon, this thread does not keep the JVM running if the application exits
        // mid-upload.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    private void startTimeoutTimer() {
        if (scheduledTask == null) {
            // If the ping has not reached the flag within 40 seconds, the update is finished and
            // reported as a timeout.
            Runnable task = () -> {
                this.manimaInterface.finishUpdate();
                error("Timeout after restart");
            };
            scheduledTask = this.executor.schedule(task, 40, TimeUnit.SECONDS);
            // Marking the interface offline makes the ping tick request network settings instead
            // of reading the flag at once.
            Runnable startpingtask = () -> {
                this.manimaInterface.online = false;
                this.pingTask.play();
            };
            this.executor.schedule(startpingtask, 5, TimeUnit.SECONDS);
        } else {
            throw new IllegalStateException();
        }
    }

    private void stopTimeoutTimer() {
        if (this.scheduledTask != null) {
            // cancel(false) does not interrupt a timeout task that is already running; clearing
            // the field lets a later upload start a new timer.
            this.scheduledTask.cancel(false);
            this.scheduledTask = null;
        }
        this.pingTask.stop();
    }

    /**
     * These helpers store the value, then forward it; the delegate may be called on the upload
     * thread, the scheduler thread or the JavaFX thread, depending on the step.
     */
    private void error(String text) {
        this.errorString = text;
        if (this.delegate != null)
            this.delegate.errorCallback(errorString);
    }

    private void setStatusString(String status) {
        this.statusString = status;
        if (this.delegate != null)
            this.delegate.setStatusString(statusString);
    }
    private void setProgress(double progress) {
        this.progress = progress;
        if (this.delegate != null)
            this.delegate.updateProgress(progress);
    }

}
