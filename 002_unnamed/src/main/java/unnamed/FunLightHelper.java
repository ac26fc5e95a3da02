/*
 * Drives the FunLight API only where its class can be loaded. detectSupport probes for the class,
 * setEnabled toggles use, and activate and deactivate act only when both flags are true.
 */
package unnamed;

import com.motorola.funlight.FunLight;

public final class FunLightHelper
{
    private static boolean supported;
    private static boolean enabled;
    
    public static void detectSupport(final Logger logger) {
        boolean supported = false;
        try {
            // A missing class leaves supported false, so every later call returns at once.
            Class.forName("com.motorola.funlight.FunLight");
            supported = true;
        }
        catch (ClassNotFoundException ex) {}
        FunLightHelper.supported = supported;
    }
    
    public static boolean isSupported() {
        return FunLightHelper.supported;
    }
    
    public static void setEnabled(final boolean enabled) {
        FunLightHelper.enabled = enabled;
    }
    
    public static void activate() {
        if (!FunLightHelper.supported) {
            return;
        }
        if (!FunLightHelper.enabled) {
            return;
        }
        // Control is taken before the colour is set, and deactivate releases it.
        FunLight.getControl();
        FunLight.setColor(65535);
    }
    
    public static void deactivate() {
        if (!FunLightHelper.supported) {
            return;
        }
        if (!FunLightHelper.enabled) {
            return;
        }
        FunLight.releaseControl();
    }
    
    static {
        FunLightHelper.supported = false;
        FunLightHelper.enabled = false;
    }
}
