/*
 * Reads the server urls, config service, upgrade url, timeout, index, flags and optional key from
 * the app resources into the fields inherited from BaseClient, then registers the device with a
 * config request. configure uses configUrl and configService set by load, so load must succeed
 * first. It sends device headers through the shared session and, when the reply names a service,
 * keeps the service name, ids and time. These are persisted as one record in the "motoreg" record
 * store by saveRegistration and read back by loadRegistration in the constructor, which sets
 * registered only for the same IMEI and IMSI within a week.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import motorola.motoid.MotoID;

/**
 * Configuration and registration client.
 *
 */
public final class ConfigClient extends BaseClient {
    /** configuration request address. */
    private String configUrl;

    /** configuration service key. */
    private String configService;

    /** Constructor. */
    public ConfigClient(MotoID app) {
        // BaseClient defaults registered to true, so it is cleared here; loadRegistration sets it
        // true only for a matching, unexpired stored registration.
        super(app);
        registered = false;
        loadRegistration();
    }

    /**
     * Prepends the http scheme to any url lacking "://" and leaves urls that already name a scheme
     * unchanged; used for the host, the resource upgrade url and the upgrade url from the config
     * response.
     */
    private static String withHttpPrefix(String url)
    {
        if (url.indexOf("://") < 0) {
            url = "http://" + url;
        }
        return url;
    }

    //--------------------------------------------------------------------------------------------
    // Read urls, services and settings from the resources.
    //--------------------------------------------------------------------------------------------

    public final boolean load()
    {
        // Any Throwable in the block, including the explicit ones for missing strings, makes load
        // log the cause and return false, leaving the fields set so far in place.
        Resources resources = motoId.getResources();
        try {
            String host = resources.getString((short) 49);
            String configRequestUrl = resources.getString((short) 50);
            String recogUrl = resources.getString((short) 51);
            String resultRequestUrl = resources.getString((short) 52);

            if (host == null)             throw new Exception("No host found in res");
            if (configRequestUrl == null) throw new Exception("No config URL found in res");
            if (recogUrl == null)         throw new Exception("No recog URL found in res");
            if (resultRequestUrl == null) throw new Exception("No result request URL found in res");

            // The three request urls are the prefixed host concatenated directly with each
            // resource path, with no separator added between them.
            this.host       = withHttpPrefix(host);
            this.configUrl = this.host + configRequestUrl;
            this.recogUrl  = this.host + recogUrl;
            this.resultUrl = this.host + resultRequestUrl;

            String configService = resources.getString((short) 67);
            if (configService == null) throw new Exception("No config service found in res");
            this.configService = configService;

            String upgrade = resources.getString((short) 66);
            if (upgrade == null) throw new Exception("No upgrade URL found in res");

            this.upgradeUrl = withHttpPrefix(upgrade);

            // A non-positive index leaves motoId.index unchanged.
            int index = resources.getInt((short) 33);
            if (index > 0) setIndex(index);

            int timeout = resources.getInt((short) 22);
            // The timeout goes to the shared session as read, with no range check.
            motoId.session.timeout = timeout;

            enabled     = resources.getBoolean((short) 34);
            linkCommands = resources.getBoolean((short) 36);
            linkList    = resources.getBoolean((short) 35);

            // When a key is enabled its string is upper-cased before ByteCodec converts it; a
            // missing string throws there and load returns false.
            hasKey = resources.getBoolean((short) 129);
            if (hasKey) {
                keyName = resources.getString((short) 130);
                keyBytes = ByteCodec.toBytes( resources.getString((short) 131).toUpperCase() );
            }

            return true;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            motoId.log(this, "load failed: " + ex);
            return false;
        }
    }


    //--------------------------------------------------------------------------------------------
    // Configuration and registration...
    //--------------------------------------------------------------------------------------------

