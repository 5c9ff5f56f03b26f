import javax.microedition.midlet.MIDlet;

public class misfight_w extends MIDlet {

public void startApp() {
                                        // Runs on first start and on every resume, constructing
                                        // another C.
                                        new C(this);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
