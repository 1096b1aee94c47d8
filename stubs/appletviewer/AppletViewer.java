package appletviewer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.solroria.counter.DigitCounterApplet;

/*
 * Stand-in for the web page and the browser's Java plug-in, which no browser here provides.
 * It does the host's part and no more: the name=value arguments stand for the applet tag's
 * width and height and its <param> tags, the applet's life cycle is called as the plug-in calls
 * it, and lines read from standard input stand for the page's script.
 */
public class AppletViewer {

    public static DigitCounterApplet open(String... args) {
        final Map<String, String> params = new HashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        final DigitCounterApplet applet = new DigitCounterApplet();
        applet.setStub(new AppletStub() {
            // Always true in this stub, even before start() and after stop(), unlike a browser
            // host, which reports the applet active only from start() until stop().
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        final Frame frame = new Frame("DigitCounterApplet");
        applet.setPreferredSize(new Dimension(Integer.parseInt(params.get("width")),
                Integer.parseInt(params.get("height"))));
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        // The frame is made displayable before start() so that the applet can create its
        // off-screen image, and is shown only after start() has measured the font.
        frame.pack();
        applet.init();
        applet.start();
        frame.setVisible(true);
        return applet;
    }

    public static void main(String[] args) throws Exception {
        DigitCounterApplet applet = open(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("set")) {
                    applet.setCurrentValue(Long.parseLong(words[1]));
                } else if (words[0].equals("init")) {
                    applet.setInitValue(Long.parseLong(words[1]));
                } else if (words[0].equals("rate")) {
                    applet.setCurrentRefreshRate(Integer.parseInt(words[1]));
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            System.out.println(applet.getCurrentValue());
        }
    }
}
