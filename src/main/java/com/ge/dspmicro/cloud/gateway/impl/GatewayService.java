package com.ge.dspmicro.cloud.gateway.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.cloud.gateway.api.internal.CloudGatewayConstants;
import com.ge.dspmicro.cloud.gateway.api.internal.IGatewayCallback;
import com.ge.dspmicro.device.api.capability.ICapability;
import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.dspmicro.device.api.frameworkanalytics.IAnalyticsDetails;
import com.ge.dspmicro.device.api.frameworkanalytics.IAnalyticsDispatcher;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsTaskStatus;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.ge.predixmachine.datamodel.gateway.TaskContent;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service syncs data with the cloud.
 */
@Component(
        name = GatewayService.SERVICE_PID,
        provide = { ICloudGateway.class, EventHandler.class },
        properties = {"event.topics=com/ge/dspmicro/device/ClientIdentity/*"},
        designate = GatewayService.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require)
public class GatewayService implements ICloudGateway, IGatewayCallback, EventHandler
{
    /**
     * Interface to expose configuration properties to OSGi metatype.
     */
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
    interface Configuration
    {
        /**
         * All intervals are in seconds and range from 0 to 2592000, which is 30 days. A polling
         * interval of 0 means one immediate sync instead of periodic polling.
         */
        @Meta.AD(id = GatewayService.PROPKEY_POLLING_INTERVAL,
                name = "%pollingInterval.name",
                description = "%pollingInterval.description",
                required = true,
                deflt = "" + DEFAULT_POLLING_INTERVAL,
                min = "" + MIN_POLLING_INTERVAL,
                max = "" + MAX_POLLING_INTERVAL)
        int pollingInterval();
        
        @Meta.AD(id = GatewayService.PROPKEY_DEVICE_STATUS_UPLOAD_INTERVAL,
                name = "%deviceStatusUploadInterval.name",
                description = "%deviceStatusUploadInterval.description",
                required = true,
                deflt = "" + DEFAULT_DEVICE_STATUS_UPLOAD_INTERVAL,
                min = "" + MIN_POLLING_INTERVAL,
                max = "" + MAX_POLLING_INTERVAL)
        int deviceStatusUploadInterval();
        
        @Meta.AD(id = GatewayService.PROPKEY_MACHINE_INFO_UPLOAD_INTERVAL,
                name = "%machineInfoUploadInterval.name",
                description = "%machineInfoUploadInterval.description",
                required = true,
                deflt = "" + DEFAULT_MACHINE_INFO_UPLOAD_INTERVAL,
                min = "" + MIN_POLLING_INTERVAL,
                max = "" + MAX_POLLING_INTERVAL)
        int machineInfoUploadInterval();

        @Meta.AD(id = GatewayService.PROPKEY_DOCKER_INFO_UPLOAD_INTERVAL,
                name = "%dockerInfoUploadInterval.name",
                description = "%dockerInfoUploadInterval.description",
                required = false,
                deflt = "" + DEFAULT_DOCKER_INFO_UPLOAD_INTERVAL,
                min = "" + MIN_POLLING_INTERVAL,
                max = "" + MAX_POLLING_INTERVAL)
        int dockerInfoUploadInterval();
        
        /**
         * Defaults to the minimum, 0.
         */
        @Meta.AD(id = GatewayService.PROPKEY_RETRY_INTERVAL,
                name = "%retryInterval.name",
                description = "%retryInterval.description",
                required =  false,
                deflt = ""+ MIN_POLLING_INTERVAL,
                min = "" + MIN_POLLING_INTERVAL,
                max = "" + MAX_POLLING_INTERVAL)
        int retryInterval();
        
        /**
         * Defaults to the minimum, 0, and has no upper limit.
         */
        @Meta.AD(id = GatewayService.PROPKEY_MAX_RETRIES,
                name = "%maxRetries.name",
                description = "%maxRetries.description",
                required =  false,
                deflt = ""+ MIN_RETRIES,
                min = "" + MIN_RETRIES)
        int maxRetries();

        /**
         * When true, every submitted status starts a sync at once.
         */
        @Meta.AD(id = GatewayService.PROPKEY_UPLOAD_TASK_STATUS_ON_SUBMIT_ENABLED,
                name = "%uploadTaskStatusOnSubmitEnabled.name",
                description = "%uploadTaskStatusOnSubmitEnabled.description",
                required =  false,
                deflt = "false")
        boolean uploadTaskStatusOnSubmitEnabled();
    }

    private static Logger _logger = LoggerFactory.getLogger(GatewayService.class);

    private static CloudGatewayResources _resources = CloudGatewayResources.getInstance();

    /**
     * The service PID for this service.
     */
    protected static final String SERVICE_PID = "com.ge.dspmicro.cloud.gateway"; 

