import javax.microedition.midlet.MIDlet;

/** The MIDlet: the phone creates it and starts the game canvas once. */
public class GloftSTFO extends MIDlet {
    static String version;
    ResourceUtil canvas;

    public GloftSTFO() {
    }

    protected void startApp() {
        // canvas is null only on the first start; every later startApp is a resume and reuses the
        // same canvas.
        if (canvas == null) {
            version = getAppProperty("MIDlet-Version");
            canvas = new ResourceUtil(this);
        } else {
            // The phone resumes the game (its window restored); it is updated again.
            canvas.showNotify();
            ResourceUtil.started = true;
        }
    }

    protected void pauseApp() {
        // The phone interrupts the game (its window minimized); nothing is updated until it
        // resumes, as while the canvas is hidden.
        ResourceUtil.started = false;
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        ResourceUtil.running = false;
        SoundPlayer.running = false;
        // Both running flags are cleared before the notify, so a thread woken on audio reads them
        // false.
        if (ResourceUtil.audio != null) {
            synchronized (ResourceUtil.audio) {
                ResourceUtil.audio.notify();
            }
        }
    }
}
