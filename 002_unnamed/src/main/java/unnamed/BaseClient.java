package unnamed;

import motorola.motoid.MotoID;

/**
 * Base class for configuration.
 *
 */
public abstract class BaseClient {
    /** associated MotoID. */
    public MotoID motoId;

    /** address of the server to contact. */
    public String host;

    /** recognition address. */
    public String recogUrl;

    /** result request address. */
    public String resultUrl;

    /** service name. */
    public String serviceName;

    /** the id the session sends as deviceId: the IMEI, else the user id (guid). */
    public String sessionId;

    /** upgrade url. */
    public String upgradeUrl;

    /** upgrade url (off a config request). */
    public String newUpgradeUrl;

    /**
     * indicates if a new upgrade is available.
     */
    public boolean upgradeAvailable;

    /** configuration ok message. */
    public String messageOk;

    /** configuration not ok message. */
    public String messageKo;

    /**
     * key name and bytes passed to the session when enabled.
     */
    public boolean hasKey;
    /**
     * Used only when hasKey is true. load fills it by decoding the upper-cased key string.
     */
    public byte[] keyBytes = null;
    public String keyName;

    /** last error description */
    public int errorCode;
    public String errorMessage = null;

    /** enabled flag from the resources. */
    public boolean enabled;

    /** flag 36 from the resources: the track screen offers its product links as menu commands. */
    public boolean linkCommands;

    /** flag 35 from the resources: the track screen lists its product links and moves through them. */
    public boolean linkList;

    /** indicates whether we are registered yet or not (nor renewed yet). */
    public boolean registered = true;

    //--------------------------------------
    // Registration info...
    //--------------------------------------

    public String deviceId;
    public String phoneNumber;
    public String userId;

    public long registrationTime;

    /** Constructor. */
    public BaseClient(MotoID app) {
        motoId = app;
        enabled = true;
        linkCommands = true;
        linkList = true;
        errorCode = 0;
        errorMessage = null;
        upgradeAvailable = false;
        registrationTime = 0;
        // Until a registration or setSessionId replaces it, the session id is the IMEI, or
        // "unknown" when there is none.
        String imei = app.getImei();
        this.sessionId = imei == null ? "unknown" : imei;
    }

    /**
     * load resources.
     */
    public abstract boolean load();

    //--------------------------------------
    // Session setup
    //--------------------------------------

    /**
     * Passes the urls, session id, service and key to the session.
     */
    public final boolean setUpSession()
    {
        // Returns false only on ErrorKinds. The cause is kept in errorCode with no message.
        boolean res = false;
        try {
            ConfigSession session = this.motoId.session;
            session.setRecogUrl(recogUrl);
            session.setResultUrl(resultUrl);
            session.setDeviceId(this.sessionId);
            session.setService(this.serviceName);
            session.appId = motoId.getAppId();

            if (hasKey) {
                session.keyName = keyName;
                session.keyBytes = keyBytes;
            }
            else {
                session.keyName = null;
                session.keyBytes = null;
            }

            res = true;
        }
        catch (ErrorKinds ex) {
            ex.printStackTrace();
            setError(ex.code, null);
        }

        return res;
    }

    /**
     * Sets the session id and passes it to the session.
     */
    public final void setSessionId(String id)
    {
        // The field is set first and session failures are swallowed, so the field and the session
        // can disagree.
        sessionId = id;
        try {
            motoId.session.setDeviceId(id);
        }
        catch (Exception ex) {}
    }

    /**
     * Set index (start).
     */
    public final void setIndex(int index) {
        motoId.index = index;
    }

    /**
     * Get error description.
     */
    public final String getErrorDescription()
    {
        // A zero code with a message still counts as an error.
        if (errorCode == 0 && errorMessage == null) return "(no error)";
        return "[ " + String.valueOf(errorCode) + " ] [ " + errorMessage + " ]";
    }

    /**
     * Set last error.
     */
    public final void setError(int code, String message)
    {
        errorCode = code;
        errorMessage = message;
    }

    /**
     * Build upgrade url off template.
     */
    public final String buildUpgradeUrl()
    {
        String url = null;
        if (upgradeUrl != null) {
            StringBuffer buffer = new StringBuffer(upgradeUrl);

            String id = motoId.getImei();
            // Falls back to sessionId when there is no IMEI.
            String userId = id != null ? id : sessionId;
            
            buffer.append("?v=").append(motoId.appVersion);
            buffer.append("&l=").append(motoId.getProperty("microedition.locale"));
            buffer.append("&m=").append(motoId.getDeviceModel());
            buffer.append("&u=").append(userId);
            buffer.append("&i=").append(motoId.getImsi());
            // Only spaces are encoded, as '+'. A null value appears as the text "null" in the
            // query.
            url = buffer.toString().replace(' ', '+');
        }
        return url;
    }

    /**
     * Default configuration. Always returns true...
     */
    public boolean configure() { return true; }

    /**
     * Clears the configuration ok message.
     */
    public final void clearMessageOk() {
        messageOk = null;
    }
}
