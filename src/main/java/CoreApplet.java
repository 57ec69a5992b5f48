/*
 * Hosts the game inside a browser applet. init starts a helper thread, points resource loading at
 * the applet's code base, reads the talkback parameters and creates one CoreEngine. Lifecycle and
 * paint calls are then forwarded to that engine for as long as it exists. The helper thread waits
 * about a second and then uses reflection to call a page function named appletLoaded; any failure
 * there is ignored.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class CoreApplet extends Applet implements Runnable {
	private CoreEngine game;

	public final void init() {
        new Thread(this).start();
        URL base = this.getCodeBase();
        ResourceLoader.setBaseUrl(base);
        // Talkback is on only when the parameter is exactly "true"; a malformed upload URL below
        // turns it off again.
        boolean talk = "true".equals(this.getParameter("talkback"));

        String talkUrlPath = this.getParameter("talkback-path");
        // A missing or empty talkback-path parameter falls back to the built-in upload script
        // path.
        if (talkUrlPath == null || talkUrlPath.length() == 0) {
            talkUrlPath = "/cgi-bin/upload-data.pl";
        }

        URL talkUrl = null;
        try {
            talkUrl = new URL(base, talkUrlPath);
        }
        catch (MalformedURLException e) {
            talk = false;
        }

        // The engine is created only once, so a repeated init keeps the existing engine and its
        // state.
        if (this.game == null) {
            this.game = new CoreEngine(this, talk, talkUrl);
        }
	}

    public final void run() {
        try {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e) {
            // Ignored
        }

        try {
            // The JavaScript bridge class is reached through reflection, and every Throwable is
            // caught, so a browser without it still runs the applet.
            Class handleClass = Class.forName("netscape.javascript.JSObject");
            Method getWindow = handleClass.getMethod("getWindow", Class.forName("java.applet.Applet"));

            Object winObj = getWindow.invoke(null, this);
            Method call = handleClass.getMethod("call", "appletLoaded".getClass(), new Object[0].getClass());

            call.invoke(winObj, "appletLoaded", null);
        }
        catch (Throwable e) {
            // Ignored
        }
    }

    public final void start() {
        if (this.game != null) {
            this.game.start();
        }
    }

    public final void stop() {
        if (this.game != null) {
            this.game.stop();
        }
    }

    public final void destroy() {
        if (this.game != null) {
            this.game.destroy();
            // Clearing the field turns later start, stop, update and paint calls into no-ops.
            this.game = null;
        }
    }

    public final void update(Graphics g) {
        if (this.game == null) {
            return;
        }

        // The engine decides whether the default AWT update, which clears and then paints, should
        // also run.
        boolean redraw = this.game.paint(g);
        if (redraw) {
            super.update(g);
        }
    }

    public final void paint(Graphics g) {
        if (this.game == null) {
            return;
        }

        // The default paint runs only while the engine reports itself disabled; otherwise drawing
        // is left to update.
        if (CoreEngine.isDisabled()) {
            super.paint(g);
        }
    }

}