    /**
     * Requests the configuration from the server and stores the registration.
     */
    public final boolean configure()
    {
        // Clears any earlier error and registration, so a failed request leaves registered false
        // and the new error readable.
        setError(0, null);

        boolean res = false;
        registered = false;

        String deviceModel = this.motoId.getDeviceModel();
        String sessionId = this.motoId.getImei();

        String imsi = this.motoId.getImsi();
        // A null IMEI falls back to the user id for the session id.
        if (userId != null && sessionId == null) sessionId = userId;

        // Hashtable rejects null values, so the model and IMSI fall back to "unknown" and the
        // hostname header is added only when the property exists.
        Hashtable headers = new Hashtable(4);
        headers.put("deviceModel", deviceModel == null ? "unknown" : deviceModel);
        headers.put("imsi", imsi == null ? "unknown" : imsi);
        headers.put("applicationIdentifier", motoId.getAppId());
        headers.put("appName", motoId.appName);
        headers.put("appVersion", motoId.appVersion);

        String hostName = this.motoId.getProperty("microedition.hostname");
        if (hostName != null) headers.put("hostname", hostName);

        ServiceResponse serviceResponse = null;
        ConfigSession session = this.motoId.session;
        try {
            // The session is pointed at the config service here; setUpSession later sets its
            // service, urls and key again for recognition.
            session.locale = AppLocale.getCurrent().toString();
            session.setService(configService);
            // With neither an IMEI nor a stored user id the request goes out as "unknown", and the
            // reply's guid later becomes the session id.
            session.setDeviceId(sessionId == null ? "unknown" : sessionId);

            serviceResponse = session.request(configUrl, headers, false);
            // An error response records the server's code and message and leaves res false without
            // touching the stored registration.
            if (serviceResponse.isError()) {
                this.motoId.log(this, "requestConfig failed: " + serviceResponse.getErrorCode() + " / " + serviceResponse.getErrorMessage());
                setError(serviceResponse.getErrorCode(), serviceResponse.getErrorMessage());
            }
            else {
                String service = serviceResponse.getField("service");
                String guid = serviceResponse.getField("guid");

                String messageok = serviceResponse.getField("messageok");
                String messageko = serviceResponse.getField("messageko");

                // upgrade available...
                String upgrade = serviceResponse.getField("upgrade");
                // An upgrade url counts only when the response also carries an ok or ko message.
                if (upgrade != null && (messageok != null || messageko != null)) {
                    newUpgradeUrl = withHttpPrefix(upgrade);
                    upgradeAvailable = true;
                }

                // A response with a service name is stored as a registration even if it also
                // carries messageko; phoneNumber gets the IMEI and deviceId the IMSI, which is
                // what loadRegistration compares them against.
                if (service != null) {
                    serviceName = service;
                    setSessionId(sessionId == null ? guid : sessionId);
                    this.phoneNumber = this.motoId.getImei();
                    deviceId = motoId.getImsi();
                    if (userId == null) {
                        // An existing user id is kept, so the guid fills it only when none was
                        // stored.
                        userId = guid;
                    }
                    // remember registration...
                    registrationTime = System.currentTimeMillis();
                    saveRegistration();
                }

                this.messageOk = messageok;
                this.messageKo = messageko;
                // Success needs both a service and no ko message; messageOk and messageKo are
                // copied for any non-error response.
                if (messageko == null && service != null) {
                    res = true;
                    registered = true;
                }
            }
        }
        catch (ErrorKinds ex) {
            // ErrorKinds carries its own code; any other exception is recorded with code -1.
            this.motoId.log(this, "SE Failed in config: " + ex.getMessage());
            ex.printStackTrace();
            setError(ex.code, ex.getMessage());
        }
        catch (Exception ex) {
            this.motoId.log(this, "Ex Failed in config: " + ex.getMessage());
            ex.printStackTrace();
            setError(-1, ex.getMessage());
        }
        return res;
    }


