/*
 * These tests open the applet through the viewer, render its paint() output into an off-screen
 * image, and compare the pixel arrays against a fresh applet opened at the expected value, so no
 * digit is ever read back directly. Each applet opened is recorded, so that the @After step can
 * close its window, and the viewer's close listener stops and destroys it. The timing tests poll
 * the rendered image until it matches or a deadline passes.
 */
package com.solroria.counter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import appletviewer.AppletViewer;

/*
 * Opens the applet through the stand-in viewer, as its main does, and judges what paint() draws
 * against an applet opened at the expected value.
 */
public class DigitCounterAppletTest {
    /**
     * W and H are passed as the applet's width and height and also size every rendered image, so
     * pixel arrays from different applets line up index for index.
     */
    private static final int W = 640, H = 60;
    private final List<DigitCounterApplet> applets = new ArrayList<DigitCounterApplet>();

    private DigitCounterApplet open(String... params) {
        // copyOf pads the copy with two null slots, which the next two lines fill with the size
        // arguments.
        String[] args = Arrays.copyOf(params, params.length + 2);
        args[params.length] = "width=" + W;
        args[params.length + 1] = "height=" + H;
        DigitCounterApplet applet = AppletViewer.open(args);
        applets.add(applet);
        return applet;
    }

    @After
    public void closeWindows() {
        for (DigitCounterApplet applet : applets) {
            // The viewer adds the applet straight to a Frame, so its parent is that window, and
            // dispatching WINDOW_CLOSING runs the viewer's listener.
            Window window = (Window) applet.getParent();
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        }
    }

    private static BufferedImage image(DigitCounterApplet applet) {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // Calling paint directly on a new image gives a result that does not depend on the
        // window's on-screen state.
        applet.paint(g);
        g.dispose();
        return image;
    }

    private static int[] shown(DigitCounterApplet applet) {
        // With scan width W, the array is row-major with W*H entries, so two arrays are equal only
        // if every pixel matches.
        return image(applet).getRGB(0, 0, W, H, null, 0, W);
    }

    private int[] opened(String... params) {
        return shown(open(params));
    }

