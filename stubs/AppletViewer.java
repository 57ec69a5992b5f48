/*
 * Stand-in for the browser's applet host (Java 17 has no appletviewer and no browser plug-in):
 * shows a CoreApplet in a 550x400 window and drives its life cycle.
 * Usage: java -cp target/classes AppletViewer [code base URL]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public final class AppletViewer implements AppletStub {

    private final URL codeBase;

    private AppletViewer(URL codeBase) {
        this.codeBase = codeBase;
    }

    public static void main(String[] args) throws Exception {
        final Applet applet = new CoreApplet();
        applet.setStub(new AppletViewer(args.length > 0 ? new URL(args[0]) : null));
        applet.setSize(550, 400);
        applet.setPreferredSize(new Dimension(550, 400));
        final Frame frame = new Frame("Pest maze");
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        applet.init();
        frame.pack();
        frame.setResizable(false);
        frame.setVisible(true);
        applet.start();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