    private boolean loadRegistration()
    {
        boolean res = false;
        RecordStore rms = null;
        try {
            // Opening without create throws RecordStoreNotFoundException when nothing was saved,
            // which is caught silently so res and registered stay false.
            rms = RecordStore.openRecordStore("motoreg", false);
            byte[] bytes = rms.getRecord(1);

            boolean fonctionne = true;
            String userId = null;
            String deviceId = null;
            String phoneNumber = null;
            String serviceName = null;
            long registrationTime = 0L;

            // The layout must match saveRegistration: a presence boolean before each of userId,
            // deviceId and phoneNumber, then the service name, then the registration time as a
            // long.
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            try {
                DataInputStream dis = new DataInputStream(bais);
                try {
                    if (dis.readBoolean()) userId = dis.readUTF();

                    if (dis.readBoolean()) deviceId = dis.readUTF();

                    if (dis.readBoolean()) phoneNumber = dis.readUTF();

                    serviceName = dis.readUTF();

                    // in milliseconds (java time since midnight jan 1st 1970)
                    registrationTime = dis.readLong();

                    this.serviceName = serviceName;
                    // Applied before the validity checks, so even a stale record restores the
                    // service name and session id.
                    setSessionId(phoneNumber == null ? userId : phoneNumber);

                    // test if we are still the same phone as the one used for registration...
                    fonctionne = true;
                    // Validity needs the stored phoneNumber to equal the current IMEI and the
                    // stored deviceId the current IMSI; a null stored value passes only if the
                    // device also reports null.
                    if (phoneNumber != null) {
                        fonctionne = phoneNumber.equals(this.motoId.getImei());
                    }
                    else if (this.motoId.getImei() != null) {
                        fonctionne = false;
                    }
                    if (deviceId != null) {
                        fonctionne &= deviceId.equals(this.motoId.getImsi());
                    }
                    else if (this.motoId.getImsi() != null) {
                        fonctionne = false;
                    }
                    this.phoneNumber = phoneNumber;
                    this.deviceId = deviceId;
                    this.userId = userId;
                    this.registrationTime = registrationTime;

                    // a week of validity...
                    long delay = 60L * 60L * 24L * 7L * 1000L;

                    // delay is 60*60*24*7*1000 = 604,800,000 ms, so a registration saved at time T
                    // is stale once the clock passes T + 604,800,000.
                    if (registrationTime + delay < System.currentTimeMillis()) {
                        fonctionne = false;
                    }
                    // all ok...
                    registered = fonctionne;
                    // res reports that a record was read, not that it is still valid; registered
                    // holds that.
                    res = true;
                }
                finally {
                    try {dis.close();} catch (Throwable ex) {}
                }
            }
            finally {
                try {bais.close();} catch (Throwable ex) {}
            }
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (Exception ex) {
            // Any other failure, such as a truncated record, closes and deletes the store so the
            // next start finds no record instead of failing again.
            motoId.log(this, "registration load error: " + ex + "; " + ex.getMessage());
            ex.printStackTrace();
            // delete
            if (rms != null) {
                try{rms.closeRecordStore();}catch(Throwable t){}
                rms = null;
            }
            try {
                RecordStore.deleteRecordStore("motoreg");
            }
            catch (Throwable t) {}
            res = false;
        }
        finally {
            if (rms != null) {
                try{rms.closeRecordStore();}catch(Throwable t){}
            }
        }
        return res;
    }

    private void saveRegistration()
    {
        RecordStore rms = null;
        try {
            // Creates the store on first save; this code keeps a single record in it.
            rms = RecordStore.openRecordStore("motoreg", true/*create*/);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    String tmpUserId = userId;
                    dos.writeBoolean(tmpUserId != null);
                    if (tmpUserId != null) dos.writeUTF(tmpUserId);

                    String tmpDeviceId = deviceId;
                    dos.writeBoolean(tmpDeviceId != null);
                    if (tmpDeviceId != null) dos.writeUTF(tmpDeviceId);

                    String tmpPhoneNumber = phoneNumber;
                    dos.writeBoolean(tmpPhoneNumber != null);
                    if (tmpPhoneNumber != null) dos.writeUTF(tmpPhoneNumber);

                    // serviceName is written unconditionally; configure calls this only after
                    // setting it from a non-null service field.
                    dos.writeUTF(serviceName);

                    dos.writeLong(this.registrationTime);

                    byte[] bytes = baos.toByteArray();
                    // Note that the record id's are 1 based.
                    if (rms.getNumRecords() == 0) {
                        rms.addRecord(bytes, 0, bytes.length);
                    }
                    else {
                        rms.setRecord(1, bytes, 0, bytes.length);
                    }
                }
                finally {
                    try {dos.close();} catch (Throwable ex) {}
                }
            }
            finally {
                try {baos.close();} catch (Throwable ex) {}
            }
        }
        catch (RecordStoreFullException ex) {
            // A full store only logs; the in-memory registration still holds for this run but is
            // not there after a restart.
            motoId.log(this, "reg: no rms free to save registration!");
        }
        catch (Exception ex) {
            motoId.log(this, "registration save error: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            if (rms != null) {
                try{rms.closeRecordStore();}catch(Throwable t){}
            }
        }
    }
}
