/*
 * Runs a recording app's screen flow and startup. The constructor shows the canvas, and
 * startWorker then does the startup work on its own thread: splash screen, language, resources,
 * client configuration and tag cache, ending in the home screen. Recording callbacks drive the
 * loading screen and registration. handleEvent then turns the capture outcome into an error box, a
 * single retry, or a saved tag shown on the track screen. Shared static fields remember which
 * screen to resume (mode, shownTag) and whether a warning or error is already up. The ids handed
 * to warning and confirm screens come back through onWarningSeen and onYesNoAnswered.
 */
package motorola.motoid;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.ErrorKinds;
import unnamed.ImeiNormalizer;
import unnamed.TrackScreen;
import unnamed.SplashScreen;
import unnamed.TrackListScreen;
import unnamed.ErrorScreen;
import unnamed.TrackBean;
import unnamed.ArchiveEntry;
import unnamed.MemoryHelper;
import unnamed.AppLocale;
import unnamed.MainMenuScreen;
import unnamed.GameCanvas;
import unnamed.ConfirmScreen;
import unnamed.FunLightHelper;
import unnamed.Element;
import unnamed.MenuScreen;
import unnamed.RecordingEntry;
import unnamed.Resources;
import unnamed.Logger;
import unnamed.LoadingScreen;
import unnamed.SoundPlayer;
import unnamed.TagCache;
import unnamed.ConfigClient;
import unnamed.BaseClient;

public final class MotoID extends Logger implements CommandListener
{
    /**
     * Locale string chosen by updateLanguage; loadResources turns it into the resources locale and
     * onStart compares against it to detect a change.
     */
    private static String language;
    private static Display display;
    private static GameCanvas screen;
    private static TagCache manager;
    private static BaseClient client;
    /**
     * Tag built from the latest capture result; onWarningSeen id 0 reopens it after a failed save.
     */
    private static RecordingEntry newTag = null;
    /**
     * Tag currently bound to the track screen, reopened by resumeMode when mode is 2.
     */
    private static RecordingEntry shownTag = null;
    private static int mode = 0;
    /**
     * pauseCapture sets 1 before stopCapture and 2 after it, so a value still at 1 in onStart
     * means the earlier stop did not finish and is repeated.
     */
    private static int phase;
    private static Resources resources = null;
    /**
     * The only Alert this class builds; commandAction exits only for commands from this instance.
     */
    private static Alert alert;
    private static boolean fullScreenPending;
    /**
     * Set by showWarning, showBox and showErrorCode and cleared by the two answer callbacks;
     * handleEvent shows nothing new for a failed or aborted capture while this or errorShown is
     * set.
     */
    private static boolean warningShown;
    private static boolean errorShown;
    /**
     * Only the constructor sets this true and handleEvent clears it before retrying, so a run
     * retries registration at most once.
     */
    private static boolean retryAllowed;
    /**
     * Non-null while startup is in progress; finishStartup clears it and onStart uses that to tell
     * startup apart from a later resume.
     */
    private static Thread startupThread;
    /**
     * Action last started by beginAction; retryRegistration reprocesses the recording only when it
     * is 0.
     */
    private int state;

    public MotoID()
    {
        // Flags start cleared and the retry is allowed; startup itself is left to startWorker.
        errorShown = false;
        warningShown = false;
        fullScreenPending = false;
        retryAllowed = true;
        phase = 0;
        display = Display.getDisplay(this);
        screen = new GameCanvas(this);
        display.setCurrent(screen);
    }

