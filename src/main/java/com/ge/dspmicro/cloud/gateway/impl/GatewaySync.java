/*
 * Runs sync rounds with the cloud gateway endpoint on one background thread. Each round builds an
 * EdgeGatewayRequest from device details, analytics app status, capabilities and completed task
 * statuses, posts it, and repeats while the server answers 200 with a body. Each such body is
 * parsed into tasks that are acknowledged in the next request and handed to the callback once the
 * server answers that request. Device details and analytics status are backed up to files under
 * the cloudgateway data folder before sending, reused by the next round if this one fails, and
 * deleted only after a round completes. The client identity and HTTP client factory must be set
 * before syncGateway can start a round, and the status flags are plain fields shared between
 * caller threads and the executor thread.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import com.ge.dspmicro.cloud.gateway.api.internal.IGatewayCallback;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.device.api.frameworkanalytics.IAnalyticsDetails;
import com.ge.dspmicro.device.api.frameworkanalytics.IAnalyticsDispatcher;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsAppStatusMap;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsTaskStatus;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.DockerInfo;
import com.ge.predixmachine.datamodel.gateway.EdgeAlertList;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayRequest;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayResponse;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewaySync implements Runnable {
  private static Logger _logger = LoggerFactory.getLogger(GatewaySync.class);
  private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();

  /**
   * Read once at class load: the predix.data.dir system property, or user.dir when that property
   * is unset.
   */
  public static final String DATA_ROOT_FOLDER =  System.getProperty("predix.data.dir") ==  null ? System.getProperty("user.dir") : System.getProperty("predix.data.dir");
  /**
   * With a data root of /data and a "/" separator this is /data/appdata/cloudgateway.
   */
  public static final String CLOUD_GATEWAY_FILE_PATH = DATA_ROOT_FOLDER + File.separator + "appdata" + File.separator + "cloudgateway";
  /**
   * saveDeviceInfo appends the current millis to this prefix, and searchForDeviceDetailFiles
   * accepts any file whose lowercased name contains it.
   */
  private static final String DEVICE_DETAILS_FILE_NAME = "device_details_";
  /**
   * Read through Boolean.valueOf in the constructor, so only a value equal to "true", ignoring
   * case, enables the container and analytics features.
   */
  private static final String PREDIX_MACHINE_DOCKER_ENABLED_VAR = "PREDIX_MACHINE_DOCKER_ENABLED";
  private static final String ANALYTICS_APP_STATUS_FILE_NAME = "analytics_app_status";
  /**
   * A single backup file that each new write overwrites.
   */
  private static final File ANALYTICS_APP_STATUS_FILE = new File(CLOUD_GATEWAY_FILE_PATH
                                                                   + File.separator
                                                                   + ANALYTICS_APP_STATUS_FILE_NAME);

  /**
   * One worker thread, so run never overlaps with itself and queued submissions run one after
   * another.
   */
  private ExecutorService syncService = Executors.newSingleThreadExecutor();

  private IGatewayCallback gatewayCallback;
  private IDeviceDetail deviceDetails;
  private List<IAnalyticsDetails> analyticsDetailsList = new ArrayList<>();

  /**
   * Set by syncGateway before submitting and cleared on every exit from run, so syncGateway skips
   * while a round is pending or running.
   */
  private boolean currentlySyncing;
  private boolean isShutdown;
  /**
   * Loop condition for run: set true at the start of a round and cleared by an empty or unparsable
   * 200, a 204, or any failure.
   */
  private boolean serverHasTasks;

  private URI cloudUri;
  private String deviceId;
  private String deviceUUID;
  private HttpResponseWrapper response;

  /**
   * Completed task statuses from the callback, added to every request of the round and handed back
   * to the callback if the round fails.
   */
  private List<Status> completedTasks;

  /**
   * Tasks acknowledged in the last request; sendTasks dispatches them once the server has answered
   * that request.
   */
  private List<EdgeGatewayTask> acknowledgedTasks;

  /**
   * Backup file that was read or written this round; it is deleted only after a successful round.
   */
  private File deviceDetailsFile;

  /**
   * Reused across rounds and requests; cleared at the start of each round and after each 200, so
   * details and capabilities go only in a round's first request.
   */
  private EdgeGatewayRequest.Builder contentBuilder = EdgeGatewayRequest.newBuilder();

  /**
   * The last*SyncTime fields and the intervals are in milliseconds from System.currentTimeMillis;
   * an interval of zero or less turns off periodic sending of that section.
   */
  private long lastMachineInfoSyncTime;
  private long lastDeviceStatusSyncTime;
  private long lastDockerInfoSyncTime;
  private long machineInfoInterval;
  private long deviceStatusInterval;
  private long dockerInfoInterval;
  /**
   * Set by refreshDeviceDetail and consumed with getAndSet(false) by the next
   * populateDeviceDetails, forcing every periodic section to be sent once.
   */
  private AtomicBoolean refreshDeviceDetail = new AtomicBoolean();

  private IClientIdentity clientIdentity;
  private IPredixCloudHttpClientFactory predixHttpClientFactory;
  private IHttpClient httpClient;

  /**
   * False makes the next round put capabilities into the request; returnStatusAndCleanup resets it
   * when a failure happened before they were delivered.
   */
  private boolean isCapabilityLoaded = false;
  private boolean connected = false;

  /**
   * Keeps refreshDeviceDetail and submitCapability from queuing more than one extra run; run
   * clears it as soon as it starts.
   */
  private boolean isSyncQueued = false;
  /**
   * Sent as numberOfTasks in every request and never changed here.
   */
  private int numOfTasks = 1;
  private boolean isDockerEnabled;

  private Map<String, String> capabilityMap;

  public GatewaySync(long machineInfoInterval, long deviceStatusInterval, long dockerInfoInterval) {
    updateUploadIntervals(machineInfoInterval, deviceStatusInterval, dockerInfoInterval);
    // Back-dating by the interval plus 1000 ms makes the first check pass: with an interval of
    // 60000, last is now minus 61000, and 61000 > 60000.
    lastMachineInfoSyncTime = System.currentTimeMillis() - this.machineInfoInterval - 1000; // set to do first check immediately
    lastDeviceStatusSyncTime = System.currentTimeMillis() - this.deviceStatusInterval - 1000; // set to do first check immediately
    lastDockerInfoSyncTime = System.currentTimeMillis() - this.dockerInfoInterval - 1000; // set to do first check immediately

    isDockerEnabled = Boolean.valueOf(System.getenv(PREDIX_MACHINE_DOCKER_ENABLED_VAR));
  }

  public void syncGateway() {
    // A round already pending or running is not queued again, and nothing is queued before
    // enrollment.
    if(isSyncing() || !isEnrolled()) {
      return;
    } else {
      currentlySyncing = true;
      syncService.execute(this);
    }
  }

  public void shutdown() {
    isShutdown = true;
    // shutdownNow interrupts a running post, which syncWithCloud turns into a null response and so
    // a failed round; dropping the client makes isRunning false from then on.
    syncService.shutdownNow();
    if(httpClient != null) {
      if (predixHttpClientFactory != null) {
        predixHttpClientFactory.deleteHttpClient(httpClient);
      }
      httpClient = null;
    }
  }

  public boolean isShutdown() {
    return isShutdown;
  }
  
  public  boolean isSyncing() {
    return currentlySyncing;
  }
  
  public boolean isRunning() {
    // A client exists only after a factory has been set, so rounds do nothing until
    // setPredixCloudHttpClientFactory has run.
    return (!isShutdown() && (httpClient != null) && isEnrolled());
  }

  private boolean isEnrolled() {
    return ((clientIdentity != null) && clientIdentity.isEnrolled());
  }

  /**
   * Receive edge gateway response from cloud and fill contentBuilder with acknowledged tasks
   *
   * @param tasksAsBytes
   * @throws InvalidProtocolBufferException
   */
  private void ackTasks(byte[] tasksAsBytes) throws InvalidProtocolBufferException {
    //Parse the server response to EdgeGatewayRespose object
    EdgeGatewayResponse deviceTaskList = EdgeGatewayResponse.parseFrom(tasksAsBytes);

    if (deviceTaskList != null) {
      _logger.debug("Received EdgeGatewayResponse:\n" + deviceTaskList.toString());
      // The list is replaced, not appended to; in run, sendTasks has already dispatched the
      // previous list before this is called.
      acknowledgedTasks = new ArrayList<>();
      //Acknowledge each task by adding the appropriate status to the content builder
      for (EdgeGatewayTask edgeGatewayTask : deviceTaskList.getTaskList()) {
        Status.Builder status = Status.newBuilder().setTaskType(edgeGatewayTask.getTaskType());
        switch (edgeGatewayTask.getTaskType()) {
          case APPLICATION:
          case CONFIGURATION:
          case CONTAINER:
            PackageStatus packageStatus = PackageStatus.newBuilder().
                setTaskId(edgeGatewayTask.getTaskId()).
                setStatus(TaskStatus.ACKNOWLEDGED).
                setStatusMessage("Package Acknowledged").
                build();
            status.setPackageStatus(packageStatus);
            acknowledgedTasks.add(edgeGatewayTask);
            break;
          case COMMAND:
            CommandStatus commandStatus = CommandStatus.newBuilder().
                setTaskId(edgeGatewayTask.getTaskId()).
                setStatus(TaskStatus.ACKNOWLEDGED).
                setStatusMessage("Command Acknowledged").
                build();
            status.setCommandStatus(commandStatus);
            acknowledgedTasks.add(edgeGatewayTask);
            break;
          case ANALYTICS:
            EdgeAnalyticsTaskStatus analyticsStatus = EdgeAnalyticsTaskStatus.newBuilder().
                setTaskId(edgeGatewayTask.getTaskId()).
                setStatus(TaskStatus.ACKNOWLEDGED).
                setStatusMessage("Analytics task Acknowledged").
                build();

            status.setAnalyticsStatus(analyticsStatus);
            acknowledgedTasks.add(edgeGatewayTask);
            break;
          // Unsupported types get a NOTSUPPORTED status but are left out of acknowledgedTasks, so
          // they are never dispatched.
          default:
            String statusMsg = _resources.getString("GatewayService.tasktype_notsupported", edgeGatewayTask.getTaskType());
            if(_logger.isDebugEnabled()) {
              _logger.debug(statusMsg);
            }
            DefaultStatus defaultStatus = DefaultStatus.newBuilder().
                setTaskId(edgeGatewayTask.getTaskId()).
                setStatus(TaskStatus.NOTSUPPORTED).
                setStatusMessage(statusMsg).
                build();

            status.setDefaultStatus(defaultStatus);
            break;
        }
        // The builder was cleared just before in run, so the next request carries these
        // acknowledgements ahead of the completed statuses.
        contentBuilder.addStatus(status.build());
      }
    }
  }

  /**
   * Hands each acknowledged task to the callback; run calls this only after the server has
   * answered the request that carried the acknowledgements.
   */
  private void sendTasks() {
    if (acknowledgedTasks != null) {
      for (EdgeGatewayTask edgeGatewayTask : acknowledgedTasks) {
        gatewayCallback.processTask(edgeGatewayTask);
      }
      // Dispatched once; a later 200 in the same round must not hand them on again.
      acknowledgedTasks = null;
    }
  }

  /**
   * Returns null when the post is interrupted; any other exception from the client reaches run's
   * catch of Throwable, and both end the round as a failure.
   */
  private HttpResponseWrapper syncWithCloud(HttpEntity requestEntity) {
    HttpResponseWrapper newResponse = null;
    try {
      if (_logger.isDebugEnabled()) {
        _logger.debug(_resources.getString("GatewaySync.sending-request", contentBuilder.toString()));
      }
      newResponse = httpClient.post(cloudUri, requestEntity);
    } catch (InterruptedException e) {
      _logger.error(_resources.getString("GatewaySync.sending-request.fail", cloudUri, e.getMessage()));
    }
    return newResponse;
  }

  private void returnStatus(List<Status> statusList) {
    if (statusList != null) {
      gatewayCallback.returnStatus(statusList);
    }
  }

  public void setGatewayCallback(IGatewayCallback gatewayCallback) {
    this.gatewayCallback = gatewayCallback;
  }

  /**
   * The old client is released through the old factory before the new factory creates one; a null
   * factory leaves no client.
   */
  public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) throws ConfigurationException {
    if(httpClient != null) {
      if (this.predixHttpClientFactory != null) {
        this.predixHttpClientFactory.deleteHttpClient(httpClient);
      }
      httpClient = null;
    }
    this.predixHttpClientFactory = predixHttpClientFactory;
    if(this.predixHttpClientFactory != null) {
      httpClient = this.predixHttpClientFactory.createPredixCloudHttpClient();
    }

  }

  public void setClientIdentity(IClientIdentity clientIdentity) {
    this.clientIdentity = clientIdentity;
    // deviceId and cloudUri are filled here only when already enrolled; otherwise run resolves
    // them lazily.
    if(this.clientIdentity != null && this.clientIdentity.isEnrolled()) {
      deviceId = this.clientIdentity.getDeviceId();
      cloudUri = this.clientIdentity.getCloudURI("/svc/gateway/v1/sync");

    }

  }

  @Override
  public void run() {
    // Set here too because refreshDeviceDetail and submitCapability submit this task without going
    // through syncGateway.
    currentlySyncing = true;
    // Cleared first so a refresh or capability submit during this round queues one more run.
    isSyncQueued = false;
    try {

      if(!isRunning()) {
        if (_logger.isDebugEnabled()) {
          _logger.debug(_resources.getString("GatewaySync.fail-sync"));
        }
        // Early exits here return before returnStatusAndCleanup, so connectFail is not called and
        // no backup is touched.
        currentlySyncing = false;
        return;
      }

      //Resolve the cloud sync URI if it is not known yet
      if (cloudUri == null) {
        cloudUri = clientIdentity.getCloudURI("/svc/gateway/v1/sync");

        if (cloudUri == null) {
          if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("GatewaySync.cloud-uri.not-found"));
          }
          currentlySyncing = false;
          return;
        }
      }

      if(deviceId == null) {
        deviceId = clientIdentity.getDeviceId();
      }

      if(deviceUUID == null) {
        deviceUUID = clientIdentity.getDeviceUUID();
      }

      if (_logger.isDebugEnabled()) {
        _logger.debug(_resources.getString("GatewaySync.syncing"));
      }

      // Per-round state is reset because the fields carry over from the previous round.
      serverHasTasks = true;
      response = null;
      completedTasks = null;
      acknowledgedTasks = null;
      contentBuilder.clear();

      if(!connected) {
        _logger.info(_resources.getString("GatewaySync.connecting.to.cloud"));
      }

      if (!isCapabilityLoaded) {
        loadCapability();
      }

      // Both calls may write backup files before anything is sent, so the data survives a failed
      // post.
      populateDeviceDetails();

      populateAnalyticsDetails();

      // Read once before the loop and read again after each 200 that carried tasks.
      completedTasks = gatewayCallback.getAllCompletedTaskStatus();

      // Example: the first request carries details and completed statuses; a 200 with two tasks
      // gets them acknowledged; the second request carries the acknowledgements; a 204 then
      // dispatches both tasks and ends the loop.
      while (serverHasTasks) {
        // Prep request body with updated fields
        contentBuilder.setDeviceId(deviceId).setDeviceUUID(deviceUUID)
            .setNumberOfTasks(numOfTasks).setSyncInterval(getSyncInterval());
        if (completedTasks != null && !completedTasks.isEmpty()) {
          contentBuilder.addAllStatus(completedTasks);
        }
        EdgeGatewayRequest content = contentBuilder.build();
        ByteArrayEntity requestEntity = new ByteArrayEntity(content.toByteArray());

        //Sync with cloud
        response = syncWithCloud(requestEntity);
        if (response == null) {
          if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("GatewaySync.sync-response.empty"));
          }
          returnStatusAndCleanup();
          return;
        }

        int statusCode = response.getStatusCode();
        if (_logger.isDebugEnabled()) {
          _logger.debug(_resources.getString("GatewaySync.sync-response.message",
              statusCode, response.getReasonPhrase()));
        }

        switch (statusCode) {
          case HttpStatus.SC_OK:
            //If cloud response contains tasks, process them seperately in gateway service. (Even if
            // the tasks are all command tasks)
            try {
              // Drops details, analytics map and capabilities sent in the previous request, so
              // only acknowledgements and statuses follow.
              contentBuilder.clear();
              // Tasks acknowledged in the request just answered are dispatched now, before the new
              // body is parsed.
              sendTasks();

              byte[] data = response.getContentAsBytes();
              if (data == null || data.length == 0) {
                if (_logger.isDebugEnabled()) {
                  _logger.debug(_resources.getString("GatewaySync.edge-gateway-response.no-tasks"));
                }
                serverHasTasks = false;
                // This break leaves the switch, and the loop then ends because serverHasTasks is
                // false.
                break;
              }
              ackTasks(data);
              // Read again so statuses completed by now go in the next request.
              completedTasks = gatewayCallback.getAllCompletedTaskStatus();
            } catch (InvalidProtocolBufferException e) {

              _logger.error(_resources.getString("GatewaySync.parse-content.error"));
              // The round ends here, as with an empty body, so the same request is not sent again.
              serverHasTasks = false;
            } break;
          case HttpStatus.SC_NO_CONTENT:
            //Response does not contain tasks.
            sendTasks();
            serverHasTasks = false;
            break;
          // Any other status code is a failure: statuses go back to the callback, connectFail is
          // called, and the backup files stay for the next round.
          default:
            if (_logger.isDebugEnabled()) {
              _logger.debug(_resources.getString("GatewaySync.cloud-connect.fail",
                      statusCode, response.getReasonPhrase()));
            }
            returnStatusAndCleanup();
            return;
        }
      }
      // The connected info message is logged only on the first success after a failure or at
      // startup.
      if(!connected) {
        _logger.info(_resources.getString("GatewaySync.connected.to.cloud"));
        connected = true;
      }
      // cleanup prior to returnings
      currentlySyncing = false;
      // Backups are removed only here, after the whole loop, so a failure anywhere earlier leaves
      // them for the next round.
      deleteDeviceDetailsFile();
      deviceDetailsFile = null;

      deleteAnalyticsDetailsBackupFile();
    } catch (Throwable ee) {
      _logger.error(_resources.getString("GatewayThread.error"), ee);
      returnStatusAndCleanup();
      return;
    }

    // Reached only after a completed loop; every failure path after the checks calls connectFail
    // instead.
    gatewayCallback.connectSuccess();

  }

  /**
   * Shares this object's monitor with submitCapability; the submitted map goes in first, so
   * built-in keys replace any of the same name.
   */
  private synchronized void loadCapability() {
    if (capabilityMap != null) {
      contentBuilder.putAllCapability(capabilityMap);
    }
    contentBuilder.putCapability(ICommandDispatcher.COMMAND_CAPABILITY_KEY, "2.0.0");

    contentBuilder.putCapability(IPackageDispatcher.APPLICATION_CAPABILITY_KEY, "1.0.0");
    contentBuilder.putCapability(IPackageDispatcher.CONFIGURATION_CAPABILITY_KEY, "1.0.0");
    // Container and analytics capabilities are announced only when the environment variable
    // enabled Docker.
    if (isDockerEnabled){
      contentBuilder.putCapability(IPackageDispatcher.CONTAINER_CAPABILITY_KEY, "1.1.0");
      contentBuilder.putCapability(IAnalyticsDispatcher.ANALYTICS_CAPABILITY_KEY, "1.0.0");
    }

    isCapabilityLoaded = true;
  }

  private void deleteDeviceDetailsFile() {
    if (deviceDetailsFile != null && deviceDetailsFile.exists()) {
      deviceDetailsFile.delete();
    }
  }

  /**
   * A backup file left by an earlier failed round takes precedence: its sections are sent as they
   * are, and the live provider is not read that round.
   */
  private void populateDeviceDetails() {

    EdgeGatewayRequest deviceDetailsFrmFile = this.searchForDeviceDetailFiles();
    DeviceInfo deviceInfo = deviceDetailsFrmFile.getDeviceInfo();
    DeviceStatus deviceStatus = deviceDetailsFrmFile.getDeviceStatus();
    SoftwareInfoList softwareInfoList = deviceDetailsFrmFile.getSoftwareInfoList();
    MachineInfo machineInfo = deviceDetailsFrmFile.getMachineInfo();
    DockerInfo dockerInfo = deviceDetailsFrmFile.getDockerInfo();
    DeviceProperties deviceProps = deviceDetailsFrmFile.getDeviceProperties();
    EdgeAlertList edgeAlertList = deviceDetailsFrmFile.getEdgeAlertList();

    // A protobuf message with no fields set prints as an empty string, so this holds when no file
    // was found or the file held no sections.
    if (deviceInfo.toString().isEmpty() && deviceStatus.toString().isEmpty() && softwareInfoList.toString().isEmpty() && machineInfo.toString().isEmpty() && dockerInfo.toString().isEmpty() && deviceProps.toString().isEmpty() && edgeAlertList.toString().isEmpty()) {

      if (deviceDetails != null) {
        // Consumed here even if every interval would have sent anyway, so one refresh forces
        // exactly one full send.
        boolean bForceRefreshDeviceDetails = refreshDeviceDetail.getAndSet(false);

        deviceInfo = deviceDetails.getDeviceInfo();
        if (deviceInfo != null) {
          contentBuilder.setDeviceInfo(deviceInfo);
        }

        // Example: interval 30000 and last send 45000 ms ago gives 45000 > 30000, so status is
        // sent and the time reset; interval 0 sends only on a forced refresh.
        if (bForceRefreshDeviceDetails || ((deviceStatusInterval > 0L && (System.currentTimeMillis() - lastDeviceStatusSyncTime) > deviceStatusInterval))) {
          deviceStatus = deviceDetails.getDeviceStatus();
          if (deviceStatus != null) {
            contentBuilder.setDeviceStatus(deviceStatus);
          }
          lastDeviceStatusSyncTime = System.currentTimeMillis();
        }

        // Software info, device info, properties and alerts are read on every round, not by
        // interval.
        softwareInfoList = deviceDetails.getSoftwareInfo();
        if (softwareInfoList != null) {
          contentBuilder.setSoftwareInfoList(softwareInfoList);
        }

        if (bForceRefreshDeviceDetails || ((machineInfoInterval > 0L && (System.currentTimeMillis() - lastMachineInfoSyncTime) > machineInfoInterval))) {
          machineInfo = deviceDetails.getMachineInfo();
          if (machineInfo != null) {
            contentBuilder.setMachineInfo(machineInfo);
          }
          lastMachineInfoSyncTime = System.currentTimeMillis();
        }

        // Docker info is never read when Docker is disabled, whatever its interval.
        if (isDockerEnabled) {
          if (bForceRefreshDeviceDetails || ((dockerInfoInterval > 0L && (System.currentTimeMillis() - lastDockerInfoSyncTime) > dockerInfoInterval))) {
            dockerInfo = deviceDetails.getDockerInfo();
            if (dockerInfo != null) {
              contentBuilder.setDockerInfo(dockerInfo);
            }
            lastDockerInfoSyncTime = System.currentTimeMillis();
          }
        }

        deviceProps = deviceDetails.getDeviceProperties();
        if (deviceProps != null) {
          contentBuilder.setDeviceProperties(deviceProps);
        }

        edgeAlertList = deviceDetails.getEdgeAlerts();
        if (edgeAlertList != null) {
          contentBuilder.setEdgeAlertList(edgeAlertList);
        }

        // Save device info in case if connection attempts fail with cloud
        if ((deviceInfo != null && !deviceInfo.toString().isEmpty()) || (deviceStatus != null && !deviceStatus.toString().isEmpty()) ||
                (softwareInfoList != null && !softwareInfoList.toString().isEmpty()) || (machineInfo != null && !machineInfo.toString().isEmpty() ) ||
                (dockerInfo != null && !dockerInfo.toString().isEmpty()) || (deviceProps != null && !deviceProps.toString().isEmpty()) || (edgeAlertList != null && !edgeAlertList.toString().isEmpty())) {
          saveDeviceInfo();
        }
      }
    } else {
      // Sections from the file are copied even when empty, which leaves them at their default
      // value in the request.
      contentBuilder.setDeviceInfo(deviceInfo);
      contentBuilder.setDeviceStatus(deviceStatus);
      contentBuilder.setSoftwareInfoList(softwareInfoList);
      contentBuilder.setMachineInfo(machineInfo);
      contentBuilder.setDockerInfo(dockerInfo);
      contentBuilder.setDeviceProperties(deviceProps);
      contentBuilder.setEdgeAlertList(edgeAlertList);
    }
  }

  /**
   * A backup file from a failed round wins over live providers; otherwise every registered
   * provider's map is merged, with later entries replacing earlier ones of the same key.
   */
  private void populateAnalyticsDetails() {

    if(ANALYTICS_APP_STATUS_FILE.exists()) {
      populateAnalyticsDetailsFromBackup();
    } else if (analyticsDetailsList != null && !analyticsDetailsList.isEmpty()) {

      EdgeAnalyticsAppStatusMap.Builder builder = EdgeAnalyticsAppStatusMap.newBuilder();
      EdgeAnalyticsAppStatusMap appStatus;

      // Get the analytics status details from the dispatcher and add to the map
      for (IAnalyticsDetails analyticsDetails : analyticsDetailsList) {
        appStatus = analyticsDetails.getAnalyticsAppStatus();
        if (appStatus != null) {
          // Merge it to the single protobuf object
          builder.mergeFrom(appStatus);
        }
      }

      // If there is at least one entry in the map, save it to the content builder
      EdgeAnalyticsAppStatusMap allAnalyticsDetails = builder.build();
      if (allAnalyticsDetails.getAppStatusMapCount() > 0) {
        contentBuilder.setAnalyticsAppStatusMap(allAnalyticsDetails);
        // Backup the analytics details to a file. Keep until cloud acknowledgement is received for this sync attempt
        backupAnalyticsDetailsToFile(allAnalyticsDetails);
      }
    }
  }

  /**
   * A read or parse error is logged and the analytics map is left out of the request; the file
   * stays until a successful round.
   */
  private void populateAnalyticsDetailsFromBackup() {
    if(_logger.isDebugEnabled()) {
      _logger.debug("Adding analytics applications details to sync content from backup file "
                     + ANALYTICS_APP_STATUS_FILE);
    }

    try {
      byte[] fileContents = Files.readAllBytes(ANALYTICS_APP_STATUS_FILE.toPath());
      EdgeAnalyticsAppStatusMap allAnalyticsDetails = EdgeAnalyticsAppStatusMap.parseFrom(fileContents);

      contentBuilder.setAnalyticsAppStatusMap(allAnalyticsDetails);
    } catch (Exception e) {
      _logger.error(_resources.getString("GatewaySync.analytics-details.file-read-error",
                                         ANALYTICS_APP_STATUS_FILE.getAbsolutePath()), e);
    }
  }

  /**
   * A write failure is only logged; the request still carries the map.
   */
  private void backupAnalyticsDetailsToFile(EdgeAnalyticsAppStatusMap analyticsDetails) {
    if(_logger.isDebugEnabled()) {
      _logger.debug("Backing up analytics application details to "
                     + ANALYTICS_APP_STATUS_FILE.getAbsolutePath());
    }
    // make sure parent folder exists
    ANALYTICS_APP_STATUS_FILE.getParentFile().mkdirs();
    try {
      Files.write(ANALYTICS_APP_STATUS_FILE.toPath(), analyticsDetails.toByteArray());
    } catch (Exception e) {
      _logger.error(_resources.getString("GatewaySync.analytics-details.file-write-error",
                                          ANALYTICS_APP_STATUS_FILE.getAbsolutePath()), e);
    }
  }

  /**
   * A failed delete leaves the file, so the next round sends its contents instead of fresh
   * provider data.
   */
  private void deleteAnalyticsDetailsBackupFile() {
    if (!ANALYTICS_APP_STATUS_FILE.exists()) {
      return;
    }
    if (_logger.isDebugEnabled()) {
      _logger.debug("Deleting analytics details backup file "
                     + ANALYTICS_APP_STATUS_FILE.getAbsolutePath());
    }

    boolean bSuccess = ANALYTICS_APP_STATUS_FILE.delete();
    if (bSuccess) {
      if (_logger.isDebugEnabled()) {
        _logger.debug("Deleted analytics details backup file "
                       + ANALYTICS_APP_STATUS_FILE.getAbsolutePath());
      }
    } else {
      _logger.error(_resources.getString("GatewaySync.analytics-details.file-delete-error",
                                         ANALYTICS_APP_STATUS_FILE.getAbsolutePath()));
    }
  }

  /**
   * Returns the first matching file that reads and parses, in the order listFiles gives, or an
   * empty request when none does; records the chosen file in deviceDetailsFile.
   */
  private EdgeGatewayRequest searchForDeviceDetailFiles() {

    EdgeGatewayRequest edgeGatewayReq = EdgeGatewayRequest.newBuilder().build();
    File cloudGatewayDir = new File(CLOUD_GATEWAY_FILE_PATH);
    if(cloudGatewayDir!=null && cloudGatewayDir.exists()) {
      FileFilter filter = new FileFilter() {
        @Override
        public boolean accept(File file) {
          // The prefix is lowercase, so names are matched on their lowercased form.
          return !file.isDirectory() && file.getName().toLowerCase().contains(DEVICE_DETAILS_FILE_NAME);
        }
      };

      File[] infoFileList = cloudGatewayDir.listFiles(filter);

      if (infoFileList != null && infoFileList.length > 0) {
        for (File infoFile : infoFileList) {
          try {
            byte[] fileContents = Files.readAllBytes(infoFile.toPath());
            edgeGatewayReq = EdgeGatewayRequest.parseFrom(fileContents);
            deviceDetailsFile = infoFile;
            break;
          } catch (Exception e) {
            _logger.error(_resources.getString("GatewaySync.error-reading-file", infoFile.getName(), e.getMessage()));
          }
        }
      }
    }
    return edgeGatewayReq;
  }

  /**
   * Completed statuses go back to the callback and all loop state is reset; backup files are kept
   * so the next round resends them.
   */
  private void returnStatusAndCleanup() {
    returnStatus(completedTasks);
    completedTasks = null;
    acknowledgedTasks = null;
    serverHasTasks = false;
    currentlySyncing = false;
    gatewayCallback.connectFail();
    connected = false;
    // Capabilities remain in the builder only if no 200 cleared it, meaning they may not have
    // reached the server.
    if(contentBuilder.getCapabilityCount() > 0) {
 // Sending capability again in next connection attempt, if dropped connection while sending capability.
      isCapabilityLoaded = false;
    }
  }

  /**
   * Reads the sections back from the builder and writes them to a new file named from the prefix
   * plus the current millis when any section serializes to at least one byte.
   */
  private void saveDeviceInfo() {
    DeviceInfo deviceInfo = contentBuilder.getDeviceInfo();
    DeviceStatus deviceStatus = contentBuilder.getDeviceStatus();
    SoftwareInfoList softwareInfoList = contentBuilder.getSoftwareInfoList();
    MachineInfo machineInfo = contentBuilder.getMachineInfo();
    DockerInfo dockerInfo = contentBuilder.getDockerInfo();
    DeviceProperties deviceProps = contentBuilder.getDeviceProperties();
    EdgeAlertList edgeAlertList = contentBuilder.getEdgeAlertList();
    if ((deviceInfo.toByteArray().length != 0) || (deviceStatus.toByteArray().length != 0) || (softwareInfoList.toByteArray().length != 0) || (machineInfo.toByteArray().length != 0) || (dockerInfo.toByteArray().length != 0) || (deviceProps.toByteArray().length != 0) || (edgeAlertList.toByteArray().length != 0)) {
      File detailsFile = new File(CLOUD_GATEWAY_FILE_PATH + File.separator + DEVICE_DETAILS_FILE_NAME + System.currentTimeMillis());

      //create parent dir if needed
      detailsFile.getParentFile().mkdirs();

      EdgeGatewayRequest requestToSave = EdgeGatewayRequest.newBuilder().setDeviceInfo(deviceInfo)
              .setDeviceStatus(deviceStatus).setSoftwareInfoList(softwareInfoList)
              .setMachineInfo(machineInfo).setDockerInfo(dockerInfo).setDeviceProperties(deviceProps).setEdgeAlertList(edgeAlertList)
              .build();
      byte[] data = requestToSave.toByteArray();
      try {
        Files.write(detailsFile.toPath(), data);
      } catch (IOException e) {
        String errMsg = _resources.getString("GatewaySync.device-details.file_write_error",
                e.getMessage());
        _logger.error(errMsg);
      }
      // Set even when the write failed, so a success still tries to delete that file.
      deviceDetailsFile = detailsFile;
    }
  }

  private int getSyncInterval(){
    // Read anew for every request, so a change in the callback's interval shows up in the next
    // request.
    return gatewayCallback.getSyncInterval();
  }

  public void setDeviceDetails(IDeviceDetail deviceDetails) {
    this.deviceDetails = deviceDetails;
  }

  public void addAnalyticsDetails(IAnalyticsDetails analyticsDetails) {
    // Providers added here are merged by populateAnalyticsDetails on the next round that has no
    // backup file.
    this.analyticsDetailsList.add(analyticsDetails);
  }

  public void removeAnalyticsDetails(IAnalyticsDetails analyticsDetails) {
    if (this.analyticsDetailsList != null) {
      this.analyticsDetailsList.remove(analyticsDetails);
    }
  }

  /**
   * Takes effect from the next populateDeviceDetails; the constructor calls this before
   * back-dating the last send times.
   */
  public void updateUploadIntervals(long machineInfoUploadInterval, long deviceStatusUploadInterval, long dockerInfoUploadInterval) {
    this.machineInfoInterval = machineInfoUploadInterval;
    this.deviceStatusInterval = deviceStatusUploadInterval;
    this.dockerInfoInterval = dockerInfoUploadInterval;
  }
  
  public void resetDockerInfoSyncTime() {
    // Back-dates the last Docker send so the next round with Docker enabled sends Docker info.
    lastDockerInfoSyncTime = System.currentTimeMillis() - this.dockerInfoInterval - 1000; // set to do first check immediately
  }
  
  /**
   * Queues a run directly, skipping syncGateway's enrollment and busy checks; run itself checks
   * isRunning before doing anything.
   */
  public void refreshDeviceDetail() {
    refreshDeviceDetail.set(true);

    if(!isSyncQueued) {
      isSyncQueued = true;
      syncService.execute(this);
    }

  }

  public synchronized void submitCapability(Map<String, String> newCapability) {

    this.capabilityMap = newCapability;
    // The next round puts the new map together with the built-in capabilities into its first
    // request.
    isCapabilityLoaded = false;

    if(!isSyncQueued) {
      isSyncQueued = true;
      syncService.execute(this);
    }

  }

  public boolean isConnected() {
    // True only between a successful round and the next failure.
    return connected;
  }
}
