import javax.microedition.midlet.MIDlet;

/** The MIDlet: the phone creates it and starts the game canvas once. */
public class GloftSTFO extends MIDlet {
    static String version;
    ResourceUtil canvas;

    public GloftSTFO() {
    }

    protected void startApp() {
        if (canvas == null) {
            version = getAppProperty("MIDlet-Version");
            canvas = new ResourceUtil(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        ResourceUtil.running = false;
        SoundPlayer.running = false;
        if (ResourceUtil.audio != null) {
            synchronized (ResourceUtil.audio) {
                ResourceUtil.audio.notify();
            }
        }
    }
}