    /**
     * Default polling interval in seconds.
     * 
     * Default value: 5 minutes.
     */
    public static final int DEFAULT_POLLING_INTERVAL = 300;
    /**
     * Default device status upload interval in seconds.
     * 
     * Default value: 10 minutes.
     */
    public static final int DEFAULT_DEVICE_STATUS_UPLOAD_INTERVAL = 600;
    /**
     * Default machine info upload interval in seconds.
     * 
     * Default value: 1 week.
     */
    public static final int DEFAULT_MACHINE_INFO_UPLOAD_INTERVAL = 604800;
    /**
     * Default docker info upload interval in seconds.
     * 
     * Default value: 1 week.
     */
    public static final int DEFAULT_DOCKER_INFO_UPLOAD_INTERVAL = 604800; 
    /**
     * Minimum polling interval in seconds.
     * 
     * Default value: no limit
     */
    public static final int MIN_POLLING_INTERVAL = 0;
    /* Minimum retries allowed */
    public static final int MIN_RETRIES = 0;
    /**
     * Maximum polling interval in seconds.
     * 
     * Default value: 30 days.
     */
    public static final int MAX_POLLING_INTERVAL = 2592000;
    /**
     * Environment variable to define if Docker is enabled in the Predix Machine container.
     */
    public static final String PREDIX_MACHINE_DOCKER_ENABLED_VAR = "PREDIX_MACHINE_DOCKER_ENABLED";

    /**
     * Polling interval property key.
     * 
     * Default value: 5 minutes.
     */
    public static final String PROPKEY_POLLING_INTERVAL = SERVICE_PID + ".pollingInterval";
    /**
     * Device status upload interval property key.
     * 
     * Default value: 10 minutes.
     */
    public static final String PROPKEY_DEVICE_STATUS_UPLOAD_INTERVAL = SERVICE_PID + ".deviceStatusUploadInterval";
    /**
     * Machine info upload interval property key.
     * 
     * Default value: 1 week.
     */
    public static final String PROPKEY_MACHINE_INFO_UPLOAD_INTERVAL = SERVICE_PID + ".machineInfoUploadInterval";
    /**
     * Docker info upload interval property key.
     * 
     * Default value: 1 week.
     */
    public static final String PROPKEY_DOCKER_INFO_UPLOAD_INTERVAL = SERVICE_PID + ".dockerInfoUploadInterval";
    /**
     * Retry interval property key.
     */
    public static final String PROPKEY_RETRY_INTERVAL = SERVICE_PID + ".retryInterval";
    /**
     * Max number of retry property key. 
     */
    public static final String PROPKEY_MAX_RETRIES = SERVICE_PID + ".maxRetries";
    /**
     * Upload Task Status on Submit enabled property key.
     */
    public static final String PROPKEY_UPLOAD_TASK_STATUS_ON_SUBMIT_ENABLED = SERVICE_PID + ".uploadTaskStatusOnSubmitEnabled";

    /**
     * Name of the store forward that saves the task status files
     */
    public static final String TASK_STATUS_STORE_FORWARD_NAME = "EdgeGatewayTaskStatus";

    /**
     * Reference to ISecurityUtils
     */
    private ISecurityUtils securityUtils;
    /**
     * Reference to ClientIdentity service.
     */
    private IClientIdentity clientIdentity;
    /**
     * Reference to PredixCloudHttpClientFactory service.
     */
    private IPredixCloudHttpClientFactory predixHttpClientFactory;
    /**
     * Reference to the gateway thread service.
     */
    private GatewayThread gatewayThread;
    /**
     * Reference to the gateway sync service.
     */
    private GatewaySync gatewaySync;
    /**
     * Reference to the IAnalytics Dispatcher service.
     */
    private IAnalyticsDispatcher analyticsDispatcher;
    /**
     * Reference to the ICommand Dispatcher service.
     */
    private ICommandDispatcher commandDispatcher;
    /**
     * Reference to the IPackage Dispatcher service.
     */
    private IPackageDispatcher packageDispatcher;
    /**
     * Reference to the IDeviceDetail service.
     */
    private IDeviceDetail deviceDetails;
    /**
     * Reference to the IAnalyticsDetails services.
     */
    private List<IAnalyticsDetails> analyticsDetailsList = new ArrayList<IAnalyticsDetails>();
    /**
     * Map that store capabilities.  These capabilities will be added to the
     * MachineInfo proto messages.
     */
    private Map<String,String> capabilityMap = new HashMap<String, String>();
    /**
     * Reference to EventAdmin service.
     */
    private EventAdmin eventAdmin;
    /**
     * Polling interval.
     */
    private int pollingInterval;
    
    /**
     * Machine info upload interval.
     * NOTE: this value is in milliseconds
     */
    private long machineInfoUploadInterval;
    