    /**
     * Returns true as soon as the painted pixels equal expected, polling every 10 ms, and false
     * once ms milliseconds have passed without a match.
     */
    private static boolean rollsTo(int[] expected, DigitCounterApplet applet, long ms)
            throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!Arrays.equals(expected, shown(applet))) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    private interface Setter {
        void set(long value);
    }

    private static void rejectsOutOfRange(Setter setter) {
        // Both values must throw IllegalArgumentException, and a setter that returns normally
        // fails the test.
        for (long value : new long[] {-1, 1000000}) {
            try {
                setter.set(value);
                fail("accepted " + value);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    private static int rgb(BufferedImage image, int x, int y) {
        // Masking drops the alpha byte, so results compare against plain 0xRRGGBB values such as
        // 0x0a141e for "10 20 30".
        return image.getRGB(x, y) & 0xffffff;
    }

    @Test
    public void showsTheColoursAndDigitsThatItsParametersSet() {
        String[] style = {"bgcolor=10 20 30", "txtbgcolor=40 50 60", "txtfgcolor=70 80 90",
                "bdcolor=100 110 120", "bdthickness=2", "font=Monospaced", "fontsize=24", "y=3"};
        String[] params = Arrays.copyOf(style, style.length + 3);
        params[style.length] = "x=4";
        params[style.length + 1] = "digitsize=6";
        params[style.length + 2] = "initialvalue=1234";
        BufferedImage image = image(open(params));

        // (3,2) lies above and left of the box at x=4, y=3, so it shows bgcolor. (4,3) and (5,4)
        // fall inside the 2-pixel border, and (6,5) is just past it, on txtbgcolor 40 50 60.
        assertEquals(0x0a141e, rgb(image, 3, 2));
        assertEquals(0x646e78, rgb(image, 4, 3));
        assertEquals(0x646e78, rgb(image, 5, 4));
        assertEquals(0x28323c, rgb(image, 6, 5));
        int border = 0;
        while (rgb(image, 4 + border, 3) == 0x646e78) border++;
        // The run of border colour along the top edge from x=4 spans the box, and one less than
        // its length is split evenly across the six digits.
        int digitWidth = (border - 1) / 6;

        // Each box holds the digit that a one-digit counter at the same place shows.
        String digits = "001234";
        for (int k = 0; k < 6; k++) {
            // For example, a digitWidth of 20 puts box k=2 at x=44.
            int left = 4 + k * digitWidth;
            params[style.length] = "x=" + left;
            params[style.length + 1] = "digitsize=1";
            params[style.length + 2] = "initialvalue=" + digits.charAt(k);
            BufferedImage one = image(open(params));
            int[] box = image.getRGB(left, 0, digitWidth, H, null, 0, digitWidth);
            assertArrayEquals(one.getRGB(left, 0, digitWidth, H, null, 0, digitWidth), box);
            // 0x46505a is txtfgcolor 70 80 90, so every box must contain at least one foreground
            // pixel.
            assertTrue(Arrays.stream(box).anyMatch(p -> (p & 0xffffff) == 0x46505a));
        }
    }

    @Test
    public void setCurrentValueRollsUpWithinTheDelay() throws Exception {
        DigitCounterApplet applet = open("initialvalue=1234", "delay=400");
        int[] target = opened("initialvalue=1299");
        applet.setCurrentValue(1299);
        assertEquals(1299, applet.getCurrentValue());
        // The value reports 1299 at once, but with a 400 ms delay the display must still differ at
        // 200 ms and must match within 2000 ms.
        assertFalse(rollsTo(target, applet, 200));
        assertTrue(rollsTo(target, applet, 2000));

        // A lower value leaves both the value and the display unchanged.
        applet.setCurrentValue(5);
        assertEquals(1299, applet.getCurrentValue());
        assertArrayEquals(target, shown(applet));
        rejectsOutOfRange(applet::setCurrentValue);
    }

    @Test
    public void setInitValueJumpsAtOnceAndEndsARoll() throws Exception {
        DigitCounterApplet applet = open("initialvalue=1234", "delay=2000");
        applet.setCurrentValue(1299);
        Thread.sleep(100);
        applet.setInitValue(42);
        assertEquals(42, applet.getCurrentValue());
        int[] target = opened("initialvalue=42");
        assertArrayEquals(target, shown(applet));
        // Still matching 300 ms later shows the earlier roll did not resume.
        Thread.sleep(300);
        assertArrayEquals(target, shown(applet));
        rejectsOutOfRange(applet::setInitValue);
    }

    @Test
    public void setCurrentRefreshRateSlowsARollButNotUnderTheMinimum() throws Exception {
        DigitCounterApplet applet = open("initialvalue=1234", "delay=400", "minrefreshrate=4");
        int[] target = opened("initialvalue=1299");
        applet.setCurrentValue(1299);
        applet.setCurrentRefreshRate(40);
        applet.setCurrentRefreshRate(3);
        // Even though the delay is 400 ms, the test expects the roll to still be unfinished after
        // 1500 ms.
        assertFalse(rollsTo(target, applet, 1500));
    }

    @Test
    public void stopEndsARollShortOfItsValue() throws Exception {
        DigitCounterApplet applet = open("initialvalue=1234", "delay=400");
        int[] target = opened("initialvalue=1299");
        applet.setCurrentValue(1299);
        Thread.sleep(100);
        applet.stop();
        assertFalse(rollsTo(target, applet, 1000));
        assertEquals(1299, applet.getCurrentValue());
    }

    @Test
    public void initKeepsDefaultsAndCapsParameters() {
        int[] plain = opened("initialvalue=7");
        // Colours with two or four numbers, and negative sizes, must draw the same as the
        // defaults.
        assertArrayEquals(plain, opened("initialvalue=7", "bgcolor=1 2", "bdcolor=1 2 3 4"));
        assertArrayEquals(plain, opened("initialvalue=7", "digitsize=-3", "x=-5", "bdthickness=-1"));
        assertArrayEquals(opened("digitsize=18", "bdthickness=4"),
                opened("digitsize=25", "bdthickness=9"));
        // With three digits, an initial value of 1000 leaves the current value at 0.
        assertEquals(0, open("digitsize=3", "initialvalue=1000").getCurrentValue());
    }
}