    public final void startWorker()
    {
        // Startup order matters: resources and the language must exist before loadResources, the
        // client and the tag cache, and the home screen comes last.
        startupThread = (new Thread() {
            public final void run()
            {
                boolean hasResource;
                SplashScreen splash;

                // If the splash screen already has its resource, language and resources are
                // prepared before it is shown; otherwise the splash is shown first and its sprite
                // is loaded once resources exist.
                if (hasResource = (splash = (SplashScreen) GameCanvas.instantiate
                    (SplashScreen.class)).hasResource())
                {
                    updateLanguage(true);
                    if (!createResources()) {
                        showAlert("Could not get resources");
                        return;
                    }
                }
                // A failed switch ends the thread without finishStartup, so startupThread is never
                // cleared.
                if (!screen.switchScreen(splash, true))
                    return;

                if (!hasResource)
                {
                    updateLanguage(true);
                    if (!createResources()) {
                        showAlert("Could not get resources");
                        return;
                    }
                    splash.loadSprite();
                }

                // If the canvas is already current it only gets showNotify; otherwise it is made
                // current again.
                if (display.getCurrent() ==
                    screen)
                    screen.showNotify();
                else
                    display.setCurrent
                        (screen);

                screen.onShow();
                MemoryHelper.init(MotoID.this, false);
                SoundPlayer.setVolume(50);
                FunLightHelper.detectSupport(MotoID.this);
                // The recorder uses AMR encoding only when the platform reports support for that
                // locator.
                if (Logger.supportsLocator
                    ("encoding=audio/amr"))
                    recorder.setLocator
                        ("encoding=audio/amr");

                // Boolean resource 41 turns the light effects on or off.
                FunLightHelper.setEnabled
                    (getResources().getBoolean
                     ((short)41));

                // Needs the Resources object built by createResources above, and picks strings for
                // the language chosen there.
                if (!loadResources()) {
                    showAlert("Could not get resources");
                    return;
                } else if (GameCanvas.isAreaTooLarge()) {
                    // String 0x410E is shown as a blocking alert and startup stops here.
                    showAlert(getString((short)0x410E));
                    return;
                }

                if (!Logger.isRecordingSupported())
                {
                    showMessage("This device does not support recording");
                    return;
                }

                // The error box shows string 0x410C with the client's own error code.
                if (!initClient()) {
                    showErrorAlert(getString
                        ((short)0x410C),
                        client.errorCode);

                    return;
                }

                // The tag cache is built only after the client has loaded, under the name
                // "library".
                manager = new TagCache
                    (MotoID.this, "library");

                try {
                    // Two seconds pass on the splash screen before the home screen replaces it; an
                    // interrupt is only printed.
                    Thread.sleep(2000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                stopStartup();
            }
        });

        startupThread.start();
    }

    /**
     * Used by the startup thread and by onWarningSeen id 1001 to end startup the same way.
     */
    private void stopStartup()
    {
        finishStartup();
    }

    /**
     * The finally block marks startup complete and clears startupThread even if showHome
     * throws. onStart treats a null startupThread as "startup over".
     */
    private void finishStartup()
    {
        try {
            showHome();
        } finally {
            super.startupComplete();
            startupThread = null;
        }
    }

    /**
     * Lights go off first; capture is stopped only when it is running and the client is enabled,
     * with phase marking progress.
     */
    public final void pauseCapture()
    {
        FunLightHelper.deactivate();
        if (super.capturing && client.enabled)
        {
            phase = 1;
            super.stopCapture();
            phase = 2;
        }
    }

    /**
     * While startup is still running only the language and repaint are refreshed. Afterwards the
     * app must have initialized, and resources are reloaded because the system locale may have
     * changed.
     */
    public final void onStart()
    {
        if (phase == 1)
            super.stopCapture();

        MemoryHelper.collectGarbage();
        updateLanguage(false);
        if (startupThread == null)
        {
            if (!super.initialized) {
                showMessage("Startup interrupted. Please re-run.");
                return;
            }
            else if (!loadResources()) {
                showMessage("Could not get resources");
                return;
            }
        }

        screen.requestRepaint();
    }

    public final void onPause()
    {
        FunLightHelper.deactivate();
    }

    public static GameCanvas getCanvas()
    {
        return screen;
    }

    public static Display getDisplay()
    {
        return display;
    }

    public static BaseClient getClient()
    {
        return client;
    }

    private boolean createResources()
    {
        // Debug mode is switched on before each build. A Resources that fails to build leaves the
        // canvas with the old one and returns false so the caller can alert.
        Element.setDebugMode(true);
        boolean created = false;
        try
        {
            resources = new Resources();
            screen.resources = resources;
            created = true;
        }
        catch (Exception e)
        {
            super.log(this, "createResources failed: " + e);
            e.printStackTrace();
        }
        return created;
    }

    private boolean loadResources()
    {
        boolean loaded = false;
        try
        {
            // Example: with flag 40 set, "zh_TW" and "ZH_HK" both become "zh_CN", while "en_US" is
            // passed on unchanged.
            String locale = language;
            if (getResources().getBoolean((short)40) && locale.toLowerCase().startsWith("zh"))
                locale = "zh_CN";

            resources.setLocale(locale);
            // String 65 becomes the application title, so it changes with the locale.
            super.setAppTitle(resources.getString((short)65));
            loaded = true;
        }
        catch (Exception e)
        {
            super.log(this, "loadResources failed: " + e);
            e.printStackTrace();
        }
        return loaded;
    }

    public static Resources getResources()
    {
        return resources;
    }

    public static String getString(short id)
    {
        String text;
        try
        {
            // Any failure, including a missing entry or resources not yet built, yields a
            // placeholder instead of an exception: id 0x410C gives "?0x410c", and a negative short
            // such as (short)0x8000 gives "?0xffff8000" because it widens to int first.
            text = resources.getArchiveEntry(id).readString();
        }
        catch (Exception e)
        {
            text = "?0x" + Integer.toHexString(id);
        }
        return text;
    }

    private boolean initClient()
    {
        client = new ConfigClient(this);
        // A new ConfigClient replaces any earlier one on each call; the result is load's success
        // flag.
        return client.load();
    }

    private boolean updateLanguage(boolean fromAppProperty)
    {
        boolean changed = false;
        // At startup the "Language-Country" application property overrides the system locale, and
        // that branch always reports a change. On resume only the system locale is read, and a
        // change is reported only when its string differs.
        if (fromAppProperty)
        {
            String appProperty;
            if ((appProperty = super.getAppProperty("Language-Country")) == null)
                AppLocale.initFromSystem();
            else
                AppLocale.setCurrent(new AppLocale(appProperty));

            language = AppLocale.getCurrent().toString();
            changed = true;
        }
        else
        {
            AppLocale.initFromSystem();
            String current = AppLocale.getCurrent().toString();
            if (!language.equals(current))
            {
                changed = true;
                language = current;
            }
        }

        // Both branches copy the final language into the shared settings.
        super.settings.language = language;
        return changed;
    }

    public final void logDebug(String message)
    {
        // print adds no line end, so the message must carry its own.
        System.err.print("dbg    : " + message);
    }

    public final void logError(String message)
    {
        System.err.print("ERROR  : " + message);
    }

    public final void onRecordStart()
    {
        // Lights and sound 8705 mark the start, and the loading screen enters state 0.
        FunLightHelper.activate();
        playSound((short)8705);
        screen.getLoadingScreen().setState(0);
    }

    public final void onRecordStop()
    {
        // After sound 8706 and loading state 1, registration runs at once; its result is not
        // checked here.
        playSound((short)8706);
        screen.getLoadingScreen().setState(1);
        runRegistration();
    }

    public final void onRecordCancel()
    {
        screen.getLoadingScreen().setState(2);
    }

    public final void handleEvent()
    {
        // Waits for any screen transition, then checks in order: failed capture, aborted capture,
        // error, and finally the result bean.
        GameCanvas.awaitTransition();
        FunLightHelper.deactivate();
        if (super.isCaptureFailed())
        {
            // String 16650 in a retry box, code 0.
            if (!warningShown && !errorShown)
                showErrorCode((short) 16650, 0);
            return;
        }
        else if (super.isCaptureAborted())
        {
            if (!warningShown && !errorShown)
                resumeMode();
            return;
        }
        else if (super.hasError)
        {
            String message = super.getErrorText();
            super.log(this, message);

            // Example: "java.lang.OutOfMemoryError" matches because the text is lowercased first.
            if (message.toLowerCase().indexOf("outofmem") >= 0)
            {
                showErrorAlert("Out Of Memory", super.errorCode);
                return;
            }
            else if (super.isReportedError())
            {
                showMessage(getString((short) 16641));
                return;
            }

            int code;

            // Connection errors show string 16642 and server errors string 16643, each with the
            // code and a retry box.
            if (ErrorKinds.isConnectionError(code = super.errorCode))
            {
                showErrorCode((short)16642, code);
                return;
            }
            if (ErrorKinds.isServerError(code))
            {
                showErrorCode((short)16643, code);
                return;
            }
            // A redirect opens errorUrl and resumes the previous screen; if it cannot be opened,
            // the generic box 16653 follows and no retry is tried.
            if (ErrorKinds.hasRedirect(code))
            {
                if (openUrl(super.errorUrl, (short)0, 0))
                {
                    resumeMode();
                    return;
                }
            }
            else if (retryAllowed)
            {
                // The flag is cleared before retrying, so a second error of this kind falls
                // through to box 16653.
                retryAllowed = false;
                retryRegistration();
                return;
            }

            showErrorCode((short)16653, code);
            return;
        }

        TrackBean bean;
        if ((bean = super.result) != null)
        {
            // A result becomes a new tag that is added to the cache and then shown.
            newTag = manager.createTag(bean);
            saveNewTag();
        }
        else
        {
            showErrorCode((short) 16640, 0);
        }
    }

    /**
     * Shows a pending server message instead of the requested screen and returns true. returnIndex
     * (8, 9, 10) goes through onWarningSeen and code (1, 2, 3) through onYesNoAnswered, and both
     * lead back to the same screen that was asked for.
     */
    private boolean showServerMessage(int returnIndex, int code)
    {
        String message;
        if ((message = client.messageOk) != null)
        {
            // Cleared at once so each server message is shown only once.
            client.clearMessageOk();
            // When an upgrade exists, the message becomes a yes/no box whose code leads to
            // onYesNoAnswered; otherwise it becomes a plain warning.
            if (client.upgradeAvailable)
                showBox(message, code,
                        (short) 285,
                        (short) 2565, (short) 2566, 0);
            else
                showWarning(message, 0, returnIndex);

            return true;
        }
        return false;
    }

    public final void showInfoMenu()
    {
        if (showServerMessage(10, 3))
            return;

        MenuScreen menu = (MenuScreen) GameCanvas.instantiate
            (MenuScreen.class);
        screen.switchScreen(menu, true);
    }

    public final void showHome()
    {
        if (showServerMessage(8, 1))
            return;

        MainMenuScreen mainMenu = (MainMenuScreen) GameCanvas.instantiate
            (MainMenuScreen.class);
        // mode changes only if the switch succeeds, so a refused switch keeps the old resume
        // target.
        if (screen.switchScreen(mainMenu, true))
            setMode(0);
    }

    public final void showTrackList()
    {
        if (showServerMessage(9, 2))
            return;

        TrackListScreen trackList = screen.getTrackListScreen();
        if (screen.switchScreen(trackList, true))
            setMode(1);
    }

    private static boolean showLoadingScreen()
    {
        // Shared by beginAction; false means the canvas refused the loading screen.
        LoadingScreen loading = screen.getLoadingScreen();
        return screen.switchScreen(loading, true);
    }

    private void showTrackScreen(RecordingEntry entry)
    {
        TrackScreen trackScreen = (TrackScreen) GameCanvas.instantiate
            (TrackScreen.class);

        // Switches with false, then binds the tag and sets the screen only after that switch
        // succeeds.
        if (screen.switchScreen(trackScreen, false))
        {
            shownTag = entry;
            trackScreen.bind(manager, entry);
            setMode(2);
            screen.setScreen(trackScreen);
        }
    }

    /**
     * mode 0 is the home screen, 1 the track list and 2 the track screen for shownTag. It is set only
     * after a screen switch succeeds.
     */
    public final void resumeMode()
    {
        if (mode == 1)
        {
            showTrackList();
            return;
        }
        else if (mode == 2)
        {
            showTrackScreen(shownTag);
            return;
        }

        showHome();
    }

    public final void startRecording()
    {
        // Action 0 is the one that starts a capture.
        if (!beginAction(0))
            return;
    }

    private boolean beginAction(int newState)
    {
        // If the loading screen cannot be shown, neither state nor capture changes.
        if (!showLoadingScreen())
            return false;

        state = newState;
        // The loading screen is marked done before capture starts; other action values only record
        // state.
        screen.getLoadingScreen().markDone();
        if (newState == 0) {
            super.startCapture();
        }
        return true;
    }

    /**
     * Already registered: sets up the session at once. Otherwise registers on a worker thread first.
     */
    private boolean runRegistration()
    {
        // Calls setUpSession directly when registered; otherwise runRegistrationThread sets it up
        // once registration succeeds.
        if (client.registered)
        {
            client.setUpSession();
            return true;
        }
        return runRegistrationThread();
    }

    private boolean runRegistrationThread()
    {
        // Progress advances once per registration attempt.
        screen.getLoadingScreen().advanceProgress();
        boolean success = false;
        Thread worker = new Thread()
        {
            public final void run()
            {
                try
                {
                    client.configure();
                }
                catch (Throwable error)
                {
                    // Errors inside configure are only logged; success is judged later from
                    // client.registered and the client's messages.
                    log(this, "failed in reg action: " + error.getMessage());
                    error.printStackTrace();
                }
            }
        };
        try
        {
            worker.start();
            // join blocks the caller until configure finishes, so client.registered is read after
            // the worker has set it.
            worker.join();
            success = client.registered;
        }
        catch (Throwable error)
        {
            super.log(this, "failed in reg thread create: " + error.getMessage());
            error.printStackTrace();
        }
        // a registration the user cancelled ends as the cancel, with no box
        if (super.isCaptureAborted())
            return false;

        // A failure message from the server wins over the success flag. Any running capture is
        // cancelled before a failure is shown.
        if (client.messageKo != null)
        {
            if (super.capturing)
                super.cancelCapture();

            if (client.upgradeAvailable)
                showBox(client.messageKo, 0,
                        (short) 285,
                        (short) 2565, (short) 2566, 0);
            else
                showWarning(client.messageKo, 0, 11);

            return false;
        }
        else if (!success)
        {
            if (super.capturing)
                super.cancelCapture();

            // The client's error code and description decide the box: server errors show 16643,
            // and everything else shows 16653 unless a redirect URL could be opened.
            int errorCode = client.errorCode;
            super.log(this, client.getErrorDescription());

            if (ErrorKinds.isServerError(errorCode))
            {
                showErrorCode(
                    (short) 16643,
                    errorCode);

                return false;
            }
            else
            {
                // Here the redirect target is client.errorMessage, and opening it ends the attempt
                // with no box.
                if (ErrorKinds.hasRedirect(errorCode) &&
                    openUrl(client.errorMessage, (short) 0, 0))
                    return false;
            }
            showErrorCode(
                (short) 16653,
                errorCode);

            return false;
        }

        client.setUpSession();
        return true;
    }

    private void retryRegistration()
    {
        // When registration fails, that path has already shown its own screen. On success, a
        // recording action reprocesses the recording already captured instead of capturing again.
        if (!runRegistrationThread()) {
            return;
        } else if (state == 0) {
            try {
                super.processRecording(super.getRecording());
                return;
            } catch (Exception error) {
                // Any failure while reprocessing shows a blocking error screen.
                showMessage("Failed to find recording");
                return;
            }
        }
    }

    public final void showTag(int index)
    {
        // index is a position in the tag cache, and the track screen opens for that tag.
        showTrackScreen(manager.getTag(index));
    }

    private void saveNewTag()
    {
        // A tag that cannot be added shows warning 16644. Its returnIndex 0 reopens newTag
        // through onWarningSeen.
        if (manager.addTag(newTag, true))
        {
            // Saved state of the track list is reset so it reflects the new tag.
            TrackListScreen.resetSaved();
            showTrackScreen(newTag);
        }
        else
        {
            showWarning(getString(
                (short) 16644
                ), 0, 0);
        }
    }

    public static TagCache getManager()
    {
        return manager;
    }

    private static void setMode(int value)
    {
        mode = value;
    }

    public final void showMessage(String message)
    {
        // Plain messages use the error screen with code 0.
        showErrorAlert(message, 0);
    }

    public final void showErrorAlert(String message, int code)
    {
        // Marks the error and stops capture before building a fatal error screen with no return
        // index.
        errorShown = true;
        super.stopCapture();
        ErrorScreen errorScreen;
        (errorScreen = (ErrorScreen) GameCanvas.instantiate
            (ErrorScreen.class)
            ).setError(true, message, code, -1);

        try
        {
            screen.switchScreen(errorScreen, true);
        }
        catch (Throwable error)
        {
            super.log(this, "showError: " + error);
            error.printStackTrace();
            // If the screen switch throws, a native alert is tried; if that also throws, the app
            // exits.
            try
            {
                showAlert(message);
            }
            catch (Throwable deeperError)
            {
                super.log(this, "deeper showError: " + deeperError);
                deeperError.printStackTrace();
                super.destroyApp(true);
            }
        }
    }

    public final void showAlert(String message)
    {
        errorShown = true;
        super.stopCapture();
        alert = new Alert("ERROR", message, null, AlertType.ERROR);
        // Alert.FOREVER keeps the alert until it is dismissed. Its command reaches
        // commandAction, which exits.
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    private static void showWarning(String message, int code, int returnIndex)
    {
        // returnIndex is what the error screen hands back to onWarningSeen when dismissed.
        warningShown = true;
        ErrorScreen errorScreen;
        (errorScreen = (ErrorScreen) GameCanvas.instantiate
            (ErrorScreen.class)
            ).setError(false, message, code, returnIndex);

        screen.switchScreen(errorScreen, true);
    }

    public final void onWarningSeen(int id)
    {
        warningShown = false;
        // Each id maps to the screen that asked for the warning; an id not listed throws an Error
        // instead of being ignored.
        switch (id)
        {
        case 0:
            // id 0 comes from a failed saveNewTag and reopens the new tag.
            showTrackScreen(newTag);
            return;
        case 3:
        case 10:
            showInfoMenu();
            return;
        case 4:
        case 8:
        case 11:
            showHome();
            return;
        case 5:
            resumeMode();
            return;
        case 9:
            showTrackList();
            return;
        // 1001 finishes startup and opens the home screen.
        case 1001:
            stopStartup();
            return;
        default:
            super.log(this, "warningSeen with unknown id " + id);
            throw new Error("WarningSeen: unhandled id " + id);
        }
    }

    private static void showBox(String message, int boxId, short buttonBarId,
                                short yesCode, short noCode, int errorCode)
    {
        // boxId comes back as the id of onYesNoAnswered, and errorCode is kept on the confirm
        // screen.
        warningShown = true;
        ConfirmScreen confirm;
        (confirm = (ConfirmScreen) GameCanvas.instantiate
            (ConfirmScreen.class)
            ).setup(message, boxId, buttonBarId, yesCode, noCode);

        confirm.errorCode = errorCode;
        screen.switchScreen(confirm, true);
    }

    /**
     * ids 0 to 3 are box codes from showServerMessage and runRegistrationThread. Yes opens
     * newUpgradeUrl and exits once the request is accepted. On No, or if the URL is not accepted, id
     * 2 returns to the track list, id 3 to the info menu and the rest to the home screen.
     */
    public final void onYesNoAnswered(int id, boolean yes)
    {
        warningShown = false;
        switch (id)
        {
        case 0:
        case 1:
        case 2:
        case 3:
            // Exit happens only when openUrl reports success; a missing upgrade URL returns false
            // and falls through to navigation.
            if (yes && openUrl(
                getClient().newUpgradeUrl,
                (short) 0, 4))
            {
                super.destroyApp(true);
                return;
            }
            if (id == 2) {
                showTrackList();
            } else if (id == 3) {
                showInfoMenu();
            } else {
                showHome();
            }
            return;
        // id 4 comes from showErrorCode. Yes starts a new capture and No returns to the home screen.
        case 4:
            if (yes) {
                startRecording();
            } else if (id == 2) {
                showTrackList();
            } else if (id == 3) {
                showInfoMenu();
            } else {
                showHome();
            }
            return;
        default:
            // Unknown ids are logged and ignored, unlike in onWarningSeen.
            super.log(this, "yesNoAnswered with unknown id " + String.valueOf(id));
            return;
        }
    }

    public final boolean deleteTag(RecordingEntry tag)
    {
        // A failed delete returns false and leaves the current screen in place.
        if (!manager.deleteTag(tag))
            return false;

        // With no tags left, the list would be empty, so the home screen is shown instead.
        if (manager.indexSize == 0)
            showHome();
        else
            showTrackList();

        return true;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Only the alert's command exits; commands from any other displayable are logged.
        if (displayable == alert)
            super.destroyApp(true);
        else
            super.log(this, "commandAction: unsupported");
    }

    public final boolean openUrl(String url, short errorKey, int code)
    {
        // A null URL returns false without trying the platform.
        if (url == null)
            return false;

        boolean opened = false;
        try
        {
            // When platformRequest returns true the app exits. opened is true whenever no
            // exception occurs, even if the request is queued without exiting.
            if (super.platformRequest(url))
                super.destroyApp(true);

            opened = true;
        }
        catch (Throwable error)
        {
            super.log(this, "Failed to open URL " + url);
            error.printStackTrace();
            // errorKey 0 suppresses the warning; otherwise the key's text plus the exception
            // message is shown, with code as the return index.
            if (errorKey != 0)
                showWarning(getString(errorKey) +
                            "\n" + error.getMessage(), 0, code);
        }
        return opened;
    }

    private void playSound(short key)
    {
        // Sounds play only when not silent, the canvas is visible, and the entry exists with
        // mimeType 49; they are streamed as AMR.
        if (!super.silent &&
            screen.isShown())
        {
            if (!resources.hasArchiveEntry(key))
                return;

            try
            {
                ArchiveEntry entry;
                if ((entry = resources.getArchiveEntry(key)) == null)
                    return;
                if (entry.mimeType != 49)
                    return;

                SoundPlayer.playStream
                    (entry.openStream(), "audio/amr");
            }
            catch (Exception error)
            {
                // Playback failures are logged with the key in hex and never reach the caller.
                super.log(this, "failed to play sound  0x" +
                      Integer.toHexString(key));
                error.printStackTrace();
            }
        }
    }

    public final void restoreFullScreen()
    {
        // Runs only while the pending flag is set, and clears it first so startup is finished at
        // most once through here.
        if (fullScreenPending)
        {
            fullScreenPending = false;
            screen.setFullScreenMode(true);
            finishStartup();
        }
    }

    public final String getImei()
    {
        String imei;
        // A blank IMEI counts as missing: "  " becomes null, while " 123 " becomes "123" before
        // normalizing.
        if ((imei = super.readProperty("IMEI")) != null &&
            (imei = imei.trim()).length() == 0)
            imei = null;

        return ImeiNormalizer.normalize(imei);
    }

    public final String getDeviceModel()
    {
        String model;
        // A missing or blank model gives "unknown".
        if ((model = System.getProperty("device.model")) == null ||
            model.trim().length() == 0)
        {
            return "unknown";
        }

        int index;

        // Every hyphen is removed, one per loop: "A-B-C" becomes "ABC".
        while ((index = model.indexOf("-")) != -1)
            model = model.substring(0, index).concat(model.substring(index + 1));

        return model;
    }

    public static String getSoftwareVersion()
    {
        // Null when the platform does not define the property.
        return System.getProperty("device.software.version");
    }

    private void showErrorCode(short key, int code)
    {
        // Box 4 appends string 16655 to the message and uses button bar 293. Its answer reaches
        // onYesNoAnswered id 4, where yes starts a new recording and code is stored on the box.
        warningShown = true;
        String text = getString(key);
        showBox(
            text + "\n" + getString(
                (short) 16655
                ), 4,
            (short) 293,
            (short) 2565, (short) 2566, code);
    }}