    /**
     * Device status upload interval.
     * NOTE: this value is in milliseconds
     */
    private long deviceStatusUploadInterval;
    
    /**
     * Docker info upload interval.
     * NOTE: this value is in milliseconds
     */
    private long dockerInfoUploadInterval;

    /**
     * Reference to the task status store forward service.
     */
    private IStoreForward taskStoreForward;

    /**
     * Queue of task statuses kept in memory while no store forward service is available.
     */
    private Queue<IPersistable> persistableStatusList = new ConcurrentLinkedQueue<IPersistable>();

    /**
     * Lock object to synchronize on the taskStoreForward and persistableStatusList.
     */
    private Object lock = new Object();
    
    /**
     * Upload Task Status on Submit enabled property.
     */
    private boolean uploadTaskStatusOnSubmitEnabled; 
    
    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {
        // A signal file left by an earlier run is removed, so the file's presence only reflects a
        // connection made after this activation.
        File file = new File(CloudGatewayConstants.CONNECTED_SIGNAL_FILE);
        if (file.exists()) {
            file.delete();
        }      
        
        // Done before the properties are read below.
        securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
        
        Configuration config = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);
        
        // If the interval is 0, a one-time sync is done right away
        pollingInterval = config.pollingInterval();
        
        // Seconds are converted to milliseconds in long arithmetic. At the allowed maximum of
        // 2592000 seconds this gives 2592000000 ms, which is above the int limit of 2147483647 and
        // would overflow if multiplied as int.
        machineInfoUploadInterval = Long.valueOf(config.machineInfoUploadInterval()) * 1000;
        deviceStatusUploadInterval = Long.valueOf(config.deviceStatusUploadInterval()) * 1000;
        dockerInfoUploadInterval = Long.valueOf(config.dockerInfoUploadInterval()) * 1000;
        uploadTaskStatusOnSubmitEnabled = config.uploadTaskStatusOnSubmitEnabled();
        
        // Get GatewaySync instance
        gatewaySync = createGatewaySync();
        // The callback and all bound references are set before the polling thread starts, so its
        // first sync sees them.
        gatewaySync.setGatewayCallback(this);
        
        gatewaySync.setClientIdentity(this.clientIdentity);
        gatewaySync.setPredixCloudHttpClientFactory(this.predixHttpClientFactory);
        gatewaySync.setDeviceDetails(this.deviceDetails);
        
        // Analytics details bound before activation reached only the list, because gatewaySync was
        // still null. They are handed to the new sync object here.
        for(IAnalyticsDetails analyticsDetail : analyticsDetailsList){
            gatewaySync.addAnalyticsDetails(analyticsDetail);
        }
        // Likewise the capabilities bound before activation.
        if (!capabilityMap.isEmpty()) {
            gatewaySync.submitCapability(capabilityMap);
        }

        try{
            gatewayThread = createGatewayThread();
            gatewayThread.setPollingInterval(pollingInterval);
            gatewayThread.setCloudGateway(this);
            gatewayThread.setRetryParams(config.retryInterval(), config.maxRetries());
            gatewayThread.start();
            
            // With an interval of 0 the thread is still started, and one sync runs right away.
            if (pollingInterval == 0) {  //sync now
                gatewaySync.syncGateway();
            }
            
        } catch ( IllegalThreadStateException e){
            _logger.error(_resources.getString("GatewayService.gateway.create.error"),e);
            // Rethrown so activation fails instead of leaving the component without a polling
            // thread.
            throw e;
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }
    
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Shutdown gateway thread
        if (gatewayThread != null) {
            // The polling thread is stopped before the sync object it drives through this service.
            // Both fields are nulled, so isRunning returns false and later binder callbacks stop
            // forwarding to them.
            gatewayThread.shutdown();
            gatewayThread = null;
        }
        
        // Shutdown gateway sync
        if (gatewaySync != null) {
            gatewaySync.shutdown();
            gatewaySync = null;
        }
        
