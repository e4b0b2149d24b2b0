/*
 * Tests that DeviceUtil builds its device description from the microedition.platform system
 * property, and that divideRounded rounds halves away from zero. Each description case sets the
 * property, runs DeviceUtil.init against the running phone's MIDlet and canvas, and then searches
 * the returned text for expected fragments.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import torneza.Phone;

/**
 * DeviceUtil's reading of the platform name and its rounding.
 */
public class DeviceUtilTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.ensureRunning();
    }

    @AfterClass
    public static void clearPlatform() {
        // Cleared after the class so the last platform string set by describe does not leak into
        // other test classes.
        System.clearProperty("microedition.platform");
    }

    private static String describe(String platform) {
        System.setProperty("microedition.platform", platform);
        // init runs after the property is set and on every call, so each description reflects the
        // new platform string.
        DeviceUtil.init(MIDletBridge.getCurrentMIDlet(), (Canvas) Phone.current());
        return DeviceUtil.describeDevice();
    }

    private static void assertHas(String text, String part) {
        // The whole description is the failure message, so a miss shows what was produced.
        assertTrue(text, text.indexOf(part) >= 0);
    }

    @Test
    public void vendorAndModelComeFromPlatform() {
        String sonyEricsson = describe("SonyEricssonK750i/R1A");
        assertHas(sonyEricsson, "#HL# SonyEricsson K750i #?HL#");
        assertHas(sonyEricsson, "Keyboard: \n #HL# UTI #?HL#");

        // The model ends at a hyphen before the slash.
        String symbian = describe("NokiaN95-3/20.0.015/sw_platform=S60");
        assertHas(symbian, "#HL# Nokia N95 #?HL#");
        // A string carrying sw_platform=S60 is expected to report Series 60, while the bare string
        // below reports Series 40.
        assertHas(symbian, "#HL# Series 60 #?HL#");

        String series40 = describe("Nokia6300");
        assertHas(series40, "#HL# Nokia 6300 #?HL#");
        assertHas(series40, "#HL# Series 40 #?HL#");
        // The platform string holds no size, so this size comes from elsewhere than the property.
        assertHas(series40, "Full canvas: \n #HL# 240x320 #?HL#");
    }

    @Test
    public void divideRoundedRoundsHalfAwayFromZero() {
        // The expected values fit division by 1000 with halves rounded away from zero: 1500 gives
        // 2, 1499 gives 1, and the negatives mirror them.
        assertEquals(2, DeviceUtil.divideRounded(1500));
        assertEquals(1, DeviceUtil.divideRounded(1499));
        assertEquals(-2, DeviceUtil.divideRounded(-1500));
        assertEquals(-1, DeviceUtil.divideRounded(-1499));
        assertEquals(0, DeviceUtil.divideRounded(0));
    }
}