        // Removed so the file does not report a connection after the service stops.
        File file = new File(CloudGatewayConstants.CONNECTED_SIGNAL_FILE);
        if (file.exists()) {
            file.delete();
        } 

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }

    }

    @Modified
    public void modified(ComponentContext ctx) {
        
        // Update configuration
        Configuration config = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);
        
        pollingInterval = config.pollingInterval();
        machineInfoUploadInterval = Long.valueOf(config.machineInfoUploadInterval()) * 1000;
        deviceStatusUploadInterval = Long.valueOf(config.deviceStatusUploadInterval()) * 1000;
        dockerInfoUploadInterval = Long.valueOf(config.dockerInfoUploadInterval()) * 1000;
        uploadTaskStatusOnSubmitEnabled = config.uploadTaskStatusOnSubmitEnabled();
        // The sync object receives the intervals in milliseconds.
        gatewaySync.updateUploadIntervals(machineInfoUploadInterval, deviceStatusUploadInterval, dockerInfoUploadInterval);

        // If polling has been turned off, shutdown gatewayThread and sync immediately
        if (pollingInterval == 0) {
            // The thread is stopped and one sync runs now. A later non-zero interval takes the
            // branch below and creates a new thread.
            gatewayThread.shutdown();
            gatewaySync.syncGateway();
        } else {
            // polling has been turned on, start (restart) gatewayThread and set the new interval
            if (gatewayThread.isShutdown()) {
                try{
                    GatewayThread newGatewayThread = createGatewayThread();
                    newGatewayThread.setPollingInterval(pollingInterval);
                    newGatewayThread.setRetryParams(config.retryInterval(),config.maxRetries());
                    newGatewayThread.setCloudGateway(this);
                    newGatewayThread.start();
                    
                    // The field is swapped only after start succeeds. If creation or start fails,
                    // the error is only logged and the shut-down thread stays referenced, unlike
                    // activate, which rethrows.
                    gatewayThread =  newGatewayThread;
                    
                } catch (IllegalThreadStateException e){
                    _logger.warn(_resources.getString("GatewayService.gateway.create.error"),e);
                }
            } else {    // thread is still running, just update the interval
                gatewayThread.setPollingInterval(pollingInterval);
                gatewayThread.setRetryParams(config.retryInterval(),config.maxRetries());
                // The new interval and retry settings apply to the running thread, and a sync runs
                // at once.
                gatewaySync.syncGateway();
            }
        }
    }
    
    // Protected so a subclass can supply its own thread. modified calls it again to replace a
    // shut-down thread instead of restarting the old one.
    protected GatewayThread createGatewayThread(){
        return new GatewayThread();
    }
    
    // Reads the interval fields, so it must be called only after they have been set from
    // configuration, as activate does. Protected so a subclass can supply its own instance.
    protected GatewaySync createGatewaySync(){
        return new GatewaySync(machineInfoUploadInterval, deviceStatusUploadInterval, dockerInfoUploadInterval);
    }
    
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils)
    {
        this.securityUtils = securityUtils;
    }
    public void unsetSecurityUtils(ISecurityUtils securityUtils)
    {
        this.securityUtils = null;
    }

    // The reference is optional, so the setter may run before activate, when gatewaySync is still
    // null. activate then copies the field across.
    @Reference(type = '?')
    public void setClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = clientIdentity;
        if (this.gatewaySync != null) {
            this.gatewaySync.setClientIdentity(this.clientIdentity);
        }
    }
    
    public void unsetClientIdentity(IClientIdentity clientIdentity) {
        this.clientIdentity = null;
        if (this.gatewaySync !=null) {
            this.gatewaySync.setClientIdentity(null);
        }
    }

    /**
     * Add capability for Machine Info message
     * @param serviceCapability the capability to add
     */
    @Reference(type = '*')
    public void addServiceCapability(ICapability serviceCapability) {
        Map<String, String> capability = serviceCapability.getCapability();
        // Null or empty maps are ignored. Maps are merged into one, where a later capability
        // overwrites an earlier value for the same key, and the whole merged map is submitted and
        // synced each time.
        if(capability != null && capability.size() > 0) { 
            capabilityMap.putAll(capability);
            if (this.gatewaySync != null) {
                gatewaySync.submitCapability(capabilityMap);
                gatewaySync.syncGateway();
            }
        }
    }
    /**
     * Remove capability
     * @param serviceCapability the capability to remove
     */
    public void removeServiceCapability(ICapability serviceCapability) {
        Map<String, String> capability = serviceCapability.getCapability();
        if (capability != null) {
            capabilityMap.keySet().removeAll(capability.keySet());
            if (this.gatewaySync != null) {
                gatewaySync.submitCapability(capabilityMap);
            }
        }
    }
    
    /**
     * Set EventAdmin service
     * @param eventAdminService the eventAdmin to set
     */
    @Reference
    public void setEventAdmin(EventAdmin eventAdminService) {
        this.eventAdmin = eventAdminService;
    }

    /**
     * Unset EventAdmin service
     * @param eventAdminService
     */
    public void unsetEventAdmin(EventAdmin eventAdminService) {
        this.eventAdmin = null;
    }

    /**
     * Set IStoreForward service using the targeted filter, specifying the name of the store forward to use
     * @param storefwd the IStoreForward service
     */
    @Reference(type = '?', target = "(com.ge.dspmicro.storeforward.name=" + TASK_STATUS_STORE_FORWARD_NAME + ")")
    public synchronized void setStoreForward(IStoreForward storefwd) {
        this.taskStoreForward = storefwd;
        // Statuses saved while no store was bound wait in memory. They are moved into the store
        // here under the lock, so the transfer does not interleave with in-memory saves or with
        // the drain in getAllCompletedTaskStatus.
        synchronized (lock) {
            // If there are any persistable statuses in local memory, save them
            while (!persistableStatusList.isEmpty()) {
                taskStoreForward.add(persistableStatusList.poll());
            }
        }
    }

    /**
     * Unset IStoreForward service
     * @param storefwd the IStoreForward service
     */
    public synchronized void unsetStoreForward(IStoreForward storefwd) {
        // Statuses saved after this go to the in-memory queue.
        this.taskStoreForward = null;
    }
    
    /**
     * Set IPredixCLoudHttpClientFactory service
     * @param predixHttpClientFactory the IPredixCloudHttpClientFactory service
     * @throws ConfigurationException
     */
    @Reference(type = '?')
    public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) throws ConfigurationException {
        this.predixHttpClientFactory = predixHttpClientFactory;
        if (this.gatewaySync != null) {
            this.gatewaySync.setPredixCloudHttpClientFactory(this.predixHttpClientFactory);
        }
    }
    
    /**
     * Unset IPredixCLoudHttpClientFactory service
     * @param predixHttpClientFactory the IPredixCloudHttpClientFactory service
     * @throws ConfigurationException
     */
    public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) throws ConfigurationException {
        this.predixHttpClientFactory = null;
        if (this.gatewaySync !=null) {
            this.gatewaySync.setPredixCloudHttpClientFactory(this.predixHttpClientFactory);
        }
    }

    /**
     * Set ICommandDispatcher service
     * @param dispatcher the ICommandDispatcher service
     */
    @Reference(type = '?')
    public void setICommandDispatcherService(ICommandDispatcher dispatcher) {
        this.commandDispatcher = dispatcher;
    }

    /**
     * Unset ICommandDispatcher service
     * @param dispatcher the ICommandDispatcher service
     */
    public void unsetICommandDispatcherService(ICommandDispatcher dispatcher) {
        commandDispatcher = null;
    }

    /**
     * Set IPackageDispatcher service
     * @param dispatcher the IPackageDispatcher service
     */
    @Reference(type = '?')
    public void setIPackageDispatcherService(IPackageDispatcher dispatcher) {
        this.packageDispatcher = dispatcher;
    }

    /**
     * Unset IPackageDispatcher service
     * @param dispatcher
     */
    public void unsetIPackageDispatcherService(IPackageDispatcher dispatcher) {
        packageDispatcher = null;
    }

    /**
     * Set IAnalyticsDispatcher service
     * @param dispatcher the IAnalyticsDispatcher service
     */
    @Reference(type = '?')
    public void setIAnalyticsDispatcherService(IAnalyticsDispatcher dispatcher) {
        analyticsDispatcher = dispatcher;
    }

    /**
     * Unset IAnalyticsDispatcher service
     * @param dispatcher the IAnalyticsDispatcher
     */
    public void unsetIAnalyticsDispatcherService(IAnalyticsDispatcher dispatcher) {
        analyticsDispatcher = null;
    }
    
    /**
     * Set IDeviceDetail service, add it to GatewaySync service
     * @param deviceDetails the IDeviceDetail service
     */
    @Reference(type = '?')
    public void setDeviceDetail(IDeviceDetail deviceDetails) {
        this.deviceDetails = deviceDetails;
        if (this.gatewaySync != null) {
            this.gatewaySync.setDeviceDetails(deviceDetails);
        }
    }

    /**
     * Unset IDeviceDetail service
     * @param deviceDetails the IDeviceDetail service
     */
    public void unsetDeviceDetail(IDeviceDetail deviceDetails) {
        this.deviceDetails = null;
        if (this.gatewaySync != null) {
            this.gatewaySync.setDeviceDetails(null);
        }
    }

    /**
     * Add IAnalyticsDetail service
     * @param analyticsDetails the IAnalyticsDetails service
     */
    @Reference(type = '?')
    public void addAnalyticsDetail(IAnalyticsDetails analyticsDetails){
        analyticsDetailsList.add(analyticsDetails);
        if (this.gatewaySync != null) {
            this.gatewaySync.addAnalyticsDetails(analyticsDetails);
        }       
     }

    /**
     * Remove IAnalyticsDetail service
     * @param analyticsDetails the IAnalyticsDetails service
     */
     public void removeAnalyticsDetail(IAnalyticsDetails analyticsDetails){
         if(analyticsDetails != null){
             analyticsDetailsList.remove(analyticsDetails);
         }
         if (this.gatewaySync != null) {
             this.gatewaySync.removeAnalyticsDetails(analyticsDetails);
         }
     }

     /**
      * Returns TRUE if currently running a sync
      * @return whether gateway is currently syncing
      */
    @Override
    public boolean isRunning() {
        // False before activation and after deactivation.
        if(this.gatewaySync != null){
            return this.gatewaySync.isRunning();
        }
        return false;
    }

    @Override
    public void submitStatus(DefaultStatus defaultStatus) {
        if(defaultStatus == null ){
            _logger.error(_resources.getString("GatewayService.null.status"));
            return;
        }

        // Convert to Status proto
        Status status = Status.newBuilder()
            .setTaskType(TaskType.OTHER)
            .setDefaultStatus(defaultStatus)
            .build();

        // Save status for later retrieval
        saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));

        String logMsg = _resources.getString("GatewayService.status_received", defaultStatus.getStatusMessage());

        _logger.info(logMsg);
        if (_logger.isDebugEnabled()) {
            // JSON printing is tried only with debug enabled. If it fails, the proto's text form
            // is logged instead.
            try {
                logMsg = _resources.getString("GatewayService.status_received_details",
                    JsonFormat.printer().print(status));
            } catch (InvalidProtocolBufferException ipbe) {
                logMsg = _resources.getString("GatewayService.status_received_details", status.toString());
            }

            _logger.debug(logMsg);
        }

        // Attempt to send task statuses now
        sync();
    }

    @Override
    public void submitStatus(CommandStatus commandStatus) {
        if(commandStatus == null ){
            _logger.error(_resources.getString("GatewayService.null.status"));
            return;
        }

        // A status without a task id is dropped without a log entry.
        if(commandStatus.getTaskId().isEmpty()) {
            return; // ignore command status messages that has no task id
        } else {

            // A task id that does not split into exactly five dash-separated parts is not stored
            // for the cloud. Its status is posted asynchronously as an event on the command-status
            // topic, and nothing else happens. For example, an id in 8-4-4-4-12 form splits into
            // five parts and is stored, while "42" or "a-b" is posted as an event.
            if(commandStatus.getTaskId().split("-").length != 5) { // not a GUID
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("status", commandStatus);
                Event e = new Event("com/ge/dspmicro/device/api/frameworkcomm/ICommandDispatcher/COMMAND_STATUS", props);
                this.eventAdmin.postEvent(e);
                return;
            }
            // Convert to Status proto
            Status status = Status.newBuilder()
                    .setTaskType(TaskType.COMMAND)
                    .setCommandStatus(commandStatus)
                    .build();

            // Save status for later retrieval
            saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));

            String logMsg = _resources.getString("GatewayService.status_received", commandStatus.getStatusMessage());

            _logger.info(logMsg);
            if (_logger.isDebugEnabled()) {
                try {
                    logMsg = _resources.getString("GatewayService.status_received_details",
                        JsonFormat.printer().print(status));
                } catch (InvalidProtocolBufferException ipbe) {
                    logMsg = _resources.getString("GatewayService.status_received_details", status.toString());
                }

                _logger.debug(logMsg);
            }

            // Attempt to send task statuses now
            sync();
        }
    }

    @Override
    public void submitStatus(PackageStatus packageStatus, TaskType taskType) {
        if(packageStatus == null ){
            _logger.error(_resources.getString("GatewayService.null.status"));
            return;
        }

        // The task type is required because it becomes the type of the stored status, and a
        // package status can belong to several task types.
        if (taskType == null) {
            _logger.error(_resources.getString("GatewayService.null.tasktype"));
            return;
        }

        // Convert to Status proto
        Status status = Status.newBuilder()
            .setTaskType(taskType)
            .setPackageStatus(packageStatus)
            .build();

        // Save status for later retrieval
        saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));

        String logMsg = _resources.getString("GatewayService.status_received", packageStatus.getStatusMessage());

        _logger.info(logMsg);
        if (_logger.isDebugEnabled()) {
            try {
                logMsg = _resources.getString("GatewayService.status_received_details",
                    JsonFormat.printer().print(status));
            } catch (InvalidProtocolBufferException e) {
                logMsg = _resources.getString("GatewayService.status_received_details", status.toString());
            }

            _logger.debug(logMsg);
        }

        // Attempt to send task statuses now
        sync();
    }

    @Override
    public void submitStatus(EdgeAnalyticsTaskStatus analyticsTaskStatus) {
        if (analyticsTaskStatus == null) {
            _logger.error(_resources.getString("GatewayService.null.status"));
            return;
        }

        // Analytics statuses need a task id; one without is logged as a warning and dropped.
        if(analyticsTaskStatus.getTaskId().isEmpty()) {
            _logger.warn(_resources.getString("GatewayService.analytics-status.missingTaskId"));
            return;
        }

        // Convert to Status proto
        Status status = Status.newBuilder()
            .setTaskType(TaskType.ANALYTICS)
            .setAnalyticsStatus(analyticsTaskStatus)
            .build();

        // Save status for later retrieval
        saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));

        String logMsg = _resources.getString("GatewayService.status_received", analyticsTaskStatus.getStatusMessage());

        _logger.info(logMsg);
        if (_logger.isDebugEnabled()) {
            try {
                logMsg = _resources.getString("GatewayService.status_received_details",
                    JsonFormat.printer().print(status));
            } catch (InvalidProtocolBufferException ipbe) {
                logMsg = _resources.getString("GatewayService.status_received_details", status.toString());
            }

            _logger.debug(logMsg);
        }

        // Attempt to send task statuses now
        sync();
    }

    private void sync() {
        // When disabled, submitted statuses wait for the next scheduled sync.
        if (uploadTaskStatusOnSubmitEnabled) {
            this.gatewaySync.syncGateway();    
        }
    }

    private synchronized void saveTaskStatus(InputStream status) {
        IPersistable data = new PersistenceObject();
        data.setData(status);

        // If the task status store forward service is set, save status
        if (taskStoreForward != null) {
            // With no store bound, the status is held only in memory until a store is bound or
            // getAllCompletedTaskStatus takes it.
            taskStoreForward.add(data);
        } else {
            synchronized (lock) {
                // Else, keep saved status in list (within memory)
                persistableStatusList.add(data);
            }
        }
    }
    
    @Override
    public synchronized List<Status> getAllCompletedTaskStatus() {
        // Never null; empty when nothing is stored.
        List<Status> statusList = new ArrayList<Status>();

        if (taskStoreForward != null) {
            // Get a snapshot of how many tasks are available so that any newly added task statuses can be ignored
            int availableTaskStatus = taskStoreForward.count();
    
            for (int i = 0; i < availableTaskStatus; i ++) {
                IPersistable taskStatus = taskStoreForward.poll();
                Status status;
                try {
                    status = Status.parseFrom(taskStatus.getData());
                } catch (IOException e) {
                    _logger.error(_resources.getString("GatewayService.parsing-bytes-to-proto.error"));
                    // The entry has already been polled, so a status that cannot be parsed is
                    // logged and dropped, not kept.
                    continue;
                }
    
                statusList.add(status);
            }
        } else {
            synchronized (lock) {
                // Adds to the queue also take this lock, so this loop drains everything queued
                // when it started and nothing arrives mid-drain.
                while (!persistableStatusList.isEmpty()) {
                    Status status;
                    try {
                        status = Status.parseFrom(persistableStatusList.poll().getData());
                    } catch (IOException e) {
                        _logger.error(_resources.getString("GatewayService.parsing-bytes-to-proto.error"));
                        continue;
                    }
                    statusList.add(status);
                }
            }
        }

        return statusList;
    }

    @Override
    public void returnStatus(List<Status> statusList) {
        // A null or empty list does nothing. Each status is saved again through the same path as a
        // new one and parsed back later with Status.parseFrom.
        if (statusList != null && !statusList.isEmpty()) {

            for (Status status : statusList) {
                saveTaskStatus(new ByteArrayInputStream(status.toByteArray()));
            }

            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("GatewayService.returned-tasks", statusList.size()));
            }
        }
    }

    @Override
    public void syncGateway() {
        gatewaySync.syncGateway();
    }
    
    @Override
    public void processTask(EdgeGatewayTask task) {
        // Get the content of the task
        TaskContent content = task.getTaskContent();
   
        // Determine what task dispatcher to submit it to
        switch(task.getTaskType()){
            case COMMAND:
                if(commandDispatcher != null ) {
                    commandDispatcher.dispatchCommand(content.getCommand());
                } else { // Command Dispatcher is not available
                    String logMsg = _resources.getString("GatewayService.command-dispatcher.null");

                    // Log a debug message explaining what's going on
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(logMsg);
                    }

                    // Create a status with the same task Id (so the Cloud knows that the task has been processed) and a non-supported status
                    CommandStatus commandStatus = CommandStatus.newBuilder()
                        .setTaskId(task.getTaskId())
                        .setStatus(TaskStatus.NOTSUPPORTED)
                        .setStatusMessage(logMsg)
                        .build();

                    // Save the status for sync to Cloud
                    submitStatus(commandStatus);
                }
                break;
            // Configuration, application and container tasks share the package dispatcher. The
            // task type is passed along and also becomes the type of the not-supported status.
            case CONFIGURATION:
            case APPLICATION:
            case CONTAINER:
                if(packageDispatcher != null ) {
                    packageDispatcher.dispatchPackage(content.getPackage(), task.getTaskType());
                } else { // Package Dispatcher is not available
                    String logMsg = _resources.getString("GatewayService.package-dispatcher.null");

                    // Log a debug message explaining what's going on
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(logMsg);
                    }

                    // Create a status with the same task Id (so the Cloud knows that the task has been processed) and a non-supported status
                    PackageStatus packageStatus = PackageStatus.newBuilder()
                        .setTaskId(task.getTaskId())
                        .setStatus(TaskStatus.NOTSUPPORTED)
                        .setStatusMessage(logMsg)
                        .build();

                    // Save the status for sync to Cloud
                    submitStatus(packageStatus, task.getTaskType());
                }
                break;
            case ANALYTICS:
                processAnalyticsTask(task);
                break;
            case OTHER:
            default:
                String logMsg = _resources.getString("GatewayService.tasktype_notsupported", task.getTaskType());

                // Log a debug message explaining what's going on
                if (_logger.isDebugEnabled()) {
                    _logger.debug(logMsg);
                }

                // Create a status with the same task Id (so the Cloud knows that the task has been processed) and a non-supported status
                DefaultStatus defaultStatus = DefaultStatus.newBuilder()
                    .setTaskId(task.getTaskId())
                    .setStatus(TaskStatus.NOTSUPPORTED)
                    .setStatusMessage(logMsg)
                    .build();

                // Save the status for sync to Cloud
                submitStatus(defaultStatus);
                break;
        }
    }

    private void processAnalyticsTask(EdgeGatewayTask task) {
        if (analyticsDispatcher != null) {
            analyticsDispatcher.dispatchAnalyticsTask(task.getTaskId(),task.getTaskContent().getAnalyticsTask());
        } else {
            String logMsg = _resources.getString("GatewayService.analytics-dispatcher.null", task.getTaskId());

            _logger.error(logMsg);

            // The status carries the incoming task id, so for a task with an empty id the
            // analytics submitStatus drops it and no status results.
            submitStatus(EdgeAnalyticsTaskStatus.newBuilder()
                .setTaskId(task.getTaskId())
                .setStatus(TaskStatus.NOTSUPPORTED)
                .setStatusMessage(logMsg)
                .build()
            );
        }
    }

    /**
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    @Override
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(topic)){
            // only client-credentials enrollment triggers a sync
            AuthMode authMode = (AuthMode)event.getProperty("authMode");
            // A missing authMode property is null and also returns here. Only the ENROLLED topic
            // acts, although the component subscribes to all ClientIdentity topics.
            if (authMode != AuthMode.CLIENT_CREDENTIALS) {
                return;
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("GatewayService.received_event.enrollment"));
            }

            // Sync with this bundle's privileges
            AccessController.doPrivileged(new PrivilegedAction<Object>() {

                @Override
                public Object run() {
                    syncGateway();
                    return null;
                }
            });
        }
    }
    
    /**
     * Returns time interval between sync. Returns the polling interval in seconds
     * @return  sync interval in seconds
     */
    @Override
    public int getSyncInterval(){
        // In seconds, unlike the upload intervals, which are held in milliseconds.
        return this.pollingInterval;
    }
    
    @Override
    public void connectFail() {
        // Switches the thread to retry mode and removes the signal file, so the file's presence
        // tracks the current connection state.
        if (gatewayThread != null) {
            gatewayThread.retryMode();
        }
        File file = new File(CloudGatewayConstants.CONNECTED_SIGNAL_FILE);

        if(file.exists()) {
            file.delete();
        }

        _logger.info(_resources.getString("GatewayService.cloud.connection.failed"));
    }

    @Override
    public void connectSuccess() {
        // Nothing is written when no thread exists, such as after deactivate.
        if (gatewayThread != null) {
            gatewayThread.normalMode();
            
            File connected = new File(CloudGatewayConstants.CONNECTED_SIGNAL_FILE);
            // Written only when absent, so the recorded time marks the start of the current
            // connected period, not the latest sync. The file exists only between connectSuccess
            // and the next connectFail, deactivate or activate.
            if (!connected.exists()) {
                connected.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(connected)) {
                    FileDescriptor fd = fos.getFD();
                    String connectedStr = "Connected since: " + new Date().toString();
                    fos.write(connectedStr.getBytes());
                    //to prevent write caching
                    fos.flush();
                    // flush empties the stream, and fd.sync then asks the operating system to
                    // write the bytes to the storage device, not just its cache.
                    fd.sync();
                    // Also removed when the JVM exits normally.
                    connected.deleteOnExit();
                } catch (IOException e) {
                    _logger.info(_resources.getString("GatewaySync.cannot.create.connected.signal"));
                }
            }
        }
    }

    @Override
    public void resetDockerInfoSyncTime() {
        this.gatewaySync.resetDockerInfoSyncTime();
    }

    @Override
    public void refreshDeviceDetail() {
        this.gatewaySync.refreshDeviceDetail();
    }

    @Override
    public boolean isConnected() {
        return this.gatewaySync.isConnected();
    }

}
